package com.dradaren.secretagent;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

public class MainActivityTest extends ServerTestBase {

    @Test
    public void logsInAndOpensHome() throws Exception {
        registeredAgent("james", "0612345678");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment;
            }
        });
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loadinglogo).getVisibility());
    }
}
