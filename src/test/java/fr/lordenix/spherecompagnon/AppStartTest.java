/*
 * Covers what happens from launch until the main screen or an error screen shows. The first test
 * checks the empty list and the web server the main screen runs on port 5000; the second clears
 * the preferences so the splash routes to the guide, pages through it by button, swipe and back,
 * and checks that finishing it leads on to the main screen; the third feeds the splash a denied
 * storage permission and the error screen a granted one.
 */
package fr.lordenix.spherecompagnon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import fr.lordenix.spherecompagnon.activities.ErrorActivity;
import fr.lordenix.spherecompagnon.activities.GuideActivity;
import fr.lordenix.spherecompagnon.activities.SplashActivity;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1, 14 and 15: the start, the guide of the first launch, a refused permission. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestBase {

    @Test
    public void startsOnTheEmptyListWithItsWebServer() throws Exception {
        launch();
        assertNotNull(main.findViewById(R.id.main_toolbar));
        // AppTestBase saved an empty library before the launch, so the list starts with no rows
        // and shows its empty view.
        assertEquals(0, rows());
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_empty).getVisibility());
        // The page comes from the screen's own server, which launch already waited for.
        try (InputStream page = new URL("http://localhost:5000/list").openStream()) {
            assertTrue(new String(page.readAllBytes()).contains("<ul>"));
        }
    }

    private String guideTitle(GuideActivity guide) {
        return ((TextView) guide.findViewById(R.id.guide_title)).getText().toString();
    }

    private void swipe(GuideActivity guide, float fromX, float toX) {
        // A press at fromX and a release at toX, both at y 100 and 10 ms apart; moving left goes
        // to the next page and moving right to the previous one, as the test below shows.
        guide.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        guide.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void theFirstLaunchShowsTheGuideOnce() {
        // Clearing every preference removes the guide flag AppTestBase set, so the splash treats
        // this as a first launch.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent shown = shadowOf(splash).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), shown.getComponent().getClassName());
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, shown).setup().get();
        assertEquals(app.getString(R.string.guide_title_welcome), guideTitle(guide));
        assertFalse(guide.findViewById(R.id.guide_previous).isEnabled());

        guide.findViewById(R.id.guide_next).performClick();
        assertEquals(app.getString(R.string.guide_0_title_add), guideTitle(guide));
        swipe(guide, 600, 100);
        assertEquals(app.getString(R.string.guide_1_title_sync), guideTitle(guide));
        Spanned details = (Spanned) ((TextView) guide.findViewById(R.id.guide_details)).getText();
        // The sync page's text embeds exactly one image.
        assertEquals(1, details.getSpans(0, details.length(), ImageSpan.class).length);
        swipe(guide, 100, 600);
        assertEquals(app.getString(R.string.guide_0_title_add), guideTitle(guide));
        guide.findViewById(R.id.guide_previous).performClick();
        assertEquals(app.getString(R.string.guide_title_welcome), guideTitle(guide));
        guide.findViewById(R.id.guide_next).performClick();
        // Back from the second page returns to the first instead of closing the guide.
        guide.onBackPressed();
        assertEquals(app.getString(R.string.guide_title_welcome), guideTitle(guide));

        Button next = guide.findViewById(R.id.guide_next);
        // The loop stops once Next reads OK, which the next assertion expects on the farewell
        // page, so the number of pages is not fixed here.
        while (!next.getText().toString().equals(app.getString(R.string.general_ok))) {
            next.performClick();
        }
        assertEquals(app.getString(R.string.guide_title_bye), guideTitle(guide));
        next.performClick();
        assertTrue(guide.isFinishing());
        // Finishing the guide restarts the splash, which now sends the app to the main screen, so
        // the guide is shown once.
        Intent again = shadowOf(guide).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), again.getComponent().getClassName());
        SplashActivity second = Robolectric.buildActivity(SplashActivity.class, again).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());

        // launch asserts again that the splash goes to MainActivity; the guide added no
        // experience.
        launch();
        assertEquals(0, rows());
    }

    @Test
    public void aRefusedPermissionOpensTheErrorScreenWhoseGrantGoesBack() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Drops the activity the splash started at creation, so the next read returns the one the
        // permission result starts.
        shadowOf(splash).getNextStartedActivity();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The result is delivered directly, with the same request code given to both screens.
        splash.onRequestPermissionsResult(10856, storage, new int[]{PackageManager.PERMISSION_DENIED});
        Intent error = shadowOf(splash).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());

        ErrorActivity screen = Robolectric.buildActivity(ErrorActivity.class, error).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.error_button).getVisibility());
        screen.onRequestPermissionsResult(10856, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(SplashActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
