package com.caltaren.app;

import android.widget.EditText;

import com.caltaren.brtvbox.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Setup and sign-in, through LoginActivity as the launcher opens it, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Before
    public void startServer() {
        StubServer.start(true);
    }

    private String screen() {
        return app.current().getClass().getSimpleName();
    }

    @Test
    public void freshInstallGoesThroughSetupToTheSignInForm() {
        app.launch();
        assertEquals("ConfiguratorActivity", screen());
        app.press("DPAD_CENTER");
        assertTrue(app.texts(), app.texts().contains("You are connected to the internet."));
        app.press("DPAD_CENTER");
        assertTrue(app.texts(), app.texts().contains("Take the tour"));
        app.press("DPAD_CENTER");
        assertEquals("LoginActivity", screen());
        assertNull(app.dialog());
    }

    private EditText field(int id) {
        return (EditText) app.current().findViewById(id);
    }

    @Test
    public void signInOpensOneGuideWithTheServersChannelsAndBackLeavesTheApp() {
        app.setUp();
        app.signIn("demo", "demo123");
        assertEquals("TvGuideActivity", screen());
        assertTrue(app.texts(), app.texts().contains("City News 24"));
        app.select("Skip");
        app.press("BACK");
        assertTrue(app.texts(), app.texts().contains("Do you want to exit?"));
        app.select("Yes");
        assertNull(app.current());
    }

    @Test
    public void launchingAgainAfterLeavingOpensOneGuide() {
        app.openGuide();
        app.press("BACK");
        app.select("Yes");
        assertEquals("TvGuideActivity", app.relaunch().getClass().getSimpleName());
        app.press("BACK");
        app.select("Yes");
        assertNull(app.current());
    }

    @Test
    public void expiredSessionWithAChangedPasswordShowsTheSignInForm() {
        app.openGuide();
        StubServer.setPassword("demo", "changed123");
        // Movies: the server refuses the session, and the stored password fails.
        app.press("F1");
        assertEquals("LoginActivity", screen());
        assertTrue(app.texts(), app.texts().contains("Wrong login or password"));
        assertEquals("", field(R.id.et_password).getText().toString());
    }

    @Test
    public void wrongPasswordTellsWrongCredentialsAndClearsThePassword() {
        app.setUp();
        app.signIn("demo", "wrong-one");
        assertEquals("LoginActivity", screen());
        assertTrue(app.texts(), app.texts().contains("Wrong login or password"));
        assertEquals("demo", field(R.id.et_login).getText().toString());
        assertEquals("", field(R.id.et_password).getText().toString());
    }

    @Test
    public void refusedAccountShowsTheServersCodeAndMessage() {
        app.setUp();
        app.signIn("suspended", "suspended123");
        assertTrue(app.texts(), app.texts().contains("account_suspended"));
    }

    @Test
    public void shortCredentialsMarkTheFieldAndSendNothing() {
        app.setUp();
        app.signIn("abc", "demo123");
        assertEquals("LoginActivity", screen());
        assertNotNull(field(R.id.et_login).getError());
        assertNull(field(R.id.et_password).getError());
        assertNull(app.dialog());

        field(R.id.et_login).setText("demo");
        field(R.id.et_password).setText("12");
        app.current().findViewById(R.id.b_sign_in).requestFocus();
        app.press("DPAD_CENTER");
        assertNotNull(field(R.id.et_password).getError());
        assertNull(app.dialog());
    }

    @Test
    public void serverNotRunningShowsTheConnectionError() {
        app.setUp();
        StubServer.start(false);
        app.signIn("demo", "demo123");
        assertEquals("LoginActivity", screen());
        assertTrue(app.texts(), app.texts().contains("No internet connection"));
    }

    @Test
    public void secondStartSignsInAgainOnItsOwn() {
        app.setUp();
        app.signIn("demo", "demo123");
        assertEquals("TvGuideActivity", screen());

        // The box restarts: a new process, the stored settings kept, a session the server forgot.
        StubServer.stop();
        StubServer.start(true);
        AppDriver again = new AppDriver();
        again.launch();
        assertEquals("TvGuideActivity", again.current().getClass().getSimpleName());
        assertTrue(again.texts(), again.texts().contains("City News 24"));
        again.close();
    }
}
