package com.caltaren.app;

import android.widget.TextView;

import com.caltaren.app.api.json.JsonService;
import com.caltaren.brtvbox.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The TV guide after sign-in, and the TV player it opens. */
@RunWith(RobolectricTestRunner.class)
public class TvGuideActivityTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void guideFollowsTheChannelAndOkPlaysItLiveOrFromTheBeginning() {
        app.openGuide();
        // The first channel's day, from its weekly schedule.
        assertTrue(app.texts(), app.texts().contains("Evening News"));

        app.press("DPAD_DOWN");
        assertTrue(app.texts(), app.texts().contains("World Report"));

        app.press("DPAD_RIGHT");
        app.press("DPAD_RIGHT");
        app.press("DPAD_CENTER");
        // The program on air has begun, so the channel's archive holds it too.
        assertTrue(app.texts(), app.texts().contains("Watch it live or from the beginning?"));
        app.select("Watch live");
        assertEquals("TvPlayerActivity", app.current().getClass().getSimpleName());
        assertEquals("2", ((TextView) app.current().findViewById(R.id.tv_channel_number)).getText().toString());
        assertEquals(JsonService.ContentType.LiveTV.getValue(), app.current().getIntent().getIntExtra("content_type", -1));

        app.press("BACK");
        app.press("DPAD_CENTER");
        app.select("From the beginning");
        assertEquals("TvPlayerActivity", app.current().getClass().getSimpleName());
        assertEquals(JsonService.ContentType.DVR.getValue(), app.current().getIntent().getIntExtra("content_type", -1));
    }

    @Test
    public void aDayAlreadyFetchedStaysShownWhenItsRefreshFails() {
        // Every fetched day counts as due for a refresh.
        TVApp.getSettings().saveLong(Settings.KEY_GUIDE_UPDATE_DIFF, 0);
        app.openGuide();
        assertTrue(app.texts(), app.texts().contains("12:00 | Midday News"));

        // The server goes down; back on the first channel its day comes from the box's guide.
        StubServer.start(false);
        app.press("DPAD_DOWN");
        app.press("DPAD_UP");
        assertFalse(app.texts(), app.texts().contains("No programs available"));
        assertTrue(app.texts(), app.texts().contains("12:00 | Midday News"));
    }

    @Test
    public void theChannelLastShownUnderAGenreShowsAgainAtTheNextStart() {
        app.openGuide();
        // Genres: Movies; down to channel 8, Family Movies, then leave.
        app.filterGuideToMovies();
        app.press("DPAD_DOWN");
        app.press("BACK");
        app.select("Yes");
        app.relaunch();
        assertEquals("Family Movies", ((TextView) app.current().findViewById(R.id.tv_path_parent)).getText().toString());
    }
}
