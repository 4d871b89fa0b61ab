package com.caltaren.app;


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
}
