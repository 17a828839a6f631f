/*
 * An input view that shows a chosen geographic location as a map image and feeds it to the
 * surrounding form. setValue takes one of three paths: a non-empty value is copied under this
 * view's control id and given a map image URL computed from its coordinates when it has no path; a
 * value flagged as default is replaced by the application's current location; anything else resets
 * to an empty value and hides the image. Clicks are handed to an external button listener, and the
 * chosen location comes back through onActivityResult, which reads coordinates, address, image
 * file and map type from the result extras and passes them through setValue. clear and
 * onClearInput reuse the same setValue path with an empty value.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.LocationInput;
import com.solrafen.norranex.ui.view.styled.ImageIconInputView;
import com.solrafen.norranex.utils.LocationUtils;
import com.solrafen.norranex.values.SLocationValue;

import org.apache.commons.lang3.StringUtils;

public class SLocationInputView extends ImageIconInputView<SLocationValue> implements
        SCanBeChanged, SCanBeCleared, SView<SLocationValue>, WaitActivityResult {
    public static final String TAG = SLocationInputView.class.getSimpleName();

    private boolean hasDefault;

    private SLocationValue location = SLocationValue.createEmpty();

    private int mapType = -1;

    public SLocationInputView(Context context) {
        super(context);
        setDefaultIcon();

    }

    private void setDefaultIcon() {
        setIconResourceId(R.drawable.ic_location_black_72dp);
    }

    @Override
    public SLocationValue getValue() {
        return location != null ? location.clone(getControlId()) : null;
    }

    @Override
    public void setValue(SLocationValue value) {
        if (value != null && !value.isEmpty()) {
            this.location = value.clone(getControlId());
            String path = this.location.getPath();
            // A computed URL is written both to the stored copy and to the caller's value, so the
            // caller's object also gains the path.
            if (StringUtils.isBlank(path)) {
                path = LocationUtils.getMapImageUrl(location.getLatitude(), location.getLongitude(),getControlId());
                this.location.setPath(path);
                value.setPath(path);
            }
            // The computed URL can still be blank, in which case the generic location icon is
            // shown instead of a map image.
            if (StringUtils.isNotBlank(path)) {
                showImage(path);
            } else {
                setDefaultIcon();
            }
        } else if (value != null && value.isDefault() != null && value.isDefault()) {
            Location location = NorranexApplication.getInstance().getLocation();
            SLocationValue defaultValue = new SLocationValue();
            defaultValue.setLatitude(location.getLatitude());
            defaultValue.setLongitude(location.getLongitude());
            defaultValue.setPath(LocationUtils.getMapImageUrl(location.getLatitude(), location.getLongitude(),getControlId()));
            this.location = defaultValue.clone(getControlId());
            showImage(this.location.getPath());
        } else {
            this.location = SLocationValue.createEmpty();
            hideImage();
        }

        // The superclass receives the argument as passed, not this.location, so in the default
        // branch it sees the original empty value.
        super.setValue(value);
        // The listener is informed on every setValue, including clear(), but only when it asks to
        // receive changes.
        if (getSViewListener().wantReceive()) {
            getSViewListener().onValueChanged(this);
        }
    }

    public static SLocationInputView createView(Context context, LocationInput config) {
        SLocationInputView view = new SLocationInputView(context);
        view.setControlId(config.getControlId());
        view.setFrame(config.getFrame());
        view.setRequired(config.isRequired());
        view.setHasDefault(config.isDefaultValue());
        return view;
    }

    @Override
    protected void onClickInternal(View v) {
        // With no button listener attached, a click has no effect.
        if (sButtonClickListener != null) {
            sButtonClickListener.onSButtonClick(this);
        }
    }

    /**
     * Whether no location is set
     */
    public boolean isEmpty() {
        SLocationValue value = getValue();
        return value == null || value.isEmpty();
    }

    @Override
    public void clear() {
        SLocationValue value = SLocationValue.createEmpty();
        setValue(value);
    }

    @Override
    public boolean onActivityResult(SBundle sBundle) {
        // Results for other control ids are ignored, so only the view whose id matches the bundle
        // updates.
        if (getControlId().equals(sBundle.getControlId())) {
            Log.d(TAG, sBundle.toString());
            int result = sBundle.getResultCode();
            // A cancelled or failed result leaves the current value untouched.
            if (result != Activity.RESULT_OK) {
                return false;
            }
            Intent data = sBundle.getData();
            Bundle extras = data.getExtras();
            double longitude = extras.getDouble("longitude");
            double latitude = extras.getDouble("latitude");
            String address = extras.getString("address");
            String file = extras.getString("file");
            // -1 is used when the extra is missing, matching the field's initial value.
            mapType = extras.getInt("mapType", -1);
            SLocationValue value = new SLocationValue(latitude, longitude, "");
            value.setDescription(address);
            // When the returned file path is blank, setValue derives a map image URL from the
            // coordinates instead.
            value.setPath(file);
            setValue(value);
            notifyUserInputListener();
        }
        return false;
    }

    public void setHasDefault(boolean hasDefault) {
        this.hasDefault = hasDefault;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Acting only on a real state change avoids re-setting the flag; the stored location
        // mirrors the view's enabled state.
        if (isEnabled() != enabled) {
            super.setEnabled(enabled);
            if (location != null) {
                location.setEnabled(enabled);
            }
        }
    }

    public int getMapType() {
        return mapType;
    }

    public void onClearInput() {
        // The input listener is notified before the value is reset, then clear() triggers the
        // value-change listener through setValue.
        notifyUserInputListener();
        clear();
    }

}
