/*
 * Shows a list of locations on a map and reports each new value to an optional listener. The
 * factory only sets the id and frame, so the data arrives later through setValue.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;

import com.solrafen.norranex.config.controls.MapButton;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SLocationListValue;

public class MapLocationView extends MapView implements SView<SLocationListValue> {

	private SLocationListValue value;
	/**
	 * Starts as the DUMMY listener, so setValue never needs a null check.
	 */
	private SViewListener sViewListener = SViewListener.DUMMY;
	
	public MapLocationView(Context context) {
		super(context);
	}

    @Override
    public NorranexFrame getFrame() {
    	return frame;
    }

    @Override
    public void setFrame(NorranexFrame frame) {
    	this.frame = frame;
    }

    @Override
    public boolean isVisible() {
    	return ViewUtils.isVisible(this);
    }
	
    @Override
	public SLocationListValue getValue() {
		return value;
	}

	/**
	 * Unlike the business map, a null value is accepted and passed on. The listener is notified
	 * before the map redraws, and only when it asks to receive changes.
	 */
	@Override
	public void setValue(SLocationListValue value) {
		this.value = value;
    	if (sViewListener.wantReceive()) {
			sViewListener.onValueChanged(this);
		}
		setMapData(value);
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
	public void setSViewListener(SViewListener listener) {
		this.sViewListener = listener;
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
	
	public static SView createView(Context context, MapButton mapButton) {
		SView<SLocationListValue> view = new MapLocationView(context);
		view.setControlId(mapButton.getControlId());
		view.setFrame(mapButton.getFrame());
		return view;
	}

}
