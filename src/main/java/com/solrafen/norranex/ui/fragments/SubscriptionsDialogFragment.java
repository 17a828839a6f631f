/*
 * Shows subscription products by title and price and starts a purchase when one is tapped, by
 * posting a StartPurchaseEvent with the product's sku, the type "subs" and the control id on the
 * default EventBus. The control id, message and product array travel in a Bundle under fixed keys.
 * newInstance puts them into the arguments, onSaveInstanceState writes them again, and
 * onCreateView restores them from saved state if there is any, else from the arguments. A null or
 * empty product array shows the empty-text view and hides the list.
 */
package com.solrafen.norranex.ui.fragments;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.application.BusMessages;
import com.solrafen.norranex.iap.SkuDetails;

import org.greenrobot.eventbus.EventBus;

/**
 * Dialog that contains controls for managing subscription
 */
public class SubscriptionsDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {
    /**
     * Uses the platform two-line list item, with the title in text1 and the price in text2.
     */
    private static class ProductArrayAdapter extends ArrayAdapter<SkuDetails> {

        ProductArrayAdapter(Context context, SkuDetails[] objects) {
            super(context, android.R.layout.simple_list_item_2, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SkuDetails skuDetails = getItem(position);
            // A recycled row is reused, and a new row is inflated only when none is offered.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            }

            // A null item leaves the row's text as it was, which for a recycled row is the
            // previous item's text.
            if (skuDetails != null) {
                ((TextView)convertView.findViewById(android.R.id.text1)).setText(skuDetails.getTitle());
                ((TextView)convertView.findViewById(android.R.id.text2)).setText(skuDetails.getPrice());
            }

            return convertView;
        }
    }

    private String controlId;
    private String message;
    /**
     * May be null after restore; onCreateView treats null like an empty array.
     */
    private SkuDetails[] products;
    private ProductArrayAdapter adapter;

    /**
     * Uses the same keys as onSaveInstanceState, so both restore paths read them the same way.
     */
    public static SubscriptionsDialogFragment newInstance(String controlId, String message, SkuDetails[] skuDetailsArray) {
        SubscriptionsDialogFragment result = new SubscriptionsDialogFragment();
        Bundle args = new Bundle();
        putControlIdToBundle(controlId, message, skuDetailsArray, args);
        result.setArguments(args);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View result = inflater.inflate(R.layout.subscription_dialog, container);
        ListView productListView = (ListView) result.findViewById(R.id.product_list);
        TextView subscriptionDescription = (TextView) result.findViewById(R.id.subscriptionDescription);
        TextView txtEmptyView = (TextView) result.findViewById(R.id.sub_txt_empty);

        // Saved state wins, so values written in onSaveInstanceState survive a recreation.
        if (savedInstanceState != null) {
            initControlIdFromBundle(savedInstanceState);
        } else {
            initControlIdFromBundle(getArguments());
        }

        getDialog().setTitle("Free submissions limit expired");
        subscriptionDescription.setText(message);

        // The adapter and the click listener are set only here, so with no products adapter stays
        // null and onItemClick does nothing.
        if (products != null && products.length > 0) {
            adapter = new ProductArrayAdapter(inflater.getContext(), products);
            productListView.setAdapter(adapter);
            productListView.setOnItemClickListener(this);
        } else {
            txtEmptyView.setVisibility(View.VISIBLE);
            productListView.setVisibility(View.GONE);
        }

        return result;
    }

    /**
     * Reads all three values, not only the control id.
     */
    private void initControlIdFromBundle(Bundle savedInstanceState) {
        controlId = savedInstanceState.getString("controlId");
        message = savedInstanceState.getString("message");
        products = (SkuDetails[])savedInstanceState.getParcelableArray("products");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        putControlIdToBundle(controlId, message, products,outState);
        super.onSaveInstanceState(outState);
    }

    private static void putControlIdToBundle(String controlId, String message, SkuDetails[] products, Bundle bundle) {
        bundle.putString("controlId", controlId);
        bundle.putString("message", message);
        bundle.putParcelableArray("products", products);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter directly; for example, position 1 buys the second
        // product in the array.
        if (adapter != null) {
            SkuDetails skuDetails = adapter.getItem(position);
            if (skuDetails != null){
                EventBus.getDefault().post(new BusMessages.StartPurchaseEvent(skuDetails.getSku(),
                        "subs",
                        controlId
                ));
                dismiss();
            }
        }
    }
}
