package com.weldator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    @Test
    public void firstLaunchStartsTheServiceAndCoreThenOpensTheAccountScreen() throws Exception {
        Phone.webApi();
        assertTrue(phone.launch() instanceof RegisterActivity);
        assertTrue(WeldatorService.isRunning());
        assertNotNull(WeldatorManager.getCore());
        assertTrue(WeldatorManager.getCore().isNetworkReachable());
    }

    @Test
    public void laterLaunchOpensTheMainScreen() {
        phone.returning(null, null);
        assertTrue(phone.launch() instanceof WeldatorActivity);
        assertEquals("$0.0000", phone.text(R.id.weldator_point));
    }
}
