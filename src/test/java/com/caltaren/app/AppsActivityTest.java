/*
 * Tests the apps screen opened with F2 from the guide. The first test checks that installed apps
 * are listed without the text BRT TV Box, and that choosing Weather starts that package. The
 * second installs forty launcher apps so the list runs past one page, then checks that a lower
 * page shows its entries and starts the one picked.
 */
package com.caltaren.app;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The apps screen lists the box's other apps and starts the one picked. */
@RunWith(RobolectricTestRunner.class)
public class AppsActivityTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void appsKeyListsInstalledAppsAndOkStartsOne() {
        app.openGuide();
        app.press("F2");
        assertEquals("AppsActivity", app.current().getClass().getSimpleName());
        assertTrue(app.texts(), app.texts().contains("Media Center") && app.texts().contains("Weather"));
        assertTrue(app.texts(), !app.texts().contains("BRT TV Box"));

        app.select("Weather");
        assertEquals("org.box.weather", app.startedOutside.getPackage());
    }

    @Test
    public void okOnAnAppOfTheSecondPageStartsThatApp() {
        app.openGuide();
        // Forty extra launcher apps named Game 01 to Game 40, with zero-padded numbers, make the
        // list longer than one page.
        for (int i = 1; i <= 40; i++)
            AppDriver.install(String.format("org.box.game%02d", i), String.format("Game %02d", i), Intent.CATEGORY_LAUNCHER);
        app.press("F2");
        // Down through the five rows of the first page turns to the second.
        for (int i = 0; i < 5; i++)
            app.press("DPAD_DOWN");
        // Game 40 on screen while Game 01 is gone shows that the first page was replaced, not just
        // scrolled.
        assertTrue(app.texts(), app.texts().contains("Game 40") && !app.texts().contains("Game 01"));

        app.select("Game 40");
        assertEquals("org.box.game40", app.startedOutside.getPackage());
    }
}
