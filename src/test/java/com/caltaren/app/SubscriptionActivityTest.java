package com.caltaren.app;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;

/** An account without catch-up, VOD and recordings: each of those sections shows the subscription screen. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void eachUnsubscribedSectionMarksItsOwnMenuItem() {
        StubServer.start(true);
        app.setUp();
        app.signIn("basic", "basic123");
        app.select("Skip");
        for (String section : new String[]{"Catch-up", "Movies", "Favorites"}) {
            app.press("DPAD_LEFT");
            app.select(section);
            assertEquals("SubscriptionActivity", app.current().getClass().getSimpleName());
            // The menu opens on the marked item.
            app.press("DPAD_LEFT");
            assertEquals(section, app.focused().getTag());
        }
    }
}
