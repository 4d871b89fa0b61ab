/*
 * Tests first-run setup and sign-in against StubServer, which is started reachable before every
 * test, driving the app by key presses through the AppDriver rule. The tests cover the setup
 * slides and the saved screen area, and the checks made on the sign-in form. They also cover the
 * failures the server can cause: wrong or changed passwords, a refused account and an unreachable
 * server. The last test stands for a restart by using a second AppDriver while the stored settings
 * are kept.
 */
package com.caltaren.app;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.caltaren.brtvbox.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Setup and sign-in, through LoginActivity as the launcher opens it, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Before
    public void startServer() {
        StubServer.start(true);
    }

    private String screen() {
        // Throws NullPointerException once the app has left, because current() is then null.
        return app.current().getClass().getSimpleName();
    }

    @Test
    public void freshInstallGoesThroughSetupToTheSignInForm() {
        app.launch();
        assertEquals("ConfiguratorActivity", screen());
        app.press("DPAD_CENTER");
        assertTrue(app.texts(), app.texts().contains("You are connected to the internet."));
        app.press("DPAD_CENTER");
        assertTrue(app.texts(), app.texts().contains("Take the tour"));
        app.press("DPAD_CENTER");
        assertEquals("LoginActivity", screen());
        assertNull(app.dialog());
    }

    @Test
    public void aSecondOkWhileTheSetupSlidesIsIgnored() {
        app.launch();
        // OK twice in a row on the screen step's Next: the second comes before the slide ends.
        for (int i = 0; i < 2; i++) {
            // Raw down and up events skip the waiting that press does, so the second OK arrives
            // while the first slide is still running; settle then lets the pending work finish.
            app.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
            app.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        }
        app.settle();
        // The setup is only one step on: if the second OK had counted, the screen would already
        // show the tour text.
        assertTrue(app.texts(), app.texts().contains("You are connected to the internet."));
        app.press("DPAD_CENTER");
        assertTrue(app.texts(), app.texts().contains("Take the tour"));
    }

    @Test
    public void screenSetupKeepsTheAdjustedAreaAndClosesInAnOutputModeItDoesNotKnow() {
        app.launch();
        app.select("Set up");
        // The left edge in by one step from the 90% start (64 of 1280), then Back.
        app.press("DPAD_LEFT");
        app.press("BACK");
        assertEquals("ConfiguratorActivity", screen());
        // The broadcasts come from Robolectric's shadow application; get() fails the test if no
        // OUTPUTPOSITION_SAVE broadcast was sent.
        Intent saved = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.OUTPUTPOSITION_SAVE".equals(i.getAction())).findFirst().get();
        // At the 90% start x is 64 and the width is 1152; one step moves the left edge in by 2,
        // giving x 66 and width 1150. The values y 36 and height 648 are 90% of 720, centred and
        // unchanged.
        assertEquals(66, saved.getIntExtra("output_position_x", -1));
        assertEquals(36, saved.getIntExtra("output_position_y", -1));
        assertEquals(1150, saved.getIntExtra("output_position_w", -1));
        assertEquals(648, saved.getIntExtra("output_position_h", -1));

        // The next Set up reads 2160p60hz as the output mode, and the app must stay on
        // ConfiguratorActivity.
        ShadowSystemProperties.override("ubootenv.var.outputmode", "2160p60hz");
        app.select("Set up");
        assertEquals("ConfiguratorActivity", screen());
    }

    private EditText field(int id) {
        // Callers pass ids from the login form, so this is only called while LoginActivity is in
        // front.
        return (EditText) app.current().findViewById(id);
    }

    @Test
    public void signInOpensOneGuideWithTheServersChannelsAndBackLeavesTheApp() {
        app.setUp();
        app.signIn("demo", "demo123");
        assertEquals("TvGuideActivity", screen());
        assertTrue(app.texts(), app.texts().contains("City News 24"));
        app.select("Skip");
        app.press("BACK");
        assertTrue(app.texts(), app.texts().contains("Do you want to exit?"));
        app.select("Yes");
        // After the exit is confirmed, no activity is left in front.
        assertNull(app.current());
    }

    @Test
    public void launchingAgainAfterLeavingOpensOneGuide() {
        app.openGuide();
        app.press("BACK");
        app.select("Yes");
        // relaunch returns the activity it opened, which must be the guide and not setup or the
        // sign-in form.
        assertEquals("TvGuideActivity", app.relaunch().getClass().getSimpleName());
        app.press("BACK");
        app.select("Yes");
        assertNull(app.current());
    }

    @Test
    public void expiredSessionWithAChangedPasswordShowsTheSignInForm() {
        app.openGuide();
        // Once the stub's password changes, the stored password no longer works when the app signs
        // in again.
        StubServer.setPassword("demo", "changed123");
        // Movies: the server refuses the session, and the stored password fails.
        app.press("F1");
        assertEquals("LoginActivity", screen());
        assertTrue(app.texts(), app.texts().contains("Wrong login or password"));
        assertEquals("", field(R.id.et_password).getText().toString());
    }

    @Test
    public void wrongPasswordTellsWrongCredentialsAndClearsThePassword() {
        app.setUp();
        app.signIn("demo", "wrong-one");
        assertEquals("LoginActivity", screen());
        assertTrue(app.texts(), app.texts().contains("Wrong login or password"));
        assertEquals("demo", field(R.id.et_login).getText().toString());
        assertEquals("", field(R.id.et_password).getText().toString());
    }

    @Test
    public void refusedAccountShowsTheServersCodeAndMessage() {
        app.setUp();
        app.signIn("suspended", "suspended123");
        // The server's own error code is shown on screen as it is.
        assertTrue(app.texts(), app.texts().contains("account_suspended"));
    }

    @Test
    public void shortCredentialsMarkTheFieldAndSendNothing() {
        app.setUp();
        // The login abc is refused by the form itself while the password passes, so no request
        // dialog appears.
        app.signIn("abc", "demo123");
        assertEquals("LoginActivity", screen());
        assertNotNull(field(R.id.et_login).getError());
        assertNull(field(R.id.et_password).getError());
        assertNull(app.dialog());

        field(R.id.et_login).setText("demo");
        // Two characters is too short for the password. Focus is moved to the sign-in button so
        // that OK submits the form.
        field(R.id.et_password).setText("12");
        app.current().findViewById(R.id.b_sign_in).requestFocus();
        app.press("DPAD_CENTER");
        assertNotNull(field(R.id.et_password).getError());
        assertNull(app.dialog());
    }

    @Test
    public void serverNotRunningShowsTheConnectionError() {
        app.setUp();
        // The server is made unreachable only after setup, so that the sign-in request is the call
        // that fails.
        StubServer.start(false);
        app.signIn("demo", "demo123");
        assertEquals("LoginActivity", screen());
        assertTrue(app.texts(), app.texts().contains("No internet connection"));
    }

    @Test
    public void secondStartSignsInAgainOnItsOwn() {
        app.setUp();
        app.signIn("demo", "demo123");
        assertEquals("TvGuideActivity", screen());

        // The box restarts: a new process, the stored settings kept, a session the server forgot.
        StubServer.stop();
        StubServer.start(true);
        AppDriver again = new AppDriver();
        again.launch();
        assertEquals("TvGuideActivity", again.current().getClass().getSimpleName());
        assertTrue(again.texts(), again.texts().contains("City News 24"));
        // The second driver is not a rule, so it has to be closed by hand.
        again.close();
    }
}
