package com.caltaren.app;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The settings screen, opened from the side menu after sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final AppDriver app = new AppDriver();

    @Before
    public void openSettings() {
        app.openGuide();
        app.press("DPAD_LEFT");
        app.select("Settings");
        assertEquals("SettingsActivity", app.current().getClass().getSimpleName());
    }

    @After
    public void tearDown() {
        app.close();
        StubServer.stop();
    }

    @Test
    public void switchesStoreTheirChoice() {
        assertTrue(app.texts(), app.texts().contains("Logged in as demo"));
        app.select("Play videos in an external player");
        assertTrue(TVApp.getSettings().isExternalPlayer());
        app.select("Play videos in an external player");
        assertFalse(TVApp.getSettings().isExternalPlayer());
    }

    @Test
    public void logOutReturnsToTheSignInFormAndStaysThere() {
        app.select("Log out");
        assertEquals("LoginActivity", app.current().getClass().getSimpleName());
        AppDriver again = new AppDriver();
        again.launch();
        assertEquals("LoginActivity", again.current().getClass().getSimpleName());
        again.close();
    }
}
