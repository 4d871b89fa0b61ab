package com.caltaren.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Test
    public void freshInstallOpensSetupWizard() {
        AppDriver app = new AppDriver();
        app.launch();
        assertEquals("ConfiguratorActivity", app.current().getClass().getSimpleName());
    }
}
