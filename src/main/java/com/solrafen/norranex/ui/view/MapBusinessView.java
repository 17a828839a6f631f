/*
 * Shows a list of businesses on a map. The static factory creates the view and, for any control id
 * other than "nearby-map-view", starts an asynchronous nearby request whose result becomes the
 * view's value. The frame, control id and log tag fields are inherited from MapView.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.util.Log;

import com.solrafen.norranex.common.BaseAsyncHandler;
import com.solrafen.norranex.config.controls.Business;
import com.solrafen.norranex.config.controls.MapNearbyControl;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SBusinessListValue;

import java.util.List;

public class MapBusinessView extends MapView implements SView<SBusinessListValue> {
	
	
	private SBusinessListValue value;
	
	public MapBusinessView(Context context) {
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
	public SBusinessListValue getValue() {
		return value;
	}

	/**
	 * A null value is ignored, so the previous businesses stay on the map.
	 */
	@Override
	public void setValue(SBusinessListValue value) {
		if (value == null) return;
		this.value = value;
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

	/**
	 * The listener is ignored, so this view sends no change events.
	 */
	@Override
	public void setSViewListener(SViewListener listener) {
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
	
	/**
	 * The view is returned at once. Its data appears later, when the request succeeds.
	 */
	public static SView createView(Context context, final MapNearbyControl mapButton, NewNorranexRequestor requestor) {
		final MapBusinessView view = new MapBusinessView(context);
		view.setControlId(mapButton.getControlId());
		view.setFrame(mapButton.getFrame());

        // For "nearby-map-view" no request is made here, so the view starts empty.
        if (!mapButton.getControlId().equals("nearby-map-view")) {
            try {
                requestor.getNearbyList(mapButton.getControlId(), new BaseAsyncHandler<List<Business>>() {

                    @Override
                    public void onSuccess(List<Business> result) {
                        // The result is wrapped with this view's control id before it is set,
                        // which also draws it on the map.
                        SBusinessListValue bisnessListValue = new SBusinessListValue();
                        bisnessListValue.setControlId(view.getControlId());
                        bisnessListValue.setData(result);
                        view.setValue(bisnessListValue);
                    }

                    @Override
                    public void onError(Exception exc) {

                    }
                });
            } catch (Exception ex) {
                // If starting the request throws, the error is logged and the empty view is still
                // returned.
                Log.e(TAG, ex.getMessage(), ex);
            }
        }
		return view;
	}
}
