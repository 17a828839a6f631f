/*
 * Encodes a code image from an intent into a new PNG in the app's codes storage and fills the
 * given SCodeValue from the result. The outcome is always reported through handler.onSuccess: the
 * filled value on success, or null when no file can be made or the task returns no result.
 */
package com.solrafen.norranex.asynctask;

import android.content.Context;
import android.content.Intent;

import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.scanner.DecodeResult;
import com.solrafen.norranex.scanner.EncodeCodeAsyncTask;
import com.solrafen.norranex.scanner.ResultHandler;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.values.SCodeValue;

import java.io.File;

public class EncodeCodeHelper {

    private static final String TAG = EncodeCodeHelper.class.getSimpleName();

    EncodeCodeHelper(){};

    public static void encodeFrom(final Context context, final SCodeValue value, final Intent data, final AsyncHandler<SCodeValue> handler) {
        encodeFrom(context, value, data, null, handler);
    }

    public static void encodeFrom(final Context context, final SCodeValue value, final Intent data, NorranexFrame frame, final AsyncHandler<SCodeValue> handler) {
        // The file name is the current time in milliseconds, so two calls in the same millisecond
        // ask for the same name.
        final File file = InternalStorageProvider.getInstance().getAppStorage().codes()
                .newFile(Long.toString(System.currentTimeMillis()) + ".png");

        if (file == null) {
            // A null file is reported as success with a null value, and no task is started.
            handler.onSuccess(null);
        } else {
            final String filePath = file.getPath();
            ResultHandler resultHandler = new ResultHandler() {
                @Override
                public void onCompleted(DecodeResult result) {
                    // The caller's value object is changed in place, then passed back as the
                    // result.
                    if (result != null) {
                        value.setEmpty(false);
                        value.setTextValue(result.getCodeData());
                        value.setPath(filePath);
                        value.setQrCode(result.isQrCode());
                        handler.onSuccess(value);
                    } else {
                        handler.onSuccess(null);
                    }
                }
            };

            if (frame == null) {
                new EncodeCodeAsyncTask(context, filePath, resultHandler).execute(data);
            } else {
                // Frame sizes are truncated to int, for example 120.7 becomes 120, and are passed
                // to the task as the target size.
                int width = (int) frame.getWidth();
                int height = (int) frame.getHeight();
                new EncodeCodeAsyncTask(context, filePath, width, height, resultHandler).execute(data);
            }
        }
    }
}
