package com.caltaren.app;

import com.caltaren.app.activity.player.RadioPlayerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The radio screen, opened from the side menu, and the radio player it starts. */
@RunWith(RobolectricTestRunner.class)
public class RadioActivityTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void radioShowsTheServersStationsAndOkPlaysOne() {
        app.openGuide();
        app.press("DPAD_LEFT");
        app.select("Radio");
        assertEquals("RadioActivity", app.current().getClass().getSimpleName());
        // The first station is picked, counted against all of them.
        assertTrue(app.texts(), app.texts().contains("Jazz FM | 1/3"));
        assertTrue(app.texts(), app.texts().contains("Classic Radio | News Talk Radio"));

        app.press("DPAD_RIGHT");
        assertTrue(app.texts(), app.texts().contains("Classic Radio | 2/3"));

        app.press("DPAD_CENTER");
        assertEquals("RadioPlayerActivity", app.current().getClass().getSimpleName());
        // Classic Radio's id at the stub.
        assertEquals(202, app.current().getIntent().getIntExtra(RadioPlayerActivity.KEY_STREAM_ID, -1));
    }

    @Test
    public void radioLeavesTheGuidesGenreFilterToSearch() {
        app.openGuide();
        app.filterGuideToMovies();
        app.press("DPAD_LEFT");
        app.select("Radio");
        app.press("DPAD_LEFT");
        app.select("Search");
        app.press("DPAD_RIGHT");
        app.type("movie");
        // Family Movies' Movie Night, not First Channel's Night Movie nor Kids Planet's Animated Movie.
        assertTrue(app.texts(), app.texts().contains("Movie Night"));
        assertFalse(app.texts(), app.texts().contains("Night Movie") || app.texts().contains("Animated Movie"));
    }
}
