/*
 * A display-only image control that shows an SImageValue or, when the value is empty, the image
 * URL from its Image config. setValue looks the config up by control id and picks a scale type
 * from its keep-original-ratio flag. It then asks Universal Image Loader to decode the path at the
 * config frame size. The loader callback sets the bitmap and tells the SImageViewListener, while a
 * failure or a blank path leaves the view transparent. clear marks the value empty, so setValue
 * falls back to the config image.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Image;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.interfaces.SImageViewListener;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SImageValue;

import org.apache.commons.lang3.StringUtils;

public class SImageView extends ImageView implements SCanBeCleared, SView<SImageValue> {
    private static final String TAG = SImageView.class.getSimpleName();
    protected String controlId;
    private NorranexFrame frame;
    private SImageValue defaultValue;
    private SImageViewListener listener;

    private SImageValue value;

    public SImageView(Context context) {
        super(context);
    }

    @Override
    public SImageValue getValue() {
        return value;
    }

    @Override
    public void setValue(SImageValue value) {
        // The value must be non-null; a clone keyed by this control id is stored.
        this.value = value.clone(getControlId());
        // The cast requires the control registered under controlId to be an Image, so the control
        // id must be set first, as createView does.
        Image config = (Image) NorranexApplication.getConfig().getControlById(controlId);

        if (config.isKeepOriginalRatio()) {
            setScaleType(ScaleType.FIT_CENTER);
        } else {
            setScaleType(ScaleType.FIT_XY);
        }

        String path;
        // An empty value shows the configured default image URL instead.
        if (!this.value.isEmpty()) {
            path = this.value.getPath();
        } else {
            path = config.getImageUrl();
        }

        if (StringUtils.isNotBlank(path)) {
            // A NonViewAware target sized to the config frame (floats truncated to int) makes the
            // loader decode to that size and return the bitmap through the callback instead of
            // writing into this view.
            ImageAware imageAware = new NonViewAware(new ImageSize((int) config.getFrame().getWidth(),
                    (int) config.getFrame().getHeight()), ViewScaleType.CROP);
            ImageLoader.getInstance().displayImage(path, imageAware, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {}

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    if (failReason != null && failReason.getCause() != null) {
                        Log.e(TAG, failReason.getCause().getMessage(), failReason.getCause());
                    } else {
                        Log.e(TAG, "load image failed: " + s);
                    }
                    // On failure the previous image is replaced by a transparent one.
                    setImageResource(android.R.color.transparent);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    // The listener is told only after a successful load.
                    setImageBitmap(bitmap);
                    if (listener != null) {
                        listener.onImageLoaded();
                    }
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    // A cancelled load is only logged and leaves whatever image was shown.
                    Log.e(TAG, "Loading of image " + s + " cancelled " + getControlId());
                }
            });
        } else {
            // A blank path, whether from the value or the config, clears the view.
            setImageResource(android.R.color.transparent);
        }
    }

    public SImageValue getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(SImageValue defaultValue) {
        this.defaultValue = defaultValue;
    }

    public NorranexFrame getFrame() {
        return frame;
    }

    public void setFrame(NorranexFrame frame) {
        this.frame = frame;
    }

    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    /**
     * The frame field is filled here, but setValue sizes images from the config frame it looks up.
     */
    public static SImageView createView(Context context, Image config) {
        SImageView view = new SImageView(context);
        view.setControlId(config.getControlId());
        view.setFrame(config.getFrame());

        return view;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void clear() {
        SImageValue value = getValue();
        // Nothing is shown yet, so there is nothing to clear.
        if (value == null) {
            return;
        }
        // Marks the stored value empty in place; setValue then re-clones it and loads the config's
        // default image.
        value.setEmpty(true);
        setValue(value);
    }

    @Override
    public void setSViewListener(SViewListener SViewListener) {

    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    public SImageViewListener getImageViewListener() {
        return listener;
    }

    public void setImageViewListener(SImageViewListener listener) {
        this.listener = listener;
    }
}
