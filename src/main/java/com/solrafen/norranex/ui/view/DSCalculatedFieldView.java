/*
 * Displays the result of an aggregate query over a data source. refresh(key) cancels the previous
 * task and starts an asynchronous RefreshTask. The task looks up the control config by control id,
 * checks the server filter, builds and runs a select query, and turns the first row into an
 * SValue. That value goes back through a listener, which shows or hides the progress bar and sets
 * the text. While attached, the view listens for invalidations of its data source and repeats the
 * refresh with the last key, moving onto the UI thread when needed.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.DSCalculatedField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceInvalidateListener;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.interfaces.Refreshable;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SCalculatedFieldValue;
import com.solrafen.norranex.values.SValue;
import com.solrafen.norranex.values.SValueFactory;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A base for control which displays the result of aggregate function
 */
public class DSCalculatedFieldView extends SCalculatedFieldView implements DataSourceInvalidateListener, Refreshable {

	private static final String TAG = DSCalculatedField.class.getSimpleName();

    /**
     * The control id and data source id are set before init(), which creates the progress bar. No
     * refresh runs here, so the view keeps its initial value until refresh(key) is called.
     */
    public static SView createView(Context context, DSCalculatedField input) {
		DSCalculatedFieldView view = new DSCalculatedFieldView(context, input.getInputThemeName());
		view.setControlId(input.getControlId());
		view.setDataSourceId(input.getDataSourceId());
		// TODO: think about formatter

		view.init();

		return view;
	}

	/**
	 * Data source whose invalidations trigger a refresh. It is matched in onDataSourceInvalidated
	 * and used to register and unregister on attach and detach.
	 */
	private int dataSourceId;
	/**
	 * Latest task. Each refresh replaces it and cancels the old one, so the old task's listener
	 * can no longer update this view.
	 */
	private RefreshTask refreshTask;
	/**
	 * Last key passed to refresh(String). Both refresh() and invalidation reuse it.
	 */
	private String key;
	/**
	 * Created in init() and shown only while a load is running.
	 */
	private ProgressBar progressBar;

	/**
	 * Simple synchronous select refresh
	 */
	public static class RefreshTaskSync extends RefreshTask {
		public RefreshTaskSync(SValue initialValue, RefreshListener listener) {
			super(initialValue, listener);
		}

		@Override
		public void loadData(SelectDataQuery query) {
			try {
				// selectSync blocks the calling thread, so onSuccess or onError and the listener
				// all run before loadData returns.
				DataSourceSelectResult result = DataSourceManager.getInstance().selectSync(query);
				onSuccess(result);
			} catch (Exception e) {
				// Exceptions thrown while handling the result inside onSuccess also land here, so
				// the listener then receives an empty value.
				onError(e);
			}

		}
	}

	/**
	 * Simple asynchronous select refresh
	 */
	public static class RefreshTaskAsync extends RefreshTask {
		public RefreshTaskAsync(SValue initialValue, RefreshListener listener) {
			super(initialValue, listener);
		}

		@Override
		void loadData(SelectDataQuery query) {
			// The result arrives later through the handler. Success and error are forwarded to
			// this task's own handlers, which report nothing once the task has been cancelled.
			final Object handlerCheckObject = new Object();
			DataSourceManager.getInstance().select(query, new AsyncHandler<DataSourceSelectResult>() {
                private Object localCheckObject = handlerCheckObject;

                @Override
				public void onSuccess(DataSourceSelectResult result) {
					if (handlerCheckObject == localCheckObject) {
						RefreshTaskAsync.this.onSuccess(result);
					}
				}

				@Override
				public void onError(Exception e) {
					if (handlerCheckObject == localCheckObject) {
						RefreshTaskAsync.this.onError(e);
					}
				}
			});
		}
	}

	/**
	 * Ask select results in some way (sync/async ) and when data is retrieved UI will be refreshed
	 */
	public static abstract class RefreshTask {

		/**
		 * Construct a refresh task
		 * @param initialValue - value which should be displayed initially before value is retrieved. It is required to
		 * get aggregate function instance by control id
		 * @param listener to be notified when data is actually available
		 */
		public RefreshTask(SValue initialValue, RefreshListener listener) {
			this.listener = listener;
			// Every refresh and result looks up the control config by this id, so the initial
			// value must carry a valid control id.
			controlId = initialValue.getControlId();
			this.initialValue = initialValue;
		}

		private SValue initialValue;
		private boolean cancelled = false;
		/**
		 * Copied onto the query through setAllowSelectFromCache in refresh.
		 */
		public boolean allowCache = true;
		private RefreshListener listener;

		private final String controlId;

		public void setAllowCache(boolean allowCache) {
			this.allowCache = allowCache;
		}

		/**
		 * With the listener cleared, fireOnFinish and the onStart call in refresh do nothing, so
		 * late results from a superseded task are ignored. The query itself keeps running.
		 */
		public void cancel() {
			listener = null;
		}

		private void fireOnFinish(SValue value) {
			if (listener != null && !cancelled) {
				listener.onFinish(value);
			}
		}

		/**
		 * Do select using query based on a key value.
		 * Updates value from aggregate query when data is retrieved.
		 *
		 * @param key -  the key to calculate field by
		 */
		public void refresh(String key) {
			// The cast assumes the control registered under controlId is a DSCalculatedField.
			DSCalculatedField dsCalculatedField = (DSCalculatedField) NorranexApplication.getConfig().getControlById(controlId);

			// If the filter isn't ready for this key, no query runs. The initial value object
			// itself is set to empty with "" text and reported at once, and onStart is never
			// called.
			if (!dsCalculatedField.getServerFilter().isFilterReady(key)) {
				Log.d(TAG, "search filter is not ready");

				SValue value = initialValue;
				value.setEmpty(true);
				value.setTextValue("");
				fireOnFinish(value);
				return;
			}

			SelectDataQuery query = dsCalculatedField.getSelectQuery(key);
			query.setAllowSelectFromCache(allowCache);

			// onStart comes before loadData so that a synchronous load shows the progress bar
			// before onFinish hides it.
			if (listener != null) {
				listener.onStart();
			}
			loadData(query);
		}

		/**
		 * Implementations run the query and must route the outcome into onSuccess or onError.
		 */
		abstract void loadData(SelectDataQuery query);

		/**
		 * converts value retrieved from query to SValue instance to fire to listener
		 * @param value to be converted
		 * @return new SValue
		 */
		private SValue getRealSValue(SValue value) {
			// Three cases. A SCalculatedFieldValue is kept and only given this control's id. When
			// there is no affected field, as for count(*), a fresh value of the control's type is
			// built from the text and marked empty if the text is empty. Otherwise the raw text is
			// parsed as the data source's own field, then cloned under this control's id.
			String newTextValue = value.getTextValue();

			DSCalculatedField control = (DSCalculatedField) NorranexApplication.getConfig().getControlById(controlId);
			DataSource ds = NorranexApplication.getConfig().getDataSourceById(control.getDataSourceId());

			SValue sValue;
			String fieldName = control.getAggregateFunction().getAffectedField();

            if (value instanceof SCalculatedFieldValue){
                value.setControlId(control.getControlId());
                sValue = value;
            } else if (StringUtils.isEmpty(fieldName)) {
				// count ( * )
				// TODO: assuming that value is int
				sValue = SValueFactory.getDSFieldNewValue(control);
				sValue.setControlId(controlId);
				sValue.setTextValue(newTextValue);
				sValue.setEmpty(StringUtils.isEmpty(newTextValue));
			} else {
				// A throwaway item is filled only to obtain a value typed by the field's
				// definition in the data source.
				DatasourceItem dsItem = new DatasourceItem();
				dsItem.setDataSourceId(ds.getId());
				DataSourceUtils.fillDataSourceItem(ds, dsItem, fieldName, newTextValue);
				sValue = dsItem.getValues().get(fieldName).clone(controlId);
			}
			return sValue;
		}

		public void onSuccess(DataSourceSelectResult result) {
			// Without a config the control can't be looked up, so the result is dropped and the
			// listener is never told.
			if (NorranexApplication.getConfig() == null) {
				return;
			}
			// A failed result becomes a generic exception, which ends in an empty value.
			if (!result.isSuccess()) {
				onError(new Exception());
			} else {

				List<DatasourceItem> items = result.getItems();
				SValue newValue;
				// Only the first row is used. A "result" column holds the aggregate. Without that
				// column the whole row is wrapped, with the string form of its raw values as text,
				// and getRealSValue keeps it as is.
				if (items != null && !items.isEmpty()) {
                    DatasourceItem item = items.get(0);
                    Map<String, SValue> values = item.getValues();
					if (values.containsKey("result")) {
                        newValue = values.get("result");
                    } else {
                        SCalculatedFieldValue sCalculatedFieldValue = new SCalculatedFieldValue();
                        sCalculatedFieldValue.setEmpty(false);
                        sCalculatedFieldValue.setTextValue(item.getRawValues().toString());
                        sCalculatedFieldValue.setDatasourceItem(item);
                        newValue = sCalculatedFieldValue;
                    }

				}  else {
					newValue = new SValue();
				}
				SValue sValue = getRealSValue(newValue);

				fireOnFinish(sValue);
			}
		}

		public void onError(Exception e) {
			if (NorranexApplication.getConfig() == null) {
				return;
			}
			Log.e(TAG, "on refresh", e);
			DSCalculatedField field = (DSCalculatedField) NorranexApplication.getConfig().getControlById(controlId);
			// On error the display gets an empty value of the control's type instead of keeping
			// the old value.
			SValue sValue = SValueFactory.getDSFieldNewValue(field);
			sValue.setControlId(controlId);
			sValue.setTextValue("");
			sValue.setEmpty(true);
			fireOnFinish(sValue);
		}

		public interface RefreshListener {
			void onStart();
			void onFinish(SValue result);
		}
	}

	public DSCalculatedFieldView(Context context, String inputThemeName) {
		super(context, inputThemeName);
	}
	@Override
	public void onDataSourceInvalidated(int dataSourceId, Reason reason, List<String> affectedRecordsPrimaryKeys,
			Map<String, String> values) {
		// Reason, keys and values are ignored. Any invalidation of this data source reselects the
		// whole aggregate with the last key.
		if (this.dataSourceId == dataSourceId) {
			// refresh changes views, so calls from other threads are posted to the UI thread.
			if (ViewUtils.isInUIThread()) {
				refresh();
			} else {
				post(new Runnable() {

					@Override
					public void run() {
						refresh();
					}
				});
			}
		}
	}

	@Override
	protected void init() {
		super.init();

		// Hidden until a load starts, and indeterminate because the load reports no progress.
		progressBar = new ProgressBar(getContext());
		progressBar.setVisibility(View.GONE);
		progressBar.setIndeterminate(true);
		progressBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
		beforeTextGroup.addView(progressBar);
	}

	/**
	 * Updates the displayed value; null is ignored and an empty value clears the text
	 * @param value to change displayed value
	 */
	@Override
	public void setValue(SValue value) {
		// Empty values go through super.setValue first and then get their text cleared.
		if (value != null) {
			super.setValue(value);
			if (value.isEmpty()) {
				setText("");
			}
		}
	}

	@Override
	public void refresh() {
		// Repeats the refresh with the last used key
		refresh(key);
	}

	public void refresh(String key) {
		// The key is stored before running so that later invalidations reuse it. This public path
		// always allows cached results.
		this.key = key;
		refresh(key, true);
	}

	private void refresh(String key, boolean allowFromCache) {
		// Cancelling stops an older, slower query from overwriting a newer result.
		if (refreshTask != null) {
			refreshTask.cancel();
		}
		// getValue() supplies the control id and is the object reused when the filter isn't ready.
		refreshTask = new RefreshTaskAsync(getValue(), new RefreshTask.RefreshListener() {
			@Override
			public void onStart() {
				startDownload();
			}
			@Override
			public void onFinish(SValue sValue) {
				setValue(sValue);
				// startDownload cleared the text earlier, so the new value is set before the
				// progress bar is hidden.
				stopDownload();
			}
		});
		refreshTask.setAllowCache(allowFromCache);
		refreshTask.refresh(key);
	}


	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Listening is tied to attachment, so detached views get no invalidations. dataSourceId
		// must be set before attaching.
		DataSourceManager.getInstance().unregisterInvalidateListener(this, dataSourceId);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		DataSourceManager.getInstance().registerInvalidateListener(this, dataSourceId);
	}

	private void stopDownload() {
		progressBar.setVisibility(View.GONE);
	}

	private void startDownload() {
		progressBar.setVisibility(View.VISIBLE);

		// Blanks the old value while the load is running.
		setText("");
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}

	public int getDataSourceId() {
		return dataSourceId;
	}

	public void setDataSourceId(int dataSourceId) {
		this.dataSourceId = dataSourceId;
	}
}
