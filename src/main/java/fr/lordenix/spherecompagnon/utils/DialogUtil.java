/*
 * Shows messages to the user either as a long toast or as an alert dialog built from the
 * dialog_alert layout. showDialog inflates that layout, sets the title and text, and wires each
 * button to dismiss the dialog before calling the caller's optional listener. It then shows the
 * dialog and returns it. The showAlert overloads build a one-button dialog on MainActivity's
 * current instance, and the int overload first turns string resource IDs into text through
 * ResUtil.
 */
package fr.lordenix.spherecompagnon.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import fr.lordenix.spherecompagnon.MainActivity;
import fr.lordenix.spherecompagnon.R;
import fr.lordenix.spherecompagnon.core.utils.ResUtil;

public class DialogUtil {

    public static void showDiscretMessage(Context ctx, String txt){
        Toast.makeText(ctx, txt, Toast.LENGTH_LONG).show();
    }

    public static AlertDialog showDialog( Context ctx , String title, String txt, String posTxt ,String negTxt, @Nullable View.OnClickListener posList, @Nullable View.OnClickListener negList){
        final AlertDialog dialog = new AlertDialog.Builder(ctx).create();
        LayoutInflater inflater = LayoutInflater.from(ctx);
        // Inflated with no parent because setView on the dialog supplies the container.
        View dialogView = inflater.inflate(R.layout.dialog_alert, null);

        dialog.setView(dialogView);

        AppCompatTextView dialogTitle = dialogView.findViewById(R.id.title_dialog);
        AppCompatTextView dialogText = dialogView.findViewById(R.id.text_dialog);
        AppCompatTextView validateBtn = dialogView.findViewById(R.id.validate_button);
        AppCompatTextView cancelBtn = dialogView.findViewById(R.id.cancel_button);

        //Init listen
        validateBtn.setText(posTxt);
        validateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal is requested before the caller's listener runs, so a listener that
                // opens another dialog does not stack it on this one.
                dialog.dismiss();
                if (posList!=null) posList.onClick(v);
            }
        });
        // A null negative label means a single-button dialog; INVISIBLE hides the cancel button
        // but keeps its layout space.
        if(negTxt!=null){
            cancelBtn.setText(negTxt);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (negList!=null) negList.onClick(v);
                }
            });
        }else {
            cancelBtn.setVisibility(View.INVISIBLE);
        }
        dialogTitle.setText(title);
        dialogText.setText(txt);
        dialog.show();
        // Returned already shown, so callers can keep it and dismiss it later.
        return dialog;
    }
    public static void showAlert(String title, String txt, String posTxt , @Nullable View.OnClickListener posList){
        // Passing a null negative label hides the cancel button.
        showDialog(MainActivity.currentInstance(), title, txt, posTxt, null, posList, null);
    }
    public static void showAlert(int title, int txt, int posTxt ,@Nullable View.OnClickListener posList){
        showAlert(ResUtil.getString(title),ResUtil.getString(txt),ResUtil.getString(posTxt), posList);
    }
}
