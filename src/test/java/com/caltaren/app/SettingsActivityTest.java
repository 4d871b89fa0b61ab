/*
 * Robolectric tests that drive the settings screen through the AppDriver rule, pressing remote
 * keys and choosing items by their label. Each test starts on that screen through openSettings,
 * then checks a setting stored in TVApp's settings, the intent recorded in app.startedOutside, or
 * the screen or dialog that follows. The update tests sign in again as a second account through
 * checkForUpdatesAsTheUpdateAccount and need StubServer to answer the version check, and for the
 * last of them to fail the download once it is stopped.
 */
package com.caltaren.app;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ProgressBar;

import com.caltaren.brtvbox.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The settings screen, opened from the side menu after sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * JUnit makes a new test class instance for each test, so each test gets its own driver.
     */
    @Rule
    public final AppDriver app = new AppDriver();

    /**
     * Runs before each test, so every test's first select acts on the settings screen.
     */
    @Before
    public void openSettings() {
        app.openGuide();
        app.press("DPAD_LEFT");
        app.select("Settings");
        assertEquals("SettingsActivity", app.current().getClass().getSimpleName());
    }

    /**
     * Selecting the same switch twice checks both directions: a switch that only ever turned the
     * setting on would fail the second assertion.
     */
    @Test
    public void switchesStoreTheirChoice() {
        assertTrue(app.texts(), app.texts().contains("Logged in as demo"));
        app.select("Play videos in an external player");
        assertTrue(TVApp.getSettings().isExternalPlayer());
        app.select("Play videos in an external player");
        assertFalse(TVApp.getSettings().isExternalPlayer());
    }

    @Test
    public void makeThisAppTheHomeScreenOpensTheHomeChooser() {
        app.select("Make this app the home screen");
        // The message is the recorded intent as text, or "null" when nothing was started, so a
        // failure shows what was opened instead.
        assertTrue(String.valueOf(app.startedOutside), app.startedOutside.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void remoteChooserListsBothLayoutsAndTheChosenOnesKeysOpenSections() {
        app.select("Remote control");
        assertTrue(app.texts(), app.texts().contains("[list] | Android TV remote | IPTV Hub remote"));
        app.press("DPAD_UP");
        app.press("DPAD_CENTER");
        assertEquals("android", TVApp.getSettings().getKeyLayoutName());
        // The stored layout must take effect at once: this key opens the apps screen only under
        // the chosen layout.
        app.press("ALL_APPS");
        assertEquals("AppsActivity", app.current().getClass().getSimpleName());
    }

    @Test
    public void checkForUpdatesOffersTheAccountsNewVersionAndHandsItsPackageToTheInstaller() throws IOException {
        // As the first account no update is offered; OK closes that message before signing in
        // again.
        app.select("Check for updates");
        assertTrue(app.texts(), app.texts().contains("You already have the latest version."));
        app.select("OK");

        checkForUpdatesAsTheUpdateAccount();
        assertTrue(app.texts(), app.texts().contains("New version 0.9.120 (2025-06-02)"));
        assertTrue(app.texts(), app.texts().contains("Faster channel switching in the TV guide\nCatch-up TV remembers where you stopped"));
        app.select("OK");
        // Downloaded with its progress shown, then handed to the installer.
        assertTrue(ShadowDialog.getShownDialogs().stream().map(d -> (ProgressBar) d.findViewById(R.id.progressBar))
                .anyMatch(bar -> bar != null && bar.getProgress() > 0));
        assertEquals(Intent.ACTION_VIEW, app.startedOutside.getAction());
        assertEquals("application/vnd.android.package-archive", app.startedOutside.getType());
        // The file must be exactly this long, so a partly downloaded package fails.
        assertEquals(200000, new File(app.startedOutside.getData().getPath()).length());
        // Other apps may read the package, but not change it before the installer opens it.
        assertFalse(Files.getPosixFilePermissions(new File(app.startedOutside.getData().getPath()).toPath())
                .contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    public void anUpdateWhoseDownloadCannotConnectSaysSoAndLeavesNoOtherDialog() {
        checkForUpdatesAsTheUpdateAccount();
        // The network goes away before the package is asked for.
        StubServer.stop();
        app.select("OK");
        assertTrue(app.texts(), app.texts().contains("Could not download the update."));
        // Exactly one dialog still showing: the error, with no leftover prompt or progress dialog
        // beside it.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
    }

    @Test
    public void logOutReturnsToTheSignInFormAndStaysThere() {
        app.select("Log out");
        assertEquals("LoginActivity", app.current().getClass().getSimpleName());
        // A second driver stands for the next start of the app; it is not a rule, so it is closed
        // here by hand.
        AppDriver again = new AppDriver();
        again.launch();
        assertEquals("LoginActivity", again.current().getClass().getSimpleName());
        again.close();
    }

    /** Signs out, signs in as the account the stub offers a new version to and checks for updates. */
    private void checkForUpdatesAsTheUpdateAccount() {
        // Begins with Log out, so it must be called while the settings screen is in front, as
        // after openSettings.
        app.select("Log out");
        app.signIn("update", "update123");
        app.select("Skip");
        app.press("DPAD_LEFT");
        app.select("Settings");
        app.select("Check for updates");
    }
}
