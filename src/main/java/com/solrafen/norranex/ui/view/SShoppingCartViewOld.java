/*
 * Shows the items of the application-wide shopping cart in a list, with a footer that holds the
 * subtotal, optional shipping plus tax and a PayPal checkout button. refresh runs a background
 * task: it snapshots the cart items on the UI thread, gets the PayPal instance when first needed,
 * and sums count times price into the shared total field off the UI thread. It then rebuilds the
 * footer and adapter back on the UI thread. Clicking checkout builds a payment from the snapshot
 * and starts PayPal's activity with a request code from the activity result bus. onActivityResult
 * then reports the outcome and, on success, empties the cart.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Address;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalInvoiceItem;
import com.paypal.android.MEP.PayPalPayment;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.ShoppingCartOld;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.ShoppingCartButtonOld;
import com.solrafen.norranex.config.controls.ShoppingCartItemOld;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.payments.paypal.PayPalUtils;
import com.solrafen.norranex.payments.paypal.ResultDelegate;
import com.solrafen.norranex.payments.paypal.UserPaymentAjuster;
import com.solrafen.norranex.preferences.PreferenceManager;
import com.solrafen.norranex.ui.adapters.ShoppingItemArrayAdapterOld;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SValue;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class SShoppingCartViewOld extends ListView implements SView, WaitActivityResult {

    private static final String TAG = SShoppingCartViewOld.class.getName();
    /**
     * Snapshot of the cart's items taken in onPreExecute; the background sum, the new adapter and
     * the checkout click handler all read this same list.
     */
    List<ShoppingCartItemOld> items;
    /**
     * Obtained on the first refresh that finds a non-empty cart and reused after that; while it is
     * null, no checkout button is added to the footer.
     */
    PayPal mPayPal;
    /**
     * The footer inflated by the last refresh, kept so it can be removed before a new one is added
     * or when the cart is cleared.
     */
    View footerView = null;
    Config config = null;
    String guid = "";

    /**
     * Set from the shipping/tax helper in onPostExecute when shipping is enabled, and reset to 0
     * when the helper returns null.
     */
    double shippingAmount = 0.00;
    double taxAmount = 0.00;
    /**
     * Running sum of count times price, reset to zero at the start of each background run and
     * shown as the footer subtotal.
     */
    BigDecimal total = new BigDecimal(0);
    ShoppingCartButtonOld cartButton;
    Address currentAddress = null;

    private String controlId;
    private NorranexFrame frame;

    /**
     * The control with this id must be a shopping cart button, or the cast throws; its frame
     * becomes this view's frame.
     */
    public SShoppingCartViewOld(Context context, String controlId) {
        super(context);
        config = NorranexApplication.getConfig();
        cartButton = (ShoppingCartButtonOld) config.getControlById(controlId);

        this.controlId = controlId;
        this.frame = cartButton.getFrame();
    }

    /**
     * Each call starts a new task with its own progress dialog, which replaces the footer and
     * adapter when it finishes.
     */
    public void refresh() {
        DownloadData dd = new DownloadData(getContext());
        dd.execute();
    }

    /**
     * Leaves the list blank, with no rows and no footer, until the next refresh.
     */
    public void clearCart() {
        NorranexApplication.getInstance().getShoppingCart().clear();
        if (footerView != null) {
            removeFooterView(footerView);
        }
        setAdapter(null);
    }

    /**
     * Loader behind refresh; the String params are not used, and the list it returns is the same
     * reference stored in items.
     */
    private class DownloadData extends AsyncTask<String, Void, List<ShoppingCartItemOld>> {
        Context context;

        public DownloadData(Context context) {
            this.context = context;
        }

        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate dialog with the localized loading label; it is dismissed at the end of
            // onPostExecute even if building the footer threw.
            dialog = ProgressDialog.show(getContext(), "", Utils.getLocalString("loadingLabel"), true);
            // Read on the UI thread before doInBackground starts, so the background code works on
            // this snapshot of the cart.
            items = NorranexApplication.getInstance().getShoppingCart().getItems();
        }

        @Override
        protected List<ShoppingCartItemOld> doInBackground(String... params) {
            // The PayPal instance is requested only when there is something to pay for, and only
            // once per view.
            if (items != null && !items.isEmpty() && mPayPal == null) {
                mPayPal = NorranexApplication.getInstance().getPayPal(cartButton.isEnableShipping());
            }

            // calculate the total
            total = BigDecimal.ZERO;
            for (ShoppingCartItemOld item: items) {
                try {
                    BigDecimal count = new BigDecimal(item.getCount());
                    // The dollar sign is stripped and a comma becomes a decimal point, so "$2,50"
                    // parses as 2.50; with count 3 the line adds 7.50. A price that still fails to
                    // parse is logged and left out of the total, and the sum goes on.
                    BigDecimal price = new BigDecimal(item.getPrice().replace("$", "").replace(",", "."));
                    total = total.add(count.multiply(price));
                } catch (Exception e) {
                    Log.e(TAG, "Wrong price format " + item.getPrice(), e);
                }
            }
            return items;
        }

        @Override
        protected void onPostExecute(List<ShoppingCartItemOld> result) {

            try {
                Typeface typeFace = StylingUtils.getAppTypeFace();
                ShoppingItemArrayAdapterOld newAdapter = new ShoppingItemArrayAdapterOld(SShoppingCartViewOld.this,
                        items);
                currentAddress = PreferenceManager.getAppPrefs().getCurrentAddress();

                // Remove footerView to force it to refresh.
                if (footerView != null) {
                    removeFooterView(footerView);
                }

                AppTheme appTheme = NorranexApplication.getAppTheme();
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context
                        .LAYOUT_INFLATER_SERVICE);
                // Inflated against this list without attaching it, so list layout params apply;
                // the adapter gets the same footer reference.
                footerView = inflater.inflate(R.layout.shopping_cart_pay_layout, SShoppingCartViewOld.this, false);
                newAdapter.setFooterView(footerView);
                footerView.setBackgroundColor(appTheme.getListBackgroundColor());

                TextView txtSubtotal = (TextView) footerView.findViewById(R.id.txt_subtotal);
                txtSubtotal.setTypeface(typeFace);
                txtSubtotal.setTextColor(appTheme.getListTextColor());
                txtSubtotal.setText(Utils.getLocalString("shoppingCartSubtotalTitle"));

                TextView txtSubtotalPrice = (TextView) footerView.findViewById(R.id.txt_subtotal_price);
                txtSubtotalPrice.setTypeface(typeFace);
                txtSubtotalPrice.setTextColor(appTheme.getListTextColor());
                // Formatted with the default locale's number format, so a total of 7.5 shows as
                // "$7.5" in an English locale.
                txtSubtotalPrice.setText("$" + DecimalFormat.getNumberInstance().format(total.doubleValue()));

                if (cartButton.isEnableShipping()) {
                    // The helper takes the total as a string and returns shipping at index 0 and
                    // tax at index 1; the footer shows their sum with a trailing dollar sign, so
                    // 5.0 and 1.5 give "6.5$".
                    double[] shippingTaxArray = PayPalUtils.getShippingTaxArray(Double.toString(total.doubleValue()));
                    if (shippingTaxArray != null) {
                        shippingAmount = shippingTaxArray[0];
                        taxAmount = shippingTaxArray[1];
                    } else {
                        shippingAmount = 0;
                        taxAmount = 0;
                    }
                    TextView txtShipping = (TextView) footerView.findViewById(R.id.txt_shipping_price);
                    txtShipping.setText(Double.toString(shippingAmount + taxAmount) + "$");
                } else {
                    // With shipping off, both the amount and its description line are hidden.
                    footerView.findViewById(R.id.txt_shipping_price).setVisibility(View.GONE);
                    footerView.findViewById(R.id.txt_desc).setVisibility(View.GONE);
                }

                if (mPayPal != null) {
                    // A new checkout button is created on each refresh and placed in the newly
                    // inflated footer.
                    final CheckoutButton payButton = mPayPal.getCheckoutButton(context, 1, 0);
                    payButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                payButton.updateButton();
                                ShoppingCartOld thisShoppingCart = NorranexApplication.getInstance().getShoppingCart();
                                // The cart is checked again at click time because it can change
                                // after the refresh; if it is null or empty, a dialog is shown
                                // instead of starting checkout.
                                if (thisShoppingCart != null && !thisShoppingCart.isEmpty()) {

                                    // The payment is built from the snapshot taken at the last
                                    // refresh, not from the cart re-read just above.
                                    PayPalPayment newPayment = getPayment(items);
                                    String userid = "";

                                    // Both adjuster flags follow the cart button's shipping
                                    // setting.
                                    UserPaymentAjuster adjuster = new UserPaymentAjuster(
                                            cartButton.isEnableShipping(),
                                            cartButton.isEnableShipping());
                                    ResultDelegate resultDelegate = new ResultDelegate(userid);

                                    Intent paypalIntent = mPayPal.checkout(newPayment, v.getContext(), adjuster, resultDelegate);
                                    SBundle bundle = new SBundle(getControlId());
                                    // The bundle carries this control's id, so the result routed
                                    // back through the bus can be matched in onActivityResult.
                                    int requestCode = ActivityResultBus.getInstance().generateRequestCode(bundle);
                                    ((Activity) getContext()).startActivityForResult(paypalIntent, requestCode);
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                    builder.setMessage(Utils.getLocalString("shoppingCartEmptyMessage"))
                                            .setCancelable(false)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialogI, int id) {
                                                    dialogI.cancel();
                                                }
                                            });
                                    AlertDialog alert11 = builder.create();
                                    alert11.show();
                                }
                            } catch (Exception e) {
                                // Any failure while building or launching the payment is only
                                // logged, and the user sees nothing.
                                Log.e(TAG, "On paypal button click", e);
                            }
                        }
                    });
                    final ViewGroup mainLayout = (ViewGroup) footerView.findViewById(R.id.payment_button_layout);
                    mainLayout.addView(payButton, new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                            AbsListView.LayoutParams.WRAP_CONTENT));
                }
                // With an empty cart the payment area is emptied, which removes any checkout
                // button added just above.
                if (items == null || items.isEmpty()) {
                    final ViewGroup mainLayout = (ViewGroup) footerView.findViewById(R.id.payment_button_layout);
                    mainLayout.removeAllViews();
                }
                // The footer is added before the adapter is set, the order that older Android
                // ListView versions require.
                addFooterView(footerView);
                setAdapter(newAdapter);
                // An empty result raises a dialog only when the device is offline; while online,
                // an empty cart just shows the empty list.
                if (result == null || result.isEmpty()) {
                    if (!Utils.isConnected()) {
                        AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                        alertDialog.setTitle("Warning");
                        alertDialog.setMessage("Unable to retrieve data, not connected to internet");
                        alertDialog.show();
                    }
                }
            } catch (Exception e) {
                // Any error is logged, and the progress dialog is still dismissed below.
                Log.e(TAG, "Shopping cart tab error on PostExecute", e);
            }

            if (dialog != null) {
                dialog.dismiss();
            }
        }

    }

    /**
     * Builds one PayPal invoice item per cart entry with a fresh random id, name, quantity, unit
     * price and line total, using the same price parsing as the background sum. Unlike that sum,
     * an unparseable price throws here, and the click handler's catch logs it. Each line total is
     * also added to the total field.
     */
    private PayPalPayment getPayment(List<ShoppingCartItemOld> items) {
        List<PayPalInvoiceItem> paypalItems = new ArrayList<>();
        for (ShoppingCartItemOld item: items) {
            PayPalInvoiceItem paymentItem = new PayPalInvoiceItem();
            paymentItem.setName(item.getName());
            paymentItem.setID(Utils.guid());
            BigDecimal count = new BigDecimal(item.getCount());
            BigDecimal price = new BigDecimal(item.getPrice()
                    .replace("$", "")
                    .replace(",", "."));
            BigDecimal sum = count.multiply(price);
            total = total.add(sum);
            paymentItem.setTotalPrice(sum);
            paymentItem.setQuantity(count.intValue());
            paymentItem.setUnitPrice(price);
            paypalItems.add(paymentItem);
        }
        // The shipping setting is passed for both flags, and the items are copied into an array
        // for the helper.
        return PayPalUtils.getPayment(mPayPal, cartButton.isEnableShipping(),
                cartButton.isEnableShipping(), paypalItems.toArray(new PayPalInvoiceItem[1]));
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
     * This control exposes no value.
     */
    public SValue getValue() {
        return null;
    }

    /**
     * The argument is ignored; setting any value just reloads the list from the cart.
     */
    public void setValue(SValue value) {
        refresh();
    }

    public String getControlId() {
        return controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    public void setSViewListener(SViewListener sViewListener) {
        //No listener for this type of control at the moment.
    }

    public boolean isViewEnabled() {
        return isEnabled();
    }

    public void setViewEnabled(boolean isEnabled) {
        setEnabled(isEnabled);
    }

    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    /**
     * Acts only on bundles carrying this control's id. RESULT_OK empties the cart and the list and
     * shows the success message, RESULT_CANCELED shows the cancel text, and any other code shows
     * "Unknown error". It returns false in every case.
     */
    public boolean onActivityResult(SBundle bundle) {
        String message;
        if (controlId.equals(bundle.getControlId())) {
            switch (bundle.getResultCode()){
                case Activity.RESULT_OK:
                    NorranexApplication.getInstance().getShoppingCart().clear();
                    message = Utils.getLocalString("paypalOrderSuccessMessage");
                    clearCart();
                    break;
                case Activity.RESULT_CANCELED:
                    message = Utils.getLocalString("paypalOrderCancelledTitle");
                    break;
                default:
                    message = "Unknown error";
            }
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }
        return false;
    }
}
