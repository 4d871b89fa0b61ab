package com.caltaren.app;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.caltaren.app.utils.InStaticMemorySettings;
import com.caltaren.brtvbox.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Video on demand, opened with the remote's VOD key: genres, covers, a movie's details and its player. */
@RunWith(RobolectricTestRunner.class)
public class VodActivityTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void leftFromASubGenreShowsTheParentGenreWhoseCoversLoadPageByPage() {
        app.openGuide();
        app.press("F1");
        // Movies, the fifth genre, opens its sub-genres on Action; down to Comedy, then back.
        for (int i = 0; i < 4; i++)
            app.press("DPAD_DOWN");
        app.press("DPAD_CENTER");
        app.press("DPAD_DOWN");
        assertTrue(app.texts(), app.texts().contains("| Movies | Comedy | 1/2 |"));
        app.press("DPAD_LEFT");
        assertTrue(app.texts(), app.texts().contains("| Movies | 1/19 | Blue Signal |"));

        // Near the end of the first page of covers the second loads.
        app.press("DPAD_RIGHT");
        for (int i = 0; i < 3; i++)
            app.press("DPAD_DOWN");
        assertTrue(app.texts(), app.texts().contains("| Movies | 16/19 |") && app.texts().contains("Undertow"));

        // Sorted by release date from the menu: the newest cover plays with the first aspect.
        app.press("MENU");
        app.press("DPAD_CENTER");
        app.press("DPAD_DOWN");
        app.press("DPAD_CENTER");
        assertTrue(app.texts(), app.texts().contains("| Movies | 1/19 | Cold Trace |"));
        app.press("DPAD_CENTER");
        app.select("Watch");
        assertEquals(0, (int) ReflectionHelpers.getField(app.current(), "aspectIndex"));
    }

    @Test
    public void downInTheCoversKeepsTheFirstRowOnScreenWhileBothRowsFit() {
        app.openGuide();
        app.press("F1");
        // The genre New's nine covers take two rows; down from Cold Trace to Secrets of the Reef.
        app.press("DPAD_DOWN");
        app.press("DPAD_RIGHT");
        app.press("DPAD_DOWN");
        assertTrue(app.texts(), app.texts().contains("| New | 6/9 | Cold Trace |"));
    }

    @Test
    public void aSortChosenOverTheHistoryEndsItsLoadingAndOkRightAfterMovingToAGenreOpensItsCovers() {
        app.openGuide();
        app.press("F1");
        // The history shows first; another sort from the menu loads it again, to its end.
        app.press("MENU");
        app.press("DPAD_CENTER");
        app.press("DPAD_DOWN");
        app.press("DPAD_CENTER");
        assertEquals(View.GONE, app.current().findViewById(R.id.pb_info_line).getVisibility());

        // Down to New and OK at once, before its selection's delayed load: the covers load now
        // and take the focus.
        app.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        app.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        app.press("DPAD_CENTER");
        assertEquals(R.id.coversGridView, app.focused().getId());
    }

    @Test
    public void okOnACoverOpensItsDetailsAndWatchPlaysIt_RRatedOnlyWithThePin() {
        app.openGuide();
        app.press("F1");
        assertEquals("VodActivity", app.current().getClass().getSimpleName());

        // The genre New, then into its covers: Cold Trace (PG-4) opens without a PIN, its cast
        // listing the one-name actor too.
        app.press("DPAD_DOWN");
        app.press("DPAD_RIGHT");
        app.press("DPAD_CENTER");
        assertNull(app.dialog());
        assertTrue(app.texts(), app.texts().contains("Thriller") && app.texts().contains("Elena Sokol, Omar Said, Bjork"));

        // Played to 02:27 and left (the list's screen sends it), then from the beginning to 05:38
        // and left before that is sent: the genre's reload keeps the later position.
        app.select("Watch");
        app.press("DPAD_RIGHT");
        app.press("DPAD_RIGHT");
        app.press("DPAD_CENTER");
        app.press("BACK");
        app.select("Watch");
        app.select("From the beginning");
        for (int i = 0; i < 3; i++)
            app.press("DPAD_RIGHT");
        app.press("DPAD_CENTER");
        app.press("BACK");
        app.press("BACK");
        for (String key : new String[]{"DPAD_LEFT", "DPAD_CENTER", "DPAD_DOWN", "DPAD_UP", "DPAD_RIGHT", "DPAD_CENTER"})
            app.press(key);
        app.select("Watch");
        assertTrue(app.texts(), app.texts().matches("(?s).*resume at 05:[45]\\d\\?.*"));
        app.press("BACK");
        app.press("BACK");

        // Night Shift, the fifth cover, is rated R: a wrong PIN leaves it closed, demo's PIN opens it.
        for (int i = 0; i < 4; i++)
            app.press("DPAD_RIGHT");
        app.press("DPAD_CENTER");
        app.type("1111");
        app.select("Confirm");
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast());
        assertFalse(app.texts(), app.texts().contains("Greta Lind"));
        app.press("DPAD_CENTER");
        app.type("1234");
        app.select("Confirm");
        assertTrue(app.texts(), app.texts().contains("Greta Lind, Omar Said"));

        app.select("Watch");
        assertEquals("VodPlayerActivity", app.current().getClass().getSimpleName());
        assertEquals("Night Shift", ((TextView) app.current().findViewById(R.id.tv_video_title)).getText().toString());
        assertEquals("1:45:00", ((TextView) app.current().findViewById(R.id.tv_video_end_time)).getText().toString());
    }

    @Test
    public void theAspectKeyOnABoxWithTheAspectSettingKeepsPlayingInTheNextAspect() {
        // A box whose firmware offers the aspect setting.
        InStaticMemorySettings.genericBox = 0;
        try {
            app.openGuide();
            app.press("F1");
            app.press("DPAD_DOWN");
            app.press("DPAD_RIGHT");
            app.press("DPAD_CENTER");
            app.select("Watch");
            app.press("TV_ZOOM_MODE");
            assertEquals("VodPlayerActivity", app.current().getClass().getSimpleName());
            assertEquals(1, TVApp.getSettings().getLastAspectIndex());
        } finally {
            InStaticMemorySettings.genericBox = 1;
        }
    }

    @Test
    public void aSeriesWhoseEpisodesFailToLoadStillPlaysAndOkWaitsForItsStream() {
        app.openGuide();
        app.press("F1");
        app.press("DPAD_DOWN");
        app.press("DPAD_RIGHT");
        app.press("DPAD_RIGHT");
        app.press("DPAD_RIGHT");
        // The server stops answering as Harbour Police's details open.
        StubServer.start(false);
        app.press("DPAD_CENTER");
        assertTrue(app.texts(), app.texts().contains("| Watch | Add to favorites |"));
        app.select("Watch");
        assertEquals("VodPlayerActivity", app.current().getClass().getSimpleName());
        app.press("DPAD_CENTER");
        assertEquals("VodPlayerActivity", app.current().getClass().getSimpleName());
    }
}
