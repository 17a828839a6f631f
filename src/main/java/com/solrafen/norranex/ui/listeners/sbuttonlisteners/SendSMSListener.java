/*
 * Opens a messaging app through a chooser, with the recipient set and an optional message body. On
 * devices without a phone radio it shows an error dialog instead. When no app can handle the
 * intent, it logs the problem and shows a toast.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.solrafen.norranex.utils.Utils;

public class SendSMSListener implements Executor {

    private static final String TAG = SendSMSListener.class.getSimpleName();
    private String phoneNumber = "";
    private String messageText = "";
    private Context context;

    public SendSMSListener(Context context, String phoneNumber, String messageText) {
        this.context = context;
        this.phoneNumber = phoneNumber;
        this.messageText = messageText;
    }

    @Override
    public void execute() {
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // PHONE_TYPE_NONE means the device has no telephony radio. The OK button does nothing more
        // than let the alert close.
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            AlertDialog alert = new AlertDialog.Builder(context).create();
            alert.setTitle(Utils.getLocalString("alertErrorTitle", "Error"));
            alert.setMessage(Utils.getLocalString("unsupportedFeatureMessage", "Your device does not support this feature"));

            alert.setButton(AlertDialog.BUTTON_POSITIVE, Utils.getLocalString("okButton", "OK"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });
            alert.show();
        } else {
            Intent smsIntent = new Intent(Intent.ACTION_VIEW);
            // For example, the number 5551234 gives the URI "sms:5551234".
            smsIntent.setData(Uri.parse("sms:" + phoneNumber));
            // messageText must not be null; an empty text adds no body extra.
            if (!messageText.equals("")) {
                smsIntent.putExtra("sms_body", messageText);
            }
            // The raw intent is checked before wrapping, because a chooser intent itself would
            // always resolve.
            if (smsIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(Intent.createChooser(smsIntent, "Send sms..."));
            } else {
                Log.e(TAG, "No applications to send a message found on device");
                Toast.makeText(context, "No applications to send a message found on device", Toast.LENGTH_LONG).show();
            }
        }
    }
}
