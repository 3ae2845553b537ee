/*
 * Checks the add form end to end: valid input must give a saved, listed experience with a grey
 * thumbnail, and each bad input must raise its own alert whose OK reopens the form filled in.
 */
package fr.lordenix.spherecompagnon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import fr.lordenix.spherecompagnon.core.components.ExpSyncState;
import fr.lordenix.spherecompagnon.core.components.ExperienceReference;
import fr.lordenix.spherecompagnon.core.persistent.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/** Job 2: adding an experience by URL and title. */
@RunWith(RobolectricTestRunner.class)
public class AddExperienceTest extends AppTestBase {

    /** Robolectric's getBitmap answers a blank bitmap: this one decodes the Uri's file, as Android does */
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowDecodingMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) {
            return BitmapFactory.decodeFile(uri.getPath());
        }
    }

    @Test
    @Config(shadows = ShadowDecodingMedia.class)
    public void addsTheExperienceWithItsThumbnail() throws Exception {
        launch();
        // add returns only once the row exists and the thumbnail file is on disk, so the checks
        // below need no further wait.
        ExperienceReference ref = add(sampleUrl, "My sample");

        assertEquals(1, rows());
        assertEquals("My sample", ((TextView) row(0).findViewById(R.id.explist_viewholder_title)).getText().toString());
        // A newly added experience is not downloaded yet; its manifest, read from the host, lists
        // three files.
        assertEquals(ExpSyncState.TO_DOWNLOAD, ref.getState());
        assertEquals(3, ref.getFiles().length);
        // The experience's description file must keep the given title and a listed file, and the
        // library's sync.json must mention the new URL.
        String saved = FileUtil.readAllText(FileUtil.getDescPath(app, sampleUrl));
        assertTrue(saved, saved.contains("My sample") && saved.contains("scene.json"));
        String sync = FileUtil.readAllText(FileUtil.getJSONPath(app));
        assertTrue(sync, sync.contains("sample"));
        assertTrue(FileUtil.getThumbnailPath(sampleUrl).length() > 0);
        // the sample pano is all #3266cc, whose grey level is 98
        Bitmap shown = ((BitmapDrawable) ((ImageView) row(0).findViewById(R.id.explist_viewholder_thumbnail)).getDrawable()).getBitmap();
        int centre = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        String shownColour = Integer.toHexString(centre);
        // Equal red, green and blue means the row shows the picture in grey; the delta of 3 allows
        // small rounding, and the hex string is the message so a failure shows the colour drawn.
        assertTrue(shownColour, Color.red(centre) == Color.green(centre) && Color.green(centre) == Color.blue(centre));
        assertEquals(shownColour, 98, Color.red(centre), 3);
    }

    /** each failure shows its dialog, whose OK reopens the add form filled in */
    @Test
    public void failuresShowTheirDialogAndReopenTheForm() {
        launch();
        // The sample is added first so that submitting its URL again hits the duplicate case.
        add(sampleUrl, "Sample");

        assertFailure("", "Empty", R.string.title_bad_url);
        // A path under the sample that has no manifest of its own.
        assertFailure(sampleUrl + "data/", "No manifest", R.string.title_url_not_sphere);
        assertFailure(sampleUrl, "Twice", R.string.title_ref_exists);
        // Switched only after the Wi-Fi cases, so those three fail for their own reason; on a
        // cellular network even a new URL is refused.
        useNetwork(NetworkCapabilities.TRANSPORT_CELLULAR);
        assertFailure(sampleUrl + "other/", "Mobile", R.string.title_no_conn);
        assertEquals(1, rows());
    }

    private void assertFailure(String url, String title, int titleId) {
        // Taken before submitting, so the wait below can tell a newly shown dialog from this one.
        Dialog form = ShadowDialog.getLatestDialog();
        submitAddForm(url, title);
        // Both conditions together wait for a dialog shown after the submit that carries an alert
        // title.
        waitUntil(() -> ShadowDialog.getLatestDialog() != form
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_dialog) != null);
        assertEquals(app.getString(titleId), text(R.id.title_dialog));

        // OK on the alert reopens the add form, which must still hold the URL and title that
        // failed.
        press(R.id.validate_button);
        Dialog reopened = ShadowDialog.getLatestDialog();
        assertEquals(url, ((EditText) reopened.findViewById(R.id.dial_addexp_url)).getText().toString());
        assertEquals(title, ((EditText) reopened.findViewById(R.id.dial_addexp_title)).getText().toString());
        reopened.dismiss();
    }
}
