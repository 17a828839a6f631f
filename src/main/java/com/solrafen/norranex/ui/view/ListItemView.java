/*
 * Shows one list item as a scrollable set of labels, images and add-to-cart buttons, placed at the
 * positions set by the list item control's page controls. The constructor reads the frame and page
 * controls from the global config. Nothing is drawn until setValue gets a non-null item, and each
 * later non-null value rebuilds the whole view. An add-to-cart button either opens a confirm
 * dialog or, when no shopping cart is configured, an error dialog. Confirming adds the item to the
 * application's shopping cart.
 */
package com.solrafen.norranex.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.ShoppingCartOld;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.ListFieldControl;
import com.solrafen.norranex.config.controls.ListItemControl;
import com.solrafen.norranex.config.controls.ShoppingCartItemOld;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SListItem;

import java.util.List;

public class ListItemView extends ScrollView implements SView<SListItem> {
    private static final String TAG = ListItemView.class.getName();
    private String controlId;
    private NorranexFrame frame;
    private List<ListFieldControl> pageControls;
    private SListItem item;
    private Config config;

    public ListItemView(Context context, String controlId) {
        super(context);
        // The control for this id must be a ListItemControl, or the cast fails.
        ListItemControl listItemControl = (ListItemControl) NorranexApplication.getConfig().getControlById(controlId);
        this.config = NorranexApplication.getConfig();
        this.controlId = controlId;
        frame = listItemControl.getFrame();
        this.pageControls = listItemControl.getPageControls();
    }

    /**
     * Confirming merges the item into the cart by name and price. A matching entry has its count
     * raised by one, for example from 2 to 3. Otherwise a new entry with count 1 and the item's
     * taxed flag is added. The dialog can only be closed through its buttons.
     */
    private void createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(Utils.getLocalString("addToCartMessage")).setCancelable(false).setPositiveButton(
                Utils.getLocalString("yesButton"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String name = item.getFieldByTag("<Name>");
                        String price = item.getFieldByTag("<Price>");
                        ShoppingCartOld shoppingCart = NorranexApplication.getInstance().getShoppingCart();
                        ShoppingCartItemOld cartItem = shoppingCart.getItem(name, price);
                        if (cartItem != null) {
                            cartItem.setCount(cartItem.getCount() + 1);
                        } else {
                            cartItem = new ShoppingCartItemOld();
                            cartItem.setName(name);
                            cartItem.setPrice(price);
                            cartItem.setTaxed(item.isTaxed());
                            cartItem.setCount(1);
                            shoppingCart.add(cartItem);
                        }
                    }
                }).setNegativeButton(Utils.getLocalString("noButton"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Clears earlier content so that calling setValue again replaces the layout instead of
     * stacking new children on top of it. Any control type other than Label, Image or
     * AddToCartButton is skipped.
     */
    private void init() {
        removeAllViews();
        RelativeLayout layout = new RelativeLayout(getContext());
        layout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        RelativeLayout.LayoutParams params;
        for (ListFieldControl ctrl : pageControls) {
            String controlType = ctrl.getControlType();
            if ("Label".equals(controlType)) {
                EllipsizingTextView textView = new EllipsizingTextView(getContext());
                // For labels, the control text is a field tag, and the label shows the value of
                // that field in the item.
                String tag = ctrl.getText();
                textView.setText(item.getFieldByTag(tag));
                textView.setTextColor(NorranexApplication.getAppTheme().getForegroundColor());
                textView.setSingleLine(false);
                textView.setGravity(Gravity.LEFT);
                textView.setTypeface(StylingUtils.getAppTypeFace());
                // The font size is capped at the frame height. A configured size of 24 in an
                // 18-pixel-high frame gives 18 pixels.
                float fontSize = Math.min(Float.parseFloat(ctrl.getFontSize()), (float) ctrl.getFrame().getHeight());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                if (!"<Details2>".equals(tag)) {
                    // The line count is how many whole lines fit in the frame. A 60-pixel frame
                    // with 22-pixel lines gives 2, and a frame shorter than one line still allows
                    // 1. The <Details2> field has no line limit.
                    int maxLineCount = (int) (ctrl.getFrame().getHeight() / textView.getLineHeight());
                    if (maxLineCount == 0) {
                        maxLineCount = 1;
                    }
                    textView.setMaxLines(maxLineCount);
                }
                // The width is fixed by the frame, and the height grows with the text, starting at
                // the frame's top and left offsets.
                params = new RelativeLayout.LayoutParams((int) ctrl.getFrame().getWidth(),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.leftMargin = (int) ctrl.getFrame().getLeft();
                params.topMargin = (int) ctrl.getFrame().getTop();
                layout.addView(textView, params);
            }
            if ("Image".equals(controlType)) {
                ImageView imageView = new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // The image URL is taken from the item field named by the control, with spaces
                // escaped, so "a b.png" becomes "a%20b.png".
                String url = item.getFieldByTag(ctrl.getUrl()).replace(" ", "%20");
                ImageLoader.getInstance().displayImage(url, imageView);
                params = new RelativeLayout.LayoutParams((int) ctrl.getFrame().getWidth(),
                        (int) ctrl.getFrame().getHeight());
                params.leftMargin = (int) ctrl.getFrame().getLeft();
                params.topMargin = (int) ctrl.getFrame().getTop();
                layout.addView(imageView, params);
            }
            if ("AddToCartButton".equals(controlType)) {
                // Unlike Image, the button's URL comes straight from the control, not from the
                // item. A placeholder background shows until the image loads.
                ImageView imageView = new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setBackgroundResource(R.drawable.not_loaded_image);
                String url = ctrl.getUrl().replace(" ", "%20");
                ImageLoader.getInstance().displayImage(url, imageView);

                params = new RelativeLayout.LayoutParams((int) ctrl.getFrame().getWidth(),
                        (int) ctrl.getFrame().getHeight());
                params.leftMargin = (int) ctrl.getFrame().getLeft();
                params.topMargin = (int) ctrl.getFrame().getTop();
                layout.addView(imageView, params);

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Errors while building or showing either dialog are logged, so a
                            // click never crashes the view.
                            if (NorranexApplication.getConfig().isShoppingCartExist()) {
                                createDialog();
                            } else {
                                AlertDialog alertDialog = new AlertDialog.Builder(v.getContext()).create();
                                alertDialog.setTitle(Utils.getLocalString("addToCartErrorTitle"));
                                alertDialog.setMessage(Utils.getLocalString("addToCartErrorMessage"));
                                // The OK button has no action of its own; it only closes the
                                // dialog.
                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, Utils.getLocalString("okButton"),
                                        new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                alertDialog.show();
                            }
                        } catch (Exception exc) {
                            Log.e(TAG, "On add to cart", exc);
                        }
                    }
                });
            }
        }
        addView(layout);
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
    public SListItem getValue() {
        return item;
    }

    /**
     * A null value is stored but does not rebuild the view, so the last drawn item stays on
     * screen.
     */
    @Override
    public void setValue(SListItem value) {
        item = value;
        if (value != null) {
            init();
        }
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
}
