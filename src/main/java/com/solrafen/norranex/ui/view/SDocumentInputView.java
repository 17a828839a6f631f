/*
 * Form input that lets the user attach a document and shows it as an icon or a preview image. A
 * click is forwarded to sButtonClickListener. When an activity result arrives for this control id,
 * ResolveFileContentTask turns the returned URI into a local path, and the chosen Implementation
 * (PDF or any file) checks it. setFile then builds a value with an optional thumbnail, and
 * setValue updates the icon and notifies listeners. Use createView so that input is set before
 * init picks the Implementation; IMPL stays null until init runs.
 */
package com.solrafen.norranex.ui.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.DocumentUploadInput;
import com.solrafen.norranex.database.orm.SaveFormValueHelper;
import com.solrafen.norranex.database.orm.SaveFormValueRecord;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.ui.view.styled.ImageIconInputView;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.ResolveFileContentTask;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SDocumentValue;
import com.solrafen.norranex.values.SPdfFormValue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.SQLException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class SDocumentInputView extends ImageIconInputView<SDocumentValue> implements SCanBeChanged, SView<SDocumentValue>, WaitActivityResult {

    private static final String TAG = SDocumentInputView.class.getSimpleName();

    /**
     * Strategy for one document kind. It is an inner (non-static) class so its methods can call
     * the enclosing view's setFile, getContext and getControlId. The control field is stored, but
     * PdfImplementation reads the enclosing view's input instead.
     */
    public abstract class Implementation {
        private final DocumentUploadInput control;

        public Implementation(DocumentUploadInput control) {
            this.control = control;
        }

        public abstract String getFileMask();

        public abstract String getMimeType();

        public abstract String getThumbnailPath(File file);

        public abstract SDocumentValue createEmptyValue();

        public abstract int getIconRes();

        /**
         * Default handling for a picked file: setFile checks the size and builds the value, then
         * the user input listener is notified even when setFile rejected the file.
         */
        public void setResultFile(File file) {
            setFile(file);
            notifyUserInputListener();
        }

        public void clear() {
        }

    }

    private DocumentUploadInput input;

    /**
     * Sets frame, control id and required flag, and assigns input before init, because init reads
     * input's document type to choose IMPL.
     */
    public static SDocumentInputView createView(Context context, DocumentUploadInput input) {
        SDocumentInputView result = new SDocumentInputView(context);
        result.setFrame(input.getFrame());
        result.setControlId(input.getControlId());
        result.setRequired(input.isRequired());
        result.input = input;
        result.init();
        return result;
    }

    private SDocumentValue value;
    private Implementation IMPL;

    public SDocumentInputView(Context context) {
        super(context);
    }

    /**
     * Receives results meant for any control, but only a matching control id with RESULT_OK is
     * processed. The file is resolved asynchronously, and onPostExecute hands the path to IMPL.
     * Always returns false, whether or not the result was taken.
     */
    @Override
    public boolean onActivityResult(SBundle bundle) {

        if (bundle.getControlId().equals(getControlId()) && bundle.getResultCode() == Activity.RESULT_OK) {

            new ResolveFileContentTask(getContext()) {
                @Override
                protected void onPostExecute(String filename) {
                    File file = new File(filename);
                    IMPL.setResultFile(file);
                }
            }.execute(bundle.getData().getData());
        }

        return false;
    }

    private void init() {
        // The PDF document type gets PdfImplementation; every other type falls back to
        // AnyDocumentImplementation.
        IMPL = input.getDocumentType() == DocumentUploadInput.DocumentType.PDF ? new PdfImplementation(input) : new AnyDocumentImplementation(input);
        setIconResourceId(getEmptyDrawableRes());
        setOnClickListener(this);
    }

    public int getEmptyDrawableRes() {
        return R.drawable.ic_input_attachment;
    }

    @Override
    public SDocumentValue getValue() {
        return value;
    }

    /**
     * Stores a copy of v bound to this control id, then chooses what to show. A non-blank preview
     * path shows that image; otherwise a filled value shows the implementation's type icon and an
     * empty one shows the attachment icon. The base class and the listener (only if it wants to
     * receive) are told after the icon is refreshed.
     */
    @Override
    public void setValue(SDocumentValue v) {
        value = v.clone(getControlId());
        String previewPath = value.getPreviewPath();
        if (StringUtils.isNotBlank(previewPath)) {
            showImage(previewPath);
        } else {
            if (!value.isEmpty()) {
                hideImage();
                setIconResourceId(IMPL.getIconRes());
            } else {
                hideImage();
                setIconResourceId(getEmptyDrawableRes());
            }
        }
        refreshIcon();

        super.setValue(value);
        if (getSViewListener().wantReceive()) {
            getSViewListener().onValueChanged(this);
        }
    }

    @Override
    protected void onClickInternal(View v) {
        if (sButtonClickListener != null) {
            sButtonClickListener.onSButtonClick(this);
        }
    }

    @Override
    protected ImageView.ScaleType scaleType() {
        return ImageView.ScaleType.CENTER_INSIDE;
    }

    /**
     * The implementation drops its side data first (for PDF, the saved form record), then a fresh
     * empty value resets the icon through setValue.
     */
    public void clear() {
        IMPL.clear();
        setValue(IMPL.createEmptyValue());
    }

    /**
     * Upper bound is 130 * 1024 * 1024 = 136,314,880 bytes; a file of exactly this size is still
     * accepted.
     */
    private static final long MAX_FILE_SIZE_BYTES = 130 * 1024 * 1024;

    /**
     * Builds a new non-empty value from the file. For example, a PDF on API 21+ gets its path and
     * a page-one JPEG preview, while on older APIs or for other types the preview stays unset. A
     * toast reports either success or the size limit.
     */
    private void setFile(File file) {
        String message;

        if(checkMaxFileSize(file)) {
            SDocumentValue value = IMPL.createEmptyValue();
            value.setControlId(getControlId());
            value.setPath(file.getAbsolutePath());

            String thumbnailPath = IMPL.getThumbnailPath(file);
            if(thumbnailPath!=null)
                value.setPreviewPath(thumbnailPath);

            value.setEmpty(false);
            setValue(value);

            message = Utils.getLocalString("successDocumentUpload", "Your file was successfully uploaded");
        } else {
            message = "The file is too large. Maximum 130 MB available";
        }

        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    private boolean checkMaxFileSize(File file) {
        return file.length() <= MAX_FILE_SIZE_BYTES;
    }

    public Implementation getImpl() {
        return IMPL;
    }

    /**
     * Accepts any file type and never makes a thumbnail, so filled values show the generic
     * document icon.
     */
    public class AnyDocumentImplementation extends Implementation {

        public AnyDocumentImplementation(DocumentUploadInput control) {
            super(control);
        }

        @Override
        public String getFileMask() {
            return "*.*";
        }

        @Override
        public String getMimeType() {
            return "*/*";
        }

        @Override
        public String getThumbnailPath(File file) {
            return null;
        }

        @Override
        public SDocumentValue createEmptyValue() {
            return SDocumentValue.createEmpty();
        }

        @Override
        public int getIconRes() {
            return R.drawable.ic_document_file;
        }
    }

    public class PdfImplementation extends Implementation {

        public PdfImplementation(DocumentUploadInput control) {
            super(control);
        }

        @Override
        public String getFileMask() {
            return "*.pdf";
        }

        @Override
        public String getMimeType() {
            return "application/pdf";
        }

        /**
         * A file whose detected MIME type is not application/pdf is rejected with a long toast,
         * and the value stays unchanged. Otherwise the PDF editor's saved form record is removed
         * before the new file is stored, so old form data is not carried over to a different
         * document.
         */
        @Override
        public void setResultFile(File file) {

            String mime = FileUtils.getMimeType(getContext(), file);
            boolean isPdf = input.getDocumentType() == DocumentUploadInput.DocumentType.PDF;

            if (isPdf && !getMimeType().equals(mime)) {
                Toast.makeText(getContext(), Utils.getLocalString("errorDocumentFormat", "Wrong document format"), Toast.LENGTH_LONG).show();

            } else {
                resetSavedPdfFormValue(getPdfEditorControlId());
                super.setResultFile(file);
            }
        }

        @Override
        public void clear() {
            resetSavedPdfFormValue(getPdfEditorControlId());
        }

        @Override
        public SDocumentValue createEmptyValue() {
            return SPdfFormValue.createEmpty();
        }

        @Override
        public int getIconRes() {
            return R.drawable.ic_document_pdf;
        }

        /**
         * Ids are derived from this control id by suffix: control "doc1" gives
         * "doc1pdfFormEditor-container" and "doc1pdfFormEditor".
         */
        public String getPdfEditorWrapperId() {
            return getControlId() + "pdfFormEditor-container";
        }

        public String getPdfEditorControlId() {
            return getControlId() + "pdfFormEditor";
        }

        /**
         * Acts only when the config knows a control with this id. It then deletes the saved record
         * selected by that id with an empty second key. SQL errors are ignored, and the helper is
         * closed in every case.
         */
        private void resetSavedPdfFormValue(String pdfEditorControlId) {
            Control control = NorranexApplication.getConfig().getControlById(pdfEditorControlId);

            if (control != null) {
                SaveFormValueHelper helper = SaveFormValueHelper.getHelper(getContext());
                try {
                    SaveFormValueRecord record = helper.selectOne(pdfEditorControlId, "");
                    if (record != null) {
                        helper.delete(record);
                    }
                } catch (SQLException ignored) {
                } finally {
                    helper.close();
                }
            }
        }

        /**
         * PdfRenderer exists only from API 21, so older devices get null and no preview.
         */
        @Override
        public String getThumbnailPath(File file) {
            String result = null;

            if (Build.VERSION.SDK_INT >= 21) {
                result = getThumbnailPdfPath(file);
            }

            return result;
        }

        /**
         * Renders page one and writes it as a JPEG named from the file's base name plus the
         * current millis, e.g. report.pdf at millis 123 gives report123.jpg. The path is returned
         * only if the file exists afterwards. The bitmap is recycled in every case, since only the
         * saved file is kept.
         */
        private String getThumbnailPdfPath(File file) {
            String result = null;
            Bitmap bitmap = rendererPage(0, file);

            if (bitmap != null) {
                try {
                    String thumbnailFileName = FilenameUtils.getBaseName(file.getPath()) + Long.toString(System.currentTimeMillis());
                    File thumbnailImageFile = InternalStorageProvider.getInstance()
                            .getAppStorage().thumbnails().newFile(thumbnailFileName + ".jpg");

                    Utils.saveBitmapToFile(thumbnailImageFile, bitmap);

                    if (thumbnailImageFile != null && thumbnailImageFile.exists()) {
                        result = thumbnailImageFile.getAbsolutePath();
                    }

                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                } finally {
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }

            return result;
        }

        /**
         * Returns a bitmap of the page, or null when the index is past the page count or any step
         * throws. If openPage fails with IllegalStateException, the page held in the renderer's
         * private mCurrentPage field is used instead. Cleanup closes the page and the descriptor,
         * then releases the renderer through its private doClose method; errors during cleanup are
         * only logged.
         */
        @TargetApi(21)
        private Bitmap rendererPage(int pageIndex, File file) {
            Bitmap result = null;

            PdfRenderer renderer = null;
            PdfRenderer.Page currentPage = null;
            ParcelFileDescriptor descriptor = null;

            try {
                descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                renderer = new PdfRenderer(descriptor);

                if (renderer.getPageCount() > pageIndex) {

                    try {
                        currentPage = renderer.openPage(pageIndex);
                    } catch (IllegalStateException e) {
                        Log.e(TAG, e.getMessage(), e);
                        // a page is still open: take it from the renderer's private field
                        final Field field = PdfRenderer.class.getDeclaredField("mCurrentPage");
                        field.setAccessible(true);
                        currentPage = (PdfRenderer.Page) field.get(renderer);
                    }

                    // Bitmap dimensions equal the page's width and height, so a 612 x 792 page
                    // yields a 612 x 792 ARGB_8888 bitmap.
                    result = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_8888);
                    currentPage.render(result, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                }

            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                try {
                    if (currentPage != null) {
                        currentPage.close();
                    }

                    if (descriptor != null) {
                        descriptor.close();
                    }

                    if (renderer != null) {
                        // release the native renderer through its private close method
                        Method method = PdfRenderer.class.getDeclaredMethod("doClose");
                        method.setAccessible(true);
                        method.invoke(renderer);
                    }

                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }

            return result;
        }

    }
}
