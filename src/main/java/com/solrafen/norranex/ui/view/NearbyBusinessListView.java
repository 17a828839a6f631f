/*
 * Shows a list of nearby businesses fetched through a requestor, with a centered spinner while the
 * request runs. createView sets the control id, frame and requestor, then calls init to build the
 * child views; init must run before the view is attached, because attaching starts a load that
 * toggles those views. On attach, a location check runs and load is called when it completes or
 * fails; a successful response is stored and rendered into the list. Tapping a row or the map
 * button pushes a new form onto the form manager.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.location.LocationProvider;
import com.solrafen.norranex.common.BaseAsyncHandler;
import com.solrafen.norranex.config.controls.Business;
import com.solrafen.norranex.config.controls.NearbyBusinessListControl;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.adapters.NearbyListArrayAdapter;
import com.solrafen.norranex.ui.view.styled.SystemButton;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SBusinessListValue;
import com.solrafen.norranex.values.SBusinessValue;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.util.List;

import rx.Subscriber;

import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public class NearbyBusinessListView extends FrameLayout implements AdapterView.OnItemClickListener, SView<SValue> {
    private static final String TAG = NearbyBusinessListView.class.getName();
    /**
     * Its text is the search query sent by loadData, and its control id names the form pushed when
     * a row is tapped; while it is null, loadData sends nothing.
     */
    SValue value;
    private String controlId;
    private NorranexFrame frame;
    private ListView nearByListView;
    private ProgressBar progressBar;
    private LinearLayout containerNearBy;
    private NewNorranexRequestor requestor;
    /**
     * The last list from a successful request; it stays null until one arrives, so the map button
     * can pass null.
     */
    private List<Business> data;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The context must be a RxPermissionDispatcherActivity or this cast throws; load runs on
        // completion and on error alike, so the list is fetched whether or not the location check
        // succeeds.
        LocationProvider.getStrategy().checkLocation((RxPermissionDispatcherActivity) getContext())
            .subscribe(new Subscriber<Boolean>() {
                @Override
                public void onCompleted() {
                    load();
                }

                @Override
                public void onError(Throwable e) {
                    load();
                }

                @Override
                public void onNext(Boolean aBoolean) {

                }
            });
    }

    List<Business> getData() {
        return data;
    }

    void setData(List<Business> data) {
        this.data = data;
    }

    public NearbyBusinessListView(Context context) {
        super(context);
    }

    protected void init() {
        // The layout is inflated without attaching so it gets this frame's layout params, then
        // added explicitly below; it stays hidden until finishLoading shows it.
        containerNearBy = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.nearby_list, this, false);
        containerNearBy.setVisibility(GONE);
        nearByListView = (ListView)containerNearBy.findViewById(R.id.nearby_list);
        nearByListView.setOnItemClickListener(this);
        SystemButton mapViewButon = (SystemButton)containerNearBy.findViewById(R.id.button_map_view);
        mapViewButon.setText(Utils.getLocalString("mapButton", "Map"));
        mapViewButon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps whatever data is current, even null before the first load, in a fixed-id
                // list value inside a fixed-id form for the map screen.
                SBusinessListValue value = new SBusinessListValue();
                value.setControlId("nearby-map-view");
                value.setData(NearbyBusinessListView.this.getData());
                SFormValue formValue = new SFormValue("nearby-map-view-wrapper");
                formValue.addControlValue(value);

                NorranexApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.NEAR_BY_MAP_VIEW_ENTER);
            }
        });
        addView(containerNearBy);
        // The spinner is added after the container, so it is drawn on top of it.
        progressBar = new ProgressBar(getContext());
        progressBar.setVisibility(VISIBLE);
        progressBar.setIndeterminate(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        addView(progressBar, params);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row is read from the adapter installed by renderList, so positions match the list
        // last rendered.
        Business business = (Business)nearByListView.getAdapter().getItem(position);
        SBusinessValue value = new SBusinessValue();
        value.setControlId("nearby-item");
        value.setBusiness(business);

        // The form id comes from the bound value, not from controlId, so a value must have been
        // set before a row is tapped.
        SFormValue formValue = new SFormValue(getValue().getControlId());
        formValue.addControlValue(value);

        NorranexApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.NEAR_BY_ITEM_ENTER);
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
    public SValue getValue() {
        return this.value;
    }

    @Override
    public void setValue(SValue value) {
        this.value = value;
    }

    void renderList() {
        finishLoading();
        // The count comes from the stored list, e.g. 12 results give "12 business loaded.".
        Toast.makeText(getContext(), getData().size() + " business loaded.", Toast.LENGTH_LONG).show();
        // A new adapter replaces any earlier one, so each successful load redraws the whole list.
        NearbyListArrayAdapter adapter = new NearbyListArrayAdapter(getContext(), getData());
        nearByListView.setAdapter(adapter);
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
     * The listener is discarded; this view reports no events through it.
     */
    @Override
    public void setSViewListener(SViewListener listener) {

    }

    @Override
    public boolean isViewEnabled() {
        return this.isEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        setEnabled(isEnabled);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    public static SView createView(Context context, NearbyBusinessListControl listControl, NewNorranexRequestor requestor) {
        NearbyBusinessListView view = new NearbyBusinessListView(context);
        view.setControlId(listControl.getControlId());
        view.setFrame(listControl.getFrame());
        view.setRequestor(requestor);
        view.init();
        return view;
    }

    public NewNorranexRequestor getRequestor() {
        return requestor;
    }

    public void setRequestor(NewNorranexRequestor requestor) {
        this.requestor = requestor;
    }

    protected void load() {
        // The spinner hides only through renderList after a success, so if value is null or no
        // success arrives it stays visible.
        startLoading();
        loadData();
    }

    protected void loadData() {
        if (value != null) {
            // Only the success path is handled here; the text of the bound value is passed to the
            // requestor as the query.
            requestor.getBusinessesListFromGoogle(value.getTextValue(), new BaseAsyncHandler<List<Business>>() {
                @Override
                public void onSuccess(List<Business> result) {
                    // The data is stored before rendering because renderList and the map button
                    // both read it back through getData.
                    NearbyBusinessListView.this.setData(result);
                    NearbyBusinessListView.this.renderList();
                }
            });
        }
    }

    /**
     * Hides the list and shows the spinner; finishLoading does the reverse, so exactly one of the
     * two is visible after either call.
     */
    private void startLoading() {
        containerNearBy.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
    }

    private void finishLoading() {
        progressBar.setVisibility(GONE);
        containerNearBy.setVisibility(VISIBLE);
    }
}
