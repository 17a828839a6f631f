/*
 * A list of nearby categories for one control. When a value is set, it asks its requestor for the
 * categories of its control id and the configured app database id. When they arrive, it shows
 * their count in a toast and shows them through a NearbyCategoryArrayAdapter. Tapping a row wraps
 * that category's query in a form value and pushes it through the application's FormManager.
 * createView copies the control id and frame from a NearbyButton and attaches the requestor;
 * setValue reads both the control id and the requestor, so they need to be set first.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.common.BaseAsyncHandler;
import com.solrafen.norranex.config.controls.Category;
import com.solrafen.norranex.config.controls.NearbyButton;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.adapters.NearbyCategoryArrayAdapter;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SListCategoriesValue;
import com.solrafen.norranex.values.SValue;

import java.util.List;

public class NearbyView extends ListView implements AdapterView.OnItemClickListener, SView<SListCategoriesValue> {

	private static final String TAG = NearbyView.class.getName();
	private NorranexFrame frame;
    private SListCategoriesValue sValue;

	private NewNorranexRequestor requestor;
	
	protected String controlId;
	

	/**
	 * Registering itself as the item click listener is what routes row taps to onItemClick below.
	 */
	public NearbyView(Context context) {
		super(context);
		
		setOnItemClickListener(this);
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
	public SListCategoriesValue getValue() {
		return sValue;
	}

	/**
	 * The value is stored before the request starts, so getValue is already non-null when
	 * onItemClick later reads it. The adapter is replaced only inside onSuccess. An exception
	 * thrown while starting the request is logged, and the list keeps whatever adapter it had.
	 */
	@Override
	public void setValue(SListCategoriesValue value) {
        sValue = value;
        
        try {
            requestor.getNearbyCategories(controlId, NorranexApplication.getConfig().getAppDbId(), new BaseAsyncHandler<List<Category>>() {
				@Override
				public void onSuccess(List<Category> result) {
					Toast.makeText(getContext(), result.size() + " categories loaded.", Toast.LENGTH_LONG).show();
					
					NearbyCategoryArrayAdapter adapter = new NearbyCategoryArrayAdapter(getContext(), result);
					setAdapter(adapter);
				}
			});
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter installed by setValue, so each row maps straight to one
        // Category from the loaded result.
        Category cat = (Category) getAdapter().getItem(position);
		
		SValue v = new SValue();
		v.setControlId("nearby-bisiness-list");
		v.setTextValue(cat.getQuery());
		// The form is keyed by the control id of the current value, not by this view's controlId
		// field; the two can differ.
		SFormValue sfValue = new SFormValue(getValue().getControlId());
		sfValue.addControlValue(v);
		
        FormManager fManager = NorranexApplication.getFormManager();
        fManager.pushForm(sfValue, FormManager.NavigationAction.NEAR_BY_CATEGORY_ENTER);
	}

	
	/**
	 * The requestor passed here is the one setValue uses later to load categories.
	 */
	public static SView createView (Context context, NearbyButton nearbyButton, NewNorranexRequestor requestor) {
		NearbyView view = new NearbyView(context);
		view.setControlId(nearbyButton.getControlId());
		view.setFrame(nearbyButton.getFrame());
		view.setRequestor(requestor);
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

	/**
	 * Listeners are ignored; this view reports taps only by pushing a form through the
	 * FormManager.
	 */
	@Override
	public void setSViewListener(SViewListener viewListener) {
		
	}
	
	public NewNorranexRequestor getRequestor() {
		return requestor;
	}

	public void setRequestor(NewNorranexRequestor requestor) {
		this.requestor = requestor;
	}

	@Override
	public boolean isViewEnabled() {
		return super.isEnabled();
	}

	@Override
	public void setViewEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}

	@Override
	public void setVisible(boolean isVisible) {
		ViewUtils.setVisible(this, isVisible);
	}
}
