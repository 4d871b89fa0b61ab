package com.caltaren.app;

import android.widget.TextView;

import com.caltaren.brtvbox.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The TV guide after sign-in, and the TV player it opens. */
@RunWith(RobolectricTestRunner.class)
public class TvGuideActivityTest {
    private final AppDriver app = new AppDriver();

    @After
    public void tearDown() {
        app.close();
        StubServer.stop();
    }

    @Test
    public void guideFollowsTheChannelAndOkPlaysIt() {
        app.openGuide();
        // The first channel's day, from its weekly schedule.
        assertTrue(app.texts(), app.texts().contains("Evening News"));

        app.press("DPAD_DOWN");
        assertTrue(app.texts(), app.texts().contains("World Report"));

        app.press("DPAD_RIGHT");
        app.press("DPAD_RIGHT");
        app.press("DPAD_CENTER");
        assertEquals("TvPlayerActivity", app.current().getClass().getSimpleName());
        assertEquals("2", ((TextView) app.current().findViewById(R.id.tv_channel_number)).getText().toString());
    }
}
