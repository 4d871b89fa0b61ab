package com.caltaren.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import android.widget.Toast;

import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): starts the stub media server, opens the launcher activity under
 * Robolectric, then takes the steps given in -Dsteps (space-separated remote key names such as
 * DPAD_DOWN or DPAD_CENTER, text:xyz to type xyz, and launcher to open the launcher activity again
 * in the same process), writing target/screens/NN.png and printing the texts on screen and the
 * toasts shown after each. -Dstub=off leaves the media server unreachable.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
    private int toasts;

    @Test
    public void run() throws Exception {
        StubServer.start(!"off".equals(System.getProperty("stub")));
        AppDriver app = new AppDriver();
        app.launch();
        show(app, 0, "start");
        String[] steps = System.getProperty("steps", "").trim().split("\\s+");
        for (int i = 0; i < steps.length; i++) {
            if (steps[i].isEmpty())
                continue;
            if (steps[i].equals("launcher"))
                app.relaunch();
            else if (app.current() == null)
                return;
            else if (steps[i].startsWith("text:"))
                app.type(steps[i].substring(5));
            else
                app.press(steps[i]);
            show(app, i + 1, steps[i]);
        }
    }

    private void show(AppDriver app, int n, String step) throws Exception {
        if (app.current() == null) {
            System.out.println("== " + n + " " + step + " -> the app has left");
            return;
        }
        File png = app.screenshot(new File(String.format("target/screens/%02d.png", n)));
        System.out.println("== " + n + " " + step + " -> " + app.current().getClass().getSimpleName() + " (" + png + ")");
        System.out.println(app.texts());
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++)
            System.out.println("[toast] " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
    }
}
