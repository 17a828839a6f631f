/*
 * A button view that waits for an activity result addressed to its control. On RESULT_OK it takes
 * either a newly taken photo or an image picked from the library and opens an email chooser. The
 * email goes to the configured address with the configured subject and the image attached.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.solrafen.norranex.config.controls.EmailPhotoButton;
import com.solrafen.norranex.values.SImageValue;

import java.io.File;

public class EmailPhotoView extends SCustomButtonView<SImageValue, EmailPhotoButton> implements WaitActivityResult {

    public EmailPhotoView(Context context, EmailPhotoButton photoButton) {
        super(context, photoButton);
    }

    /**
     * Any result carrying this control's id counts as processed, even if cancelled, while results
     * for other controls return false. Only RESULT_OK sends anything.
     */
    @Override
    public boolean onActivityResult(SBundle result) {
        boolean processed = false;
        if (getControlId().equals(result.getControlId())) {
            processed = true;
            switch (result.getResultCode()) {
                case Activity.RESULT_OK:
                    sendPhoto(result);
                    break;
            }
        }
        return processed;
    }

    private void sendPhoto(SBundle result) {
        try {
            Bundle b = result.getBundle();
            // The photo branch rebuilds a file URI from the path in the "output" extra. The
            // library branch uses the returned intent's URI. Any other type leaves selectedImage
            // null, and nothing is sent.
            String activityResultType = b.getString("activityResultType");
            Uri selectedImage = null;
            if ("takePhotoOption".equals(activityResultType)) {
                String outPhotoURI = b.getString("output");
                File file = new File(Uri.parse(outPhotoURI).getPath());
                selectedImage = Uri.fromFile(file);
            } else if ("chooseLibraryOption".equals(activityResultType)) {
                selectedImage = result.getData().getData();
            }
            if (selectedImage != null) {
                final EmailPhotoButton emailButton = (EmailPhotoButton) getControl();
                Intent email = new Intent(Intent.ACTION_SEND);
                email.putExtra(Intent.EXTRA_SUBJECT, emailButton.getSubject());
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{emailButton.getEmailAddress()});
                // TODO: put some text to configuration ???
                email.putExtra(Intent.EXTRA_TEXT, "Photo from Android device");
                email.putExtra(Intent.EXTRA_STREAM, selectedImage);
                // The MIME type is always image/jpeg, whatever the image's actual format.
                email.setType("image/jpeg");
                // The context is cast to an Activity. Failures here, as anywhere in this method,
                // are only logged.
                Activity activity = (Activity) getContext();
                activity.startActivity(Intent.createChooser(email, "Send mail..."));
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
