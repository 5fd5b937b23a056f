package com.zalterio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * A dialog with one text field of the given input type (an InputType class, such as
 * TYPE_CLASS_TEXT). OK gives the entered text to onResult, Cancel or back gives onCancel.
 */
public class InputDialog {

    public static void show(Activity activity, int inputType, String title, final ZalteRioEditActivity.ResultListener listener) {
        final EditText input = new EditText(activity);
        input.setInputType(inputType);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        listener.onResult(input.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        listener.onCancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        listener.onCancel();
                    }
                })
                .show();
    }
}
