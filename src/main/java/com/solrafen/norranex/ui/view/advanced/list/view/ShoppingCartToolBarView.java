/*
 * Shopping-cart toolbar that adds a Checkout button, a Clear button and a subtotal readout to the
 * toolbar behaviour of ToolbarView. The constructor passes the control's flags to the base class,
 * stores its own references and then runs init, which finds the child views in the toolbar layout,
 * sets their localized texts and styles the subtotal text. The mode overrides run the base mode
 * logic and then show or hide the two cart buttons. Clicks on those buttons go to the cart action
 * listener; any other view id goes to the base class.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.ui.view.styled.SystemButton;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;

import java.math.BigDecimal;

public class ShoppingCartToolBarView extends ToolbarView {
    private TextView subtotalLabel;
    private TextView subtotalPrice;

    private ShoppingCartStateCallback stateCallback;
    private ShoppingCartActionListener actionListener;
    private String currencySymbol;

    private AdvancedControl control;
    private SystemButton toolbarPayButton;
    private SystemButton toolbarClearButton;

    private final View toolbarView;

    public ShoppingCartToolBarView(AdvancedControl control, View toolbarView, ShoppingCartStateCallback stateCallback, ShoppingCartActionListener actionListener, String linkPreviewText) {
        // The advanced search button is enabled only when the control is both searchable and set
        // to show it. The sort button is enabled only when the control is sortable and server sort
        // options are not always applied.
        super(toolbarView, stateCallback,  actionListener, control.isShowRefreshButton(), control.isShowSimpleSearch(),
                control.isSearchable() && control.isShowAdvancedSearchButton(), control.isSortable() && !control.isAlwaysApplyServerSortOptions(),
                linkPreviewText, control.getControlId());
        this.control = control;
        this.toolbarView = toolbarView;
        this.actionListener = actionListener;
        this.stateCallback = stateCallback;
        // Called last because init reads control and toolbarView, which are assigned just above.
        init();
    }

    private void init() {
        Config config = NorranexApplication.getConfig();
        Typeface typeFace = StylingUtils.getTypeFaceOneOf(control.getCustomFontName());
        int style = StylingUtils.getStyleByName(control.getCustomFontStyle());
        // The size is the configured initial size times the scale, for example 14 * 1.5 = 21. It
        // is applied in raw pixels, so Android adds no density scaling.
        float textSize = (float)(config.getInitTextSize() * config.getScale());

        toolbarPayButton = (SystemButton) toolbarView.findViewById(R.id.payToolbarButton);
        toolbarPayButton.setText(Utils.getLocalString("checkoutLabel", "Checkout"));
        // Both cart buttons use this view as their click listener, and onClick tells them apart by
        // view id.
        toolbarPayButton.setOnClickListener(this);

        toolbarClearButton = (SystemButton) toolbarView.findViewById(R.id.clearToolbarButton);
        toolbarClearButton.setText(Utils.getLocalString("clearButton", "Clear"));
        toolbarClearButton.setOnClickListener(this);

        subtotalLabel = (TextView) toolbarView.findViewById(R.id.subtotalPriceLabel);
        // A colon is appended to the localized text, so the default reads "Subtotal:".
        subtotalLabel.setText(Utils.getLocalString("subtotalLabel", "Subtotal").concat(":"));
        subtotalLabel.setTypeface(typeFace, style);
        subtotalLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        subtotalPrice = (TextView) toolbarView.findViewById(R.id.subtotalPrice);
        subtotalPrice.setTypeface(typeFace, style);
        subtotalPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // The currency symbol is read once here and reused by every setSubtotalPrice call.
        currencySymbol = NorranexApplication.getConfig().getPaymentSettings().getCurrencySymbol();
    }

    @Override
    protected void applyNormalMode() {
        super.applyNormalMode();
        // Pay visibility is asked of the state callback each time normal mode is applied, while
        // Clear is always hidden.
        toolbarSetPayVisible(stateCallback.isShowPay());
        toolbarSetClearVisible(false);
    }

    @Override
    protected void applyEditMode() {
        super.applyEditMode();
        // Edit mode is the only mode here that shows Clear, and it always hides Pay.
        toolbarSetClearVisible(true);
        toolbarSetPayVisible(false);
    }

    @Override
    protected void applyNoItemsMode() {
        super.applyNoItemsMode();
        // Only Pay is hidden here. Clear keeps whatever visibility the previous mode gave it.
        toolbarSetPayVisible(false);
    }

    private void toolbarSetPayVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden button gives up its layout space.
        toolbarPayButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void toolbarSetClearVisible(boolean visible) {
        toolbarClearButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setSubtotalPrice(BigDecimal subtotal) {
        // The symbol is joined to the formatted amount with no separator.
        subtotalPrice.setText(currencySymbol.concat(Utils.getCurrencyFromBigDecimal(subtotal)));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.payToolbarButton:
                actionListener.onPay();
                break;
            case R.id.clearToolbarButton:
                actionListener.onClear();
                break;
            default:
                // Ids other than the two cart buttons are left to ToolbarView's own click
                // handling.
                super.onClick(v);
        }
    }

    /**
     * Adds the pay-visibility query to the base state callback, and applyNormalMode reads it.
     */
    public interface ShoppingCartStateCallback extends ToolbarView.StateCallback {
        boolean isShowPay();
    }

    public interface ShoppingCartActionListener extends ToolbarView.ActionListener{
        void onPay();
        void onClear();
    }
}
