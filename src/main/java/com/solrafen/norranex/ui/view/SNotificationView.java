/*
 * Shows a list of deals fetched through the requestor's notifications call, and turns a tap on one
 * of them into a new form. createView builds the view, starts the asynchronous fetch and returns
 * at once. When the handler's onSuccess arrives, renderList installs a NotificationsArrayAdapter
 * over the result; until then the list has no adapter. onItemClick reads the tapped SDealValue
 * back from that adapter, wraps it in an SFormValue keyed by this view's control id and pushes it
 * onto the application's form manager. The view holds no value of its own: getValue returns null,
 * and setValue and setSViewListener ignore their arguments.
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
import com.solrafen.norranex.config.controls.NotificationsControl;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.adapters.NotificationsArrayAdapter;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SDealValue;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.util.List;

public class SNotificationView extends ListView implements
		AdapterView.OnItemClickListener, SView<SValue> {
	
	/**
	 * The fully qualified class name is the log tag for both render and request errors.
	 */
	private static final String TAG = SNotificationView.class.getName();

	NotificationsControl tab = null;
	
	private NorranexFrame frame;
	
	private String controlId;

	public SNotificationView(Context context, NotificationsControl tab) {
		super(context);
		
		// The frame and control id are copied from the control once; after that they change only
		// through the setters below.
		frame = tab.getFrame();
		controlId = tab.getControlId();
		
		setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The cast relies on renderList having installed an adapter built from a List<SDealValue>.
		SDealValue deal = (SDealValue) this.getAdapter().getItem(position);
		// The fixed id "notification-item" names the deal inside the pushed form, while the form
		// itself carries this view's control id.
		deal.setControlId("notification-item");
		
		SFormValue formValue = new SFormValue(getControlId());

		formValue.addControlValue(deal);
		
        NorranexApplication.getFormManager().pushForm(formValue);
	}

	

	protected void renderList(List<SDealValue> notifications) {

		try {
			// The toast reports the count, so three deals give "3 items loaded."; a null list
			// throws on size(), which the catch logs, and no adapter is set.
			Toast.makeText(this.getContext(),
					notifications.size() + " items loaded.",
					Toast.LENGTH_LONG).show();
			
			NotificationsArrayAdapter adapter = new NotificationsArrayAdapter(this.getContext(), notifications);
			this.setAdapter(adapter);
		}

		catch (Exception exc) {
			Log.e(TAG, "On list render", exc);
		}
	}

	public static SView createView(Context context, NotificationsControl tab, NewNorranexRequestor requestor) {

		final SNotificationView view = new SNotificationView(context, tab);
		
		try {
			// The view is returned before onSuccess runs, and only onSuccess is overridden, so
			// failure handling is whatever BaseAsyncHandler does.
			requestor.getNotifications(new BaseAsyncHandler<List<SDealValue>>() {
				@Override
				public void onSuccess(List<SDealValue> entityList) {
					view.renderList(entityList);
				}
			});
		} catch (Exception e) {
			// An exception thrown while starting the request is logged, and the still-empty view
			// is returned anyway.
			Log.e(TAG, e.getMessage(), e);
		}

		return view;
	}

	@Override
	public NorranexFrame getFrame() {
		return this.frame;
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
	public SValue getValue() {
		return null;
	}

	@Override
	public void setValue(SValue sValue) {
	}
	
	@Override
	public String getControlId() {
		return this.controlId;
	}
	
	@Override
	public void setControlId(String controlId) {
		this.controlId = controlId;
	}

	@Override
	public void setSViewListener(SViewListener sViewListener) {
		// do nothing
	}

	@Override
	public boolean isViewEnabled() {
		return isEnabled();
	}

	@Override
	public void setViewEnabled(boolean isEnabled) {
		setEnabled(isEnabled);
	}

	@Override
	public void setVisible(boolean isVisible) {
		ViewUtils.setVisible(this, isVisible);
	}
}
