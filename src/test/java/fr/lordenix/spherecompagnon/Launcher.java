/*
 * Starts the app the way Android does under Robolectric and reports what the main screen shows.
 * The splash's next intent decides the path. If that intent points at the guide, the guide is
 * clicked through until it finishes, and a second splash is built from the intent the guide
 * started. The main activity is then built from whatever the last splash asked for. Once the main
 * looper has run its queued work, the list rows and the empty-view text are printed, and the
 * window is drawn into a PNG.
 */
package fr.lordenix.spherecompagnon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;

import fr.lordenix.spherecompagnon.activities.GuideActivity;
import fr.lordenix.spherecompagnon.activities.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as Android would (not a test: surefire's default run leaves it
 * out): `mvn -q test -Dtest=Launcher`. It goes through the guide if it shows, follows the splash
 * to the main screen, prints what that screen shows and saves it as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        // the providers that Android installs at the process start
        Robolectric.setupContentProvider(InitializationProvider.class, "fr.lordenix.spherecompagnon.androidx-startup");
        // setup() runs the create, start and resume callbacks, so this expects the splash to have
        // started its next activity during them.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next.getComponent().getClassName().equals(GuideActivity.class.getName())) {
            GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
            // The loop ends only when a click makes the guide finish; each pass clicks the guide's
            // next button once.
            while (!guide.isFinishing()) {
                guide.findViewById(R.id.guide_next).performClick();
            }
            // Main is built from this second splash's next intent, not from the first splash's.
            splash = Robolectric.buildActivity(SplashActivity.class, shadowOf(guide).getNextStartedActivity()).setup().get();
            next = shadowOf(splash).getNextStartedActivity();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs tasks posted to the main looper during setup, so the list has its data before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = main.findViewById(R.id.rec_exp_list);
        // getItemCount counts adapter items, while the loop walks only the row views laid out, so
        // fewer titles than the count can be printed.
        System.out.println("Main screen: " + list.getAdapter().getItemCount() + " experience(s)");
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.explist_viewholder_title);
            System.out.println("  - " + title.getText());
        }
        TextView empty = main.findViewById(R.id.view_empty);
        if (empty.getVisibility() == View.VISIBLE) {
            System.out.println("  " + empty.getText());
        }

        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and ARGB_8888 uses four bytes per
        // pixel.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // A relative path resolves against the JVM's working directory, and FileOutputStream
        // throws if the target folder is absent.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality hint of 100 has no effect; try-with-resources closes
            // the stream.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }
}
