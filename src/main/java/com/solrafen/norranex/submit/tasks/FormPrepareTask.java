/*
 * Base for submit tasks that adjust form values before sending. It shares one upload helper, which
 * sends a local file through the requestor and returns the path to store in its place.
 */
package com.solrafen.norranex.submit.tasks;

import android.net.Uri;

import com.solrafen.norranex.config.ContentType;
import com.solrafen.norranex.interfaces.UploadProgressListener;
import com.solrafen.norranex.values.SFormValue;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * Tasks that prepare form values,
 * e.g. upload files.
 */

public abstract class FormPrepareTask extends SubmitTask {
    public static final String TAG = FormPrepareTask.class.getSimpleName();

    private final UploadProgressListener listener;

    public FormPrepareTask(SFormValue formValue, UploadProgressListener listener) {
        super(formValue);
        this.listener = listener;
    }

    protected String uploadIfNeeded(String wrapperPath, String controlId, ContentType contentType) throws IOException {
        String realPath = wrapperPath;

        // Empty paths and paths starting with "http" (which covers https) are returned unchanged,
        // so an address that was already uploaded is kept as is; a "file:" URI is reduced to its
        // plain path before upload.
        if (StringUtils.isNotEmpty(wrapperPath) && !wrapperPath.startsWith("http")) {
            String path = wrapperPath.startsWith("file:") ? Uri.parse(wrapperPath).getPath() : wrapperPath;
            realPath = getRequestor().uploadFile(path, controlId, contentType, listener);
        }
        return realPath;
    }
}
