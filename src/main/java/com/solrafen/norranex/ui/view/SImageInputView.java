/*
 * An image input control that holds either a photo (type 1) or a drawing (type 2) as an
 * SImageValue and shows it through the ImageIconInputView base. Taps go to the button click
 * listener, and the picked image comes back through onActivityResult. That method builds a new
 * value from the returned bundle and hands it to setValue, which stores a copy keyed by control
 * id, updates the shown image or icon and tells listeners. For drawings, the brush size and colour
 * from the last drawing result are kept in fields, carried through saveState and restoreState, and
 * reset by clear.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.DrawingInput;
import com.solrafen.norranex.config.controls.FormInput;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.ui.view.styled.ImageIconInputView;
import com.solrafen.norranex.values.SImageValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.lang3.StringUtils;

public class SImageInputView extends ImageIconInputView<SImageValue>
        implements View.OnClickListener, CanSaveState, SCanBeChanged, SCanBeCleared, SView<SImageValue>, WaitActivityResult {
    public static final String TAG = SImageInputView.class.getSimpleName();

    /**
     * Starts as an empty value, so isEmpty and getValue work before any setValue call.
     */
    private SImageValue value = SImageValue.createEmpty();

    // input type: 1 - photo, 2 - drawing
    private int type;
    /**
     * Opaque black as an Android ARGB colour int; clear and the field defaults use the same colour
     * and size.
     */
    private int brushColor = 0xFF000000;
    private float brushSize = 10.0f;

    public SImageInputView(Context context, int type) {
        super(context);
        init(type);
    }

    private void init(int type) {
        this.type = type;
        setDefaultIcon();
    }

    public int getType() {
        return type;
    }

    private void setDefaultIcon() {
        // A type other than 1 or 2 sets no icon here.
        switch (type) {
            case 1: {
                setIconResourceId(R.drawable.ic_input_photo);
                break;
            }
            case 2: {
                setIconResourceId(R.drawable.ic_input_drawing);
                break;
            }
        }
    }

    /**
     * DrawingInput configs give a drawing input and every other control a photo input; the
     * required flag is read only from FormInput configs.
     */
    public static SImageInputView createView(Context context, Control config) {
        int type = 1;
        if (config instanceof DrawingInput) {
            type = 2;
        }
        SImageInputView view = new SImageInputView(context, type);
        view.setControlId(config.getControlId());
        view.setFrame(config.getFrame());

        if (config instanceof FormInput) {
            view.setRequired(((FormInput) config).isRequired());
        }
        return view;
    }

    @Override
    public SImageValue getValue() {
        // Callers get a clone tagged with this view's control id, not the stored field itself.
        return value != null ? value.clone(getControlId()) : null;
    }

    @Override
    public void setValue(SImageValue value) {
        // A null argument is treated as an empty value, so the branches below never see null.
        if (value == null) {
            value = SImageValue.createEmpty();
        }
        this.value = value.clone(getControlId());

        if (value.isEmpty()) {
            hideImage();
        } else {
            // A non-empty value with a blank path falls back to the type's default icon instead of
            // loading an image.
            if (StringUtils.isNotBlank(value.getPath())) {
                showImage(value.getPath());
            } else {
                setDefaultIcon();
            }
        }
        super.setValue(this.value);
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

    /**
     * Whether no image is set
     */
    public boolean isEmpty() {
        return value == null || value.isEmpty();
    }

    @Override
    public boolean onActivityResult(SBundle sbundle) {
        // Results for other controls or with a non-OK result code are ignored; the method returns
        // false in every case.
        if (getControlId().equals(sbundle.getControlId()) && sbundle.getResultCode() == Activity.RESULT_OK) {
            String optionType;
            String photoPath;
            SImageValue result = new SImageValue();
            Bundle extras = sbundle.getBundle();
            // The activityResultType extra picks the source; with any other option the result has
            // no path, so setValue shows the default icon.
            optionType = extras.getString("activityResultType");
            if ("takePhotoOption".equals(optionType)) {
                photoPath = extras.getString(MediaStore.EXTRA_OUTPUT);
                result.setPath(photoPath);
            } else if ("drawPhotoOption".equals(optionType)) {
                String imagePath = sbundle.getData().getExtras().getString("image_uri");
                // The drawing screen returns its last stroke width and colour; when either is
                // missing, the current field value is kept.
                brushSize = sbundle.getData().getExtras().getFloat("stroke_width", brushSize);
                brushColor = sbundle.getData().getExtras().getInt("brush_color", brushColor);
                File imageFile = new File(imagePath);
                result.setPath(Uri.fromFile(imageFile).toString());
            } else if ("chooseLibraryOption".equals(optionType)) {
                Uri selectedImage = sbundle.getData().getData();
                // Gallery picks are copied into the app's pictures storage under a
                // millisecond-timestamp name, so the stored path does not depend on the content
                // URI staying readable.
                File imageFile = InternalStorageProvider.getInstance().getAppStorage().pictures()
                        .newFile(Long.toString(System.currentTimeMillis()) + ".jpg");
                ContentResolver resolver = getContext().getContentResolver();
                try {
                    InputStream is = resolver.openInputStream(selectedImage);
                    OutputStream os = new FileOutputStream(imageFile);
                    IoUtils.copyStream(is, os, null);
                    os.close();
                } catch (Exception e) {
                    // Any failure while copying logs and returns before the value changes.
                    Log.e(TAG, e.getMessage(), e);
                    return false;
                }
                photoPath = Uri.fromFile(imageFile).toString();
                result.setPath(photoPath);
            }
            result.setEmpty(false);
            // The value is stored before notifyUserInputListener runs, so user-input listeners
            // read the new image.
            setValue(result);
            notifyUserInputListener();
        }
        return false;
    }

    @Override
    public void clear() {
        // Works on the copy from getValue and stores it back through setValue, so value listeners
        // are notified of the clear.
        SImageValue value = getValue();
        value.setEmpty(true);
        value.setPath(null);
        value.setTextValue(null);
        setValue(value);

        // With the explicit size gone, getSrcWidth and getSrcHeight fall back to the measured
        // size.
        setImageWidth(null);
        setImageHeight(null);

        brushSize = 10.0f;
        brushColor = 0xFF000000;
    }


    @Override
    public void setEnabled(boolean enabled) {
        // Acts only on a real change and mirrors the flag onto the stored value.
        if (isEnabled() != enabled) {
            super.setEnabled(enabled);
            if (value != null) {
                value.setEnabled(enabled);
            }
        }
    }

    @Override
    public void saveState(StateBundle stateBundle) {
        // Only drawing inputs save brush settings, keyed by control id so several drawing inputs
        // on one screen keep separate settings.
        if (type == 2) {
            stateBundle.setDrawInputBrushSize(getControlId(), brushSize);
            stateBundle.setDrawInputColor(getControlId(), brushColor);
        }
    }

    @Override
    public void restoreState(StateBundle stateBundle) {
        if (type == 2) {
            brushSize = stateBundle.getDrawInputBrushSize(getControlId());
            brushColor = stateBundle.getDrawInputColor(getControlId());
        }
    }

    @Override
    protected ImageView.ScaleType scaleType() {
        ImageView.ScaleType scaleType;
        // Both known types stretch to fill the frame; an unknown type uses the base class scale
        // type.
        switch (type) {
            case 2: {
                scaleType = ImageView.ScaleType.FIT_XY;
                break;
            }
            case 1: {
                scaleType = ImageView.ScaleType.FIT_XY;
                break;
            }
            default: {
                scaleType = super.scaleType();
                break;
            }
        }
        return scaleType;
    }

    public int getSrcWidth() {
        // The explicit image size takes priority; otherwise the measured width is used, which
        // Android reports as 0 before the first layout pass.
        Integer width = getImageWidth();
        if (width != null) {
            return width;
        } else {
            return getMeasuredWidth();
        }
    }

    public int getSrcHeight() {
        Integer height = getImageHeight();
        if (height != null) {
            return height;
        } else {
            return getMeasuredHeight();
        }
    }

    public int getBrushColor() {
        return brushColor;
    }

    public float getBrushSize() {
        return brushSize;
    }

}
