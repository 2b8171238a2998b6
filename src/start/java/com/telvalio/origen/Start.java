package com.telvalio.origen;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here, as a launcher starts it: the stub service up, the launcher activity that
 * the manifest names started under Robolectric with the app's Application class, the legal
 * request let finish, then what the screen shows printed. It is no test and stays out of the test
 * suite; run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        StubService.start();
        Activity screen = App.launch();
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        System.out.print(App.texts(screen.getWindow().getDecorView()));
    }
}
