/*
 * Uploads local files referenced by a form's values, including video thumbnails, document previews
 * and files in table rows, and rewrites each value to the path the upload returns. An exception
 * stops the walk and is logged. The task then finishes unsuccessfully with a failed action result,
 * and values rewritten before the error keep their new paths.
 */
package com.solrafen.norranex.submit.tasks;

import android.util.Log;

import com.solrafen.norranex.config.ContentType;
import com.solrafen.norranex.interfaces.UploadProgressListener;
import com.solrafen.norranex.submit.actionResult.ActionResult;
import com.solrafen.norranex.values.SAudioValue;
import com.solrafen.norranex.values.SDocumentValue;
import com.solrafen.norranex.values.SFileValue;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SImageValue;
import com.solrafen.norranex.values.STableInputValue;
import com.solrafen.norranex.values.SValue;
import com.solrafen.norranex.values.SVideoValue;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

class PrepareUploadFilesTask extends FormPrepareTask {

    public PrepareUploadFilesTask(SFormValue formValue, UploadProgressListener listener) {
        super(formValue, listener);
    }

    @Override
    public void run() {
        try {
            uploadFiles(getFormValue().getValues());
            setSuccessfullyFinished(true);
        } catch (Exception e) {
            ActionResult result = new ActionResult();
            Log.e(TAG, e.getMessage(), e);
            result.setSuccess(false);
            setSuccessfullyFinished(false);
            setActionResult(result);
        }
    }


    private void uploadFiles(Collection<SValue> sValues) throws IOException {
        for (SValue sValue : sValues) {
            // Empty file values are skipped; the check uses the value's own isEmpty and not the
            // path string.
            if (sValue instanceof SFileValue && !sValue.isEmpty()) {
                SFileValue fileValue = (SFileValue) sValue;
                String path = fileValue.getPath();

                ContentType contentType = getContentTypeForValue(fileValue);
                // Remote http paths come back unchanged, so running the task again does not upload
                // them a second time.
                String realPath = uploadIfNeeded(path, fileValue.getControlId(), contentType);
                fileValue.setPath(realPath);
            }

            // Thumbnails are checked apart from the file value itself, so a thumbnail is still
            // uploaded, as an image, when the video value is empty.
            if (sValue instanceof SVideoValue) {
                SVideoValue videoValue = (SVideoValue) sValue;
                if (StringUtils.isNotEmpty(videoValue.getThumbnail())) {
                    String thumbnailUrl = uploadIfNeeded(videoValue.getThumbnail(), videoValue.getControlId(), ContentType.IMAGE);
                    videoValue.setThumbnail(thumbnailUrl);
                }
            }

            if (sValue instanceof SDocumentValue) {
                SDocumentValue documentValue = (SDocumentValue) sValue;
                if (StringUtils.isNotEmpty(documentValue.getPreviewPath())) {
                    String previewUrl = uploadIfNeeded(documentValue.getPreviewPath(), documentValue.getControlId(), ContentType.IMAGE);
                    documentValue.setPreviewPath(previewUrl);
                }
            }

            // Rows are walked by recursion, so a table input nested inside a row is handled the
            // same way.
            if (sValue instanceof STableInputValue) {
                for (SFormValue formValue : ((STableInputValue) sValue).getRows()) {
                    uploadFiles(formValue.getValues());
                }
            }
        }
    }

    private ContentType getContentTypeForValue(SFileValue value) {
        // The checks run in order and the first match wins: a document value gets PDF_REPORT, and
        // a file value matching none of them gets UNKNOWN.
        return value instanceof SImageValue ? ContentType.IMAGE :
                value instanceof SAudioValue ? ContentType.AUDIO :
                        value instanceof SVideoValue ? ContentType.VIDEO :
                                value instanceof SDocumentValue ? ContentType.PDF_REPORT : ContentType.UNKNOWN;
    }

}
