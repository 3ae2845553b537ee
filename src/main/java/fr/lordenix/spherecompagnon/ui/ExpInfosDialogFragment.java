/*
 * Shows a read-only details dialog for one experience, built entirely from the fragment arguments:
 * title, URL, state text and an optional state colour. The URL is drawn underlined. A tap opens it
 * with an ACTION_VIEW intent, and a long press copies it to the clipboard and shows a toast. A
 * single OK button closes the dialog.
 */
package fr.lordenix.spherecompagnon.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import fr.lordenix.spherecompagnon.R;

public class ExpInfosDialogFragment extends DialogFragment {

    /**
     * The caller fills these four keys; a missing string leaves its view empty, and a missing
     * colour leaves the state text in its default colour.
     */
    public static final String BUNDLE_STRING_EXP_URL = "fr.lordenix.spherecompagnon.ui.BNDLE_STR_EXP_URL";
    public static final String BUNDLE_STRING_EXP_TITLE = "fr.lordenix.spherecompagnon.ui.BNDLE_STR_EXP_TITLE";
    public static final String BUNDLE_STRING_EXP_STATE = "fr.lordenix.spherecompagnon.ui.BNDLE_STR_EXP_STATE";
    public static final String BUNDLE_COLOR_EXP_STATE = "fr.lordenix.spherecompagnon.ui.BNDLE_COLOR_EXP_STATE";

    private static final String TAG = "ExpInfosDialogFragment";

    @Override
    @NonNull
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder  = new AlertDialog.Builder(getContext());
        View           contentView   = View.inflate(getContext(), R.layout.dialog_exp_infos, null);
        TextView       titleView;
        TextView       urlView;
        TextView       stateView;
        Bundle         arguments;
        String         expTitle = null;
        String         expUrl = null;
        String         expState = null;
        // -1 means no colour was given; as an ARGB int, -1 is opaque white, so white passed under
        // BUNDLE_COLOR_EXP_STATE is treated as no colour.
        int            expColor = -1;

        builder.setTitle(R.string.title_exp_details);
        builder.setView(contentView);
        // A null listener is enough, because AlertDialog dismisses itself when a button is
        // clicked.
        builder.setPositiveButton(R.string.general_ok, null);

        arguments = getArguments();
        if (arguments != null) {
            expUrl = arguments.getString(BUNDLE_STRING_EXP_URL);
            expTitle = arguments.getString(BUNDLE_STRING_EXP_TITLE);
            expState = arguments.getString(BUNDLE_STRING_EXP_STATE);
            expColor = arguments.getInt(BUNDLE_COLOR_EXP_STATE , -1);
        }
        android.util.Log.v(TAG, "onCreateDialog: TITLE [" + expTitle + "]");

        titleView = contentView.findViewById(R.id.dial_expinf_title);
        titleView.setText(expTitle);

        urlView   = contentView.findViewById(R.id.dial_expinf_url);
        urlView.setPaintFlags(urlView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        urlView.setText(expUrl);
        // The lambdas below need an effectively final variable, and expUrl is reassigned above.
        String finalExpUrl = expUrl;
        urlView.setOnLongClickListener(v -> {
            Context ctx = getContext();

            // getContext is null once the fragment is detached; returning false then leaves the
            // long press unhandled.
            if (ctx != null) {
                ClipboardManager cmng;

                cmng = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                cmng.setPrimaryClip(ClipData.newPlainText("Sphere Compagnon URL", finalExpUrl));
                Toast.makeText(getContext(), R.string.msg_url_copied, Toast.LENGTH_SHORT).show();
                // Returning true consumes the long press, so the tap listener does not also open
                // the URL.
                return true;
            }
            return false;
        });
        urlView.setOnClickListener(view ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(finalExpUrl)))
        );

        stateView = contentView.findViewById(R.id.dial_expinf_state);
        stateView.setText(expState);
        // The text colour is changed only when the arguments carried a colour other than -1.
        if (expColor != -1)
            stateView.setTextColor(expColor);

        return builder.create();
    }
}
