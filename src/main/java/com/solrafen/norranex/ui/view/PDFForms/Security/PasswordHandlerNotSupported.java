/*
 * Shows a dialog saying the protected document is not supported, and its single button reports
 * cancellation to the callback.
 */
package com.solrafen.norranex.ui.view.PDFForms.Security;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.solrafen.norranex.utils.Utils;

class PasswordHandlerNotSupported implements PasswordHandler {
    @Override
    public void execute(Context context, final Callback callback) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setMessage("This PDF document is protected from changes and not supported");
        alertDialogBuilder.setPositiveButton(Utils.getLocalString("okButton", "OK"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The callback may be null, and the dialog is still dismissed in that
                        // case.
                        if (callback != null){
                            callback.cancelled();
                        }
                        dialog.dismiss();
                    }
                });
        // The method returns right after showing the dialog, and cancellation arrives later, only
        // when the button is pressed.
        alertDialogBuilder.show();
    }
}
