package com.caltaren.app;

import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Favourites: added from an item's details, listed on the favourites screen, removed there. */
@RunWith(RobolectricTestRunner.class)
public class FavActivityTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void movieAddedFromItsDetailsIsListedAndRemovingItTakesItOff() {
        app.openGuide();
        // VOD, the genre New, its first cover: Cold Trace.
        app.press("F1");
        app.press("DPAD_DOWN");
        app.press("DPAD_RIGHT");
        app.press("DPAD_CENTER");
        app.select("Add to favorites");
        assertTrue(app.texts(), app.texts().contains("Remove from favorites"));

        app.press("BOOKMARK");
        assertEquals("FavActivity", app.current().getClass().getSimpleName());
        // Down past Live TV and Catch-up TV to the video on demand section.
        app.press("DPAD_DOWN");
        app.press("DPAD_DOWN");
        assertTrue(app.texts(), app.texts().contains("Video on demand") && app.texts().contains("Cold Trace")
                && app.texts().contains("1/1"));

        app.press("DPAD_RIGHT");
        app.press("DPAD_CENTER");
        app.select("Remove from favorites");
        app.press("BACK");
        assertTrue(app.texts(), app.texts().contains("You have no favorites yet"));
        assertFalse(app.texts(), app.texts().contains("Cold Trace"));
    }

    @Test
    public void vodCounterKeepsTheTotalPastTheSecondPage() {
        app.openGuide();
        // Nineteen movies added as the details' button does (the first eight ids, then 5021 on).
        for (int id = 5001; id <= 5031; id = id == 5008 ? 5021 : id + 1)
            assertTrue(ContentService.AddFavorites.create(TVApp.getSettings().getSsid(), JsonService.ContentType.VOD.getValue(), id).sendRequest());
        app.press("BOOKMARK");
        app.press("DPAD_DOWN");
        app.press("DPAD_DOWN");
        app.press("DPAD_RIGHT");
        // The third row down loads the second page; the next cover counts against the whole list.
        for (int i = 0; i < 3; i++)
            app.press("DPAD_DOWN");
        app.press("DPAD_RIGHT");
        assertTrue(app.texts(), app.texts().contains("| 14/19 | The Cartographer |"));
    }
}
