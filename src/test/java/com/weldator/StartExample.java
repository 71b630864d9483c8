package com.weldator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a launcher would, on a phone that Robolectric plays, with the web API's
 * stand-in running: the launch screen, then on first launch the account screen, whose request
 * the stand-in can only refuse, then the main screen. With -Dreturning=true the app has been
 * launched before (firstLaunch false in acc_info), and the main screen opens at once. Run it with
 * the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        phone.verbose = true;
        Phone.webApi();
        if (Boolean.getBoolean("returning")) {
            phone.returning(null, null);
        }
        phone.launch();
        phone.top(WeldatorActivity.class);
        if (phone.opened.contains(RegisterActivity.class)) {
            phone.until(() -> phone.toast() != null);
            System.out.println("Message: " + phone.toast());
        }
        phone.shutdown();
    }
}
