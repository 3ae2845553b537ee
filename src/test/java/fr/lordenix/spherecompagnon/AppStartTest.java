package fr.lordenix.spherecompagnon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;


import fr.lordenix.spherecompagnon.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Application;
import android.net.ConnectivityManager;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsOnTheEmptyList() {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        System.out.println("ACTIVE " + cm.getActiveNetwork() + " caps " + cm.getNetworkCapabilities(cm.getActiveNetwork()) + " info " + cm.getActiveNetworkInfo());
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_guide_flag", true).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(main.findViewById(R.id.main_toolbar));
        RecyclerView list = main.findViewById(R.id.rec_exp_list);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_empty).getVisibility());
    }
}
