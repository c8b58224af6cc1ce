/*
 * Starts MainActivity under Robolectric with a real PlaybackService behind its bindService call
 * and checks the activity's layout is inflated. bindRealService creates the service, takes its
 * binder and registers it with the shadow application, so a later bind from the activity connects
 * to it. It has to run before an activity is built. Other test classes reuse it.
 */
package com.example.localmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Hands MainActivity's bindService the real service's binder, as the system would. */
    static PlaybackService bindRealService() {
        Application app = RuntimeEnvironment.getApplication();
        PlaybackService svc = Robolectric.buildService(PlaybackService.class).create().get();
        IBinder binder = svc.onBind(new Intent(app, PlaybackService.class));
        // Robolectric hands this binder to any bindService call for this component name.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlaybackService.class), binder);
        return svc;
    }

    @Test
    public void mainActivityStartsWithItsLayout() {
        bindRealService();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The exact class check makes sure the song list is a plain ListView, not a subclass.
        assertEquals(ListView.class, a.findViewById(R.id.lv_songs).getClass());
        assertNotNull(a.findViewById(R.id.disco_view));
    }
}
