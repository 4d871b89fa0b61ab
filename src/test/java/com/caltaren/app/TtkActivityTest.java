package com.caltaren.app;

import android.widget.TextView;

import com.caltaren.brtvbox.R;

import org.joda.time.DateTimeZone;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Catch-up TV, opened from the side menu: a channel's archive by day, a program's details, its player. */
@RunWith(RobolectricTestRunner.class)
public class TtkActivityTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void channelsYesterdayListsItsArchiveKeepsAVoteAndWatchPlaysTheProgram() {
        app.openGuide();
        app.press("DPAD_LEFT");
        app.select("Catch-up");
        assertEquals("TtkActivity", app.current().getClass().getSimpleName());
        assertTrue(app.texts(), app.texts().contains("Popular"));

        // Genres, Popular, Channels; then the first channel, then its days.
        app.press("DPAD_DOWN");
        app.press("DPAD_DOWN");
        app.press("DPAD_CENTER");
        assertTrue(app.texts(), app.texts().contains("City News 24"));
        app.press("DPAD_CENTER");
        app.press("DPAD_DOWN");
        assertTrue(app.texts(), app.texts().contains("Yesterday"));

        // Yesterday's archive of First Channel, latest first: Late Show, then Late News.
        app.press("DPAD_RIGHT");
        app.press("DPAD_DOWN");
        app.press("DPAD_RIGHT");
        String yesterday = LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("d MMMM", Locale.ENGLISH));
        assertTrue(app.texts(), app.texts().contains("Late News | First Channel | " + yesterday + ", 22:00"));

        // A vote is kept with the program: the same vote again was already rated.
        app.select("Rate");
        app.press("DPAD_RIGHT");
        app.press("DPAD_RIGHT");
        app.press("DPAD_CENTER");
        assertEquals("Your rating: 2/5", ShadowToast.getTextOfLatestToast());
        app.press("DPAD_RIGHT");
        app.select("Rate");
        app.press("DPAD_RIGHT");
        app.press("DPAD_RIGHT");
        app.press("DPAD_CENTER");
        assertEquals("You already rated this", ShadowToast.getTextOfLatestToast());

        app.press("DPAD_RIGHT");
        app.select("Watch");
        assertEquals("TtkPlayerActivity", app.current().getClass().getSimpleName());
        assertEquals("Late News", ((TextView) app.current().findViewById(R.id.tv_video_title)).getText().toString());
    }

    @Test
    public void theGuideKeyLeavesOpenDetailsForTheGuide() {
        openFirstChannelsDays();
        // Yesterday, then Late News's details.
        app.press("DPAD_DOWN");
        app.press("DPAD_RIGHT");
        app.press("DPAD_DOWN");
        app.press("DPAD_RIGHT");
        assertTrue(app.texts(), app.texts().contains("Watch"));

        app.press("GUIDE");
        assertEquals("TvGuideActivity", app.current().getClass().getSimpleName());
    }

    @Test
    public void monthsWestOfUtcAreNamedForTheirDays() {
        TimeZone zone = TimeZone.getDefault();
        DateTimeZone jodaZone = DateTimeZone.getDefault();
        // A box west of UTC, for the JDK's dates and Joda's.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        DateTimeZone.setDefault(DateTimeZone.forID("America/New_York"));
        try {
            openFirstChannelsDays();
            // Today, Yesterday, This week, then the current month.
            for (int i = 0; i < 3; i++)
                app.press("DPAD_DOWN");
            app.press("DPAD_CENTER");
            String month = LocalDate.now().format(DateTimeFormatter.ofPattern("MMMM, yyyy", Locale.ENGLISH));
            String first = LocalDate.now().withDayOfMonth(1).format(DateTimeFormatter.ofPattern("EEE, MMM dd", Locale.ENGLISH));
            assertTrue(app.texts(), app.texts().contains(month + " | " + first));
        } finally {
            TimeZone.setDefault(zone);
            DateTimeZone.setDefault(jodaZone);
        }
    }

    /** From the guide through the side menu to catch-up's Channels, and the first channel's days. */
    private void openFirstChannelsDays() {
        app.openGuide();
        app.press("DPAD_LEFT");
        app.select("Catch-up");
        app.press("DPAD_DOWN");
        app.press("DPAD_DOWN");
        app.press("DPAD_CENTER");
        app.press("DPAD_CENTER");
    }
}
