/*
 * Shows a bottom-anchored dialog to add an experience from a URL and a title. The fields are
 * prefilled from the fragment arguments, or from the saved state when there are no arguments. The
 * validate button in the layout and the IME "done" action on the URL field both call validate with
 * the current field text. validate dismisses the dialog, shows the main activity's update
 * indicator and asks the synchronizer to add the experience, hiding the indicator again if add
 * returns false.
 */
package fr.lordenix.spherecompagnon.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import fr.lordenix.spherecompagnon.MainActivity;
import fr.lordenix.spherecompagnon.R;
import fr.lordenix.spherecompagnon.core.CompagnonRuntime;

public class ExpAddDialogFragment extends DialogFragment {

    /**
     * These keys name both the arguments and the saved-state entries; their string values equal
     * ExpRenameDialogFragment's keys, so one bundle fills either dialog.
     */
    public final static String BUNDLE_STRING_DEF_URL = "fr.lordenix.spherecompagnon.ui.STR_DEF_URL";
    public final static String BUNDLE_STRING_DEF_TITLE = "fr.lordenix.spherecompagnon.ui.STR_DEF_TITLE";

    private final static String TAG = "ExpAddDialogFragment";

    /**
     * Prefill values only: what the user types into the fields never updates them, so
     * onSaveInstanceState writes back the initial values.
     */
    private String mUrl;
    private String mTitle;


    @Override
    @NonNull
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = View.inflate(getContext(), R.layout.dialog_exp_add, null);
        Bundle args = getArguments();

        // Arguments win over saved state: if both exist, the arguments are read again after a
        // recreation.
        if (args != null)
            savedInstanceState = args;

        if (savedInstanceState != null) {
            mUrl = savedInstanceState.getString(BUNDLE_STRING_DEF_URL);
            mTitle = savedInstanceState.getString(BUNDLE_STRING_DEF_TITLE);
        }

        Log.d(TAG, "onCreateDialog: OLD URL = [" + mUrl + ']');

        final EditText url = v.findViewById(R.id.dial_addexp_url);
        final EditText title = v.findViewById(R.id.dial_addexp_title);
        final View validateButton = v.findViewById(R.id.validate_button);
        url.setText(mUrl);
        title.setText(mTitle);

        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validate(
                        url.getText().toString(),
                        title.getText().toString());
            }
        });
        // Only IME_ACTION_DONE validates; returning false leaves the keyboard's own handling of
        // the action to run as well.
        url.setOnEditorActionListener((textView, actionId, event) -> {

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                validate(
                        url.getText().toString(),
                        title.getText().toString());
            }

            return false;
        });
        builder.setView(v);
        final Dialog dialog = builder.create();
        // Places the dialog window at the bottom of the screen rather than centred.
        dialog.getWindow().setGravity(Gravity.BOTTOM);

        builder.setTitle(R.string.title_add_experience);

        builder.setPositiveButton(R.string.misc_create, (clickedDialog, which) ->
                validate(
                        url.getText().toString(),
                        title.getText().toString()));

        builder.setNegativeButton(R.string.general_cancel, (clickedDialog, which) ->
                clickedDialog.cancel());
        return dialog;
    }


    /**
     * The dialog is dismissed before the work starts; a false result from add means nothing is
     * pending, so the indicator is hidden here, while on true it is left shown.
     */
    private void validate (String argUrl, String argTitle) {
        dismiss();
        MainActivity.currentInstance().showUpdate();
        if (!CompagnonRuntime.getInstance().getSynchronizer().add(argUrl, argTitle, false))
            MainActivity.currentInstance().hideUpdate();
    }


    /**
     * Stores the prefill values under the same keys onCreateDialog reads, so a recreated dialog
     * without arguments shows them again.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle out) {
        super.onSaveInstanceState(out);
        out.putString(BUNDLE_STRING_DEF_URL, mUrl);
        out.putString(BUNDLE_STRING_DEF_TITLE, mTitle);
    }
}
