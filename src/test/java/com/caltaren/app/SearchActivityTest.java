package com.caltaren.app;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.caltaren.brtvbox.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The search screen, opened with the remote's SEARCH key from the guide after sign-in. Drawn
 * natively, as the start command does: only then does Robolectric show the windows, and a
 * spinner's drop-down list closes itself over a window that is not shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchActivityTest {
    @Rule
    public final AppDriver app = new AppDriver();

    /** The program on air on the guide's first channel. */
    private String onAir;

    @Before
    public void openSearch() {
        app.openGuide();
        onAir = ((TextView) app.current().findViewById(R.id.tv_path_child)).getText().toString();
        app.press("SEARCH");
        assertEquals("SearchActivity", app.current().getClass().getSimpleName());
        // From the section list to the search field.
        app.press("DPAD_RIGHT");
    }

    @Test
    public void keywordListsTheProgramsAndOkOpensTheirDetails() {
        app.type("debate");
        app.select("Search");
        assertTrue(app.texts(), app.texts().contains("Debate"));
        assertFalse(app.texts(), app.texts().contains("Nothing found"));
        assertTrue(((TextView) app.current().findViewById(R.id.tv_page_count)).getText().toString().matches("1/\\d+"));

        app.press("DPAD_DOWN");
        app.press("DPAD_CENTER");
        assertTrue(app.texts(), app.texts().contains("City News 24") && app.texts().contains("Guests argue the news of the day."));
    }

    @Test
    public void afterNothingFoundACorrectedKeywordOrAnotherSectionSearchesAgain() {
        app.type("wild");
        assertTrue(app.texts(), app.texts().contains("Wild Africa"));
        app.type("x");
        assertTrue(app.texts(), app.texts().contains("Nothing found"));
        app.press("DEL");
        assertTrue(app.texts(), app.texts().contains("Wild Africa") && !app.texts().contains("Nothing found"));

        // Picking another section searches it for the same keyword at once.
        app.select("Live TV");
        app.press("DPAD_DOWN");
        app.press("DPAD_DOWN");
        app.press("DPAD_CENTER");
        assertTrue(app.texts(), app.texts().contains("Video on demand") && app.texts().contains("Wild Rivers"));
        assertFalse(app.texts(), app.texts().contains("Wild Africa"));
    }

    @Test
    public void aRecordingOnAirShowsItsLiveMarkAndLiveTvShowsItsOwnResultsAgain() {
        app.type(onAir);
        app.select("Search");
        String live = results();
        app.select("Live TV");
        app.press("DPAD_DOWN");
        app.press("DPAD_CENTER");
        // Recordings, latest first: the one on air is marked live.
        assertNotEquals(live, results());
        View first = ((ListView) app.current().findViewById(R.id.lv_programms)).getChildAt(0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.iv_status_live).getVisibility());
        app.select("Recordings");
        app.press("DPAD_UP");
        app.press("DPAD_CENTER");
        assertEquals(live, results());
    }

    @Test
    public void aSearchTheServerDoesNotAnswerEndsItsLoading() {
        StubServer.start(false);
        app.type("debate");
        assertTrue(app.texts(), app.texts().contains("Nothing found"));
        assertEquals(View.GONE, app.current().findViewById(R.id.pb_search).getVisibility());
    }

    /** The results on screen, with their counter. */
    private String results() {
        return app.texts().substring(app.texts().indexOf("| Search |"));
    }
}
