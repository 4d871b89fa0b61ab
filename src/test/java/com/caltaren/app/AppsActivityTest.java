package com.caltaren.app;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The apps screen lists the box's other apps and starts the one picked. */
@RunWith(RobolectricTestRunner.class)
public class AppsActivityTest {
    private final AppDriver app = new AppDriver();

    @After
    public void tearDown() {
        app.close();
        StubServer.stop();
    }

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
}
