/*
 * Shows a dialog that renames an experience: the URL is shown read-only and the title can be
 * edited, and the arguments must supply both. A positive-button click or any editor action on the
 * title field calls validate. validate dismisses the dialog and shows the update indicator. It
 * renames the reference through the synchronizer, reports the changed item's position in the ref
 * content provider to the main activity, and hides the indicator.
 */
package fr.lordenix.spherecompagnon.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import fr.lordenix.spherecompagnon.MainActivity;
import fr.lordenix.spherecompagnon.R;
import fr.lordenix.spherecompagnon.core.CompagnonRuntime;
import fr.lordenix.spherecompagnon.core.net.Synchronizer;

public class ExpRenameDialogFragment extends DialogFragment {

    /**
     * Same key strings as ExpAddDialogFragment, so a bundle built for either dialog is read by
     * both.
     */
    public static final String BUNDLE_STRING_DEF_URL = "fr.lordenix.spherecompagnon.ui.STR_DEF_URL";
    public static final String BUNDLE_STRING_DEF_TITLE = "fr.lordenix.spherecompagnon.ui.STR_DEF_TITLE";

    @Override
    @NonNull
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder  = new AlertDialog.Builder(getActivity());
        View           contentView   = View.inflate(getContext(), R.layout.dialog_exp_rename, null);
        String         url;
        String         title;
        TextView       url_tv;
        EditText       title_et;
        Bundle         args = getArguments();

        // Missing arguments throw during dialog creation; the same happens if the arguments bundle
        // is the very object passed as savedInstanceState.
        if(args == null || args == savedInstanceState)
            throw new IllegalArgumentException(
                    "NO URL AND/OR NO TITLE HAS BEEN PROVIDED FOR RENAME DIALOG!");
        url = args.getString(BUNDLE_STRING_DEF_URL);
        title = args.getString(BUNDLE_STRING_DEF_TITLE);
        url_tv = contentView.findViewById(R.id.dial_renameexp_url);
        title_et = contentView.findViewById(R.id.dial_renameexp_title);
        url_tv.setText(url);
        title_et.setText(title);
        // Any editor action id validates, unlike the add dialog, which only reacts to DONE;
        // returning false keeps the IME's default handling.
        title_et.setOnEditorActionListener((textView, actionId, event) -> {
            validate(url, title_et.getText().toString());
            return false;
        });
        builder .setView(contentView)
                .setTitle(R.string.title_rename_exp)
                .setPositiveButton(R.string.action_rename, (dialog, which) ->
                        validate(url, title_et.getText().toString()))
                .setNegativeButton(R.string.general_cancel, (dialog, which) ->
                        dialog.cancel());
        return builder.create();
    }

    /**
     * The rename runs inline, so the indicator is hidden right after being shown.
     */
    private void validate (String argUrl, String argTitle) {
        Synchronizer sync;

        dismiss();
        MainActivity.currentInstance().showUpdate();
        sync = CompagnonRuntime.getInstance().getSynchronizer();
        sync.renameRef(argUrl, argTitle);
        // The reference is looked up by URL after the rename, and its index in the content
        // provider is the list position to refresh.
        MainActivity.currentInstance()
                .itemChanged(
                        CompagnonRuntime.getInstance()
                        .getRefContentProvider().indexOf(sync.get(argUrl)));
        MainActivity.currentInstance().hideUpdate();
    }


}
