package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.util.Log;

import com.solrafen.norranex.common.BaseAsyncHandler;
import com.solrafen.norranex.config.controls.Business;
import com.solrafen.norranex.config.controls.NearbyNoCategoriesButton;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.values.SValue;

import java.util.List;

/**
 * The businesses near the current location for a nearby tab without categories: a Google search for
 * the tab's search text, or, for another data source, the businesses the server keeps for the control
 * (as MapBusinessView loads them). A business opens in the tab's own item control.
 */
public class NearbyNoCategoryBusinessListView extends NearbyBusinessListView {

    private static final String TAG = NearbyNoCategoryBusinessListView.class.getSimpleName();

    private NearbyNoCategoriesButton button;

    public NearbyNoCategoryBusinessListView(Context context) {
        super(context);
    }

    public static SView createView(Context context, NearbyNoCategoriesButton button, NewNorranexRequestor requestor) {
        NearbyNoCategoryBusinessListView view = new NearbyNoCategoryBusinessListView(context);
        view.button = button;
        view.setControlId(button.getControlId());
        view.setFrame(button.getFrame());
        view.setRequestor(requestor);
        // the list pushes the business into the form of its value's control: the tab's own
        SValue value = new SValue();
        value.setControlId(button.getControlId());
        value.setTextValue(button.getSearchText());
        view.setValue(value);
        view.init();
        return view;
    }

    @Override
    protected void loadData() {
        BaseAsyncHandler<List<Business>> handler = new BaseAsyncHandler<List<Business>>() {
            @Override
            public void onSuccess(List<Business> result) {
                setData(result);
                renderList();
            }
        };
        if ("Google".equals(button.getDataSource())) {
            getRequestor().getBusinessesListFromGoogle(button.getSearchText(), handler);
        } else {
            try {
                getRequestor().getNearbyList(getControlId(), handler);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }
}
