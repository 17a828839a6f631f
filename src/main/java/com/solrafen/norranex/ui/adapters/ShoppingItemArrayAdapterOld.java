/*
 * Binds shopping cart items to list rows, each showing the item name, "count @ $unit price" and
 * the line total, with background colors alternating by row parity from the app theme. A row's
 * remove icon asks for confirmation and then deletes that position from the application-wide cart
 * through delete. Tapping the count field opens a numeric dialog. A positive entry updates the
 * item at that position in both the application cart and this adapter's list, then the footer
 * subtotal is recomputed by calcSubTotal. setFooterView must run before any row is bound, because
 * getView reads the subtotal view from the footer.
 */
package com.solrafen.norranex.ui.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.ShoppingCartItemOld;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.ui.view.SShoppingCartViewOld;
import com.solrafen.norranex.utils.StylingUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;

public class ShoppingItemArrayAdapterOld extends ArrayAdapter<ShoppingCartItemOld> {
    private static final String TAG = ShoppingItemArrayAdapterOld.class.getName();
    private final Context context;
    private final List<ShoppingCartItemOld> values;
    private final SShoppingCartViewOld shoppingCartView;

    /**
     * Stays null until setFooterView is called, and getView dereferences it for every row.
     */
    private View footerView = null;

    public ShoppingItemArrayAdapterOld(SShoppingCartViewOld parent, List<ShoppingCartItemOld> data) {
        super(parent.getContext(), R.layout.shopping_item_row_layout, data);
        this.context = parent.getContext();
        this.shoppingCartView = parent;
        this.values = data;
        // Shown each time an adapter is built, e.g. "3 items in cart." for a three-item list.
        Toast.makeText(context, data.size() + " items in cart.", Toast.LENGTH_LONG).show();
    }

    public void setFooterView(View footerView) {
        this.footerView = footerView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Even positions get type 0 and odd ones type 1, so the list only hands back a recycled
     * convertView of the same parity. That keeps correct the background color, which is set only
     * when a row is first inflated.
     */
    @Override
    public int getItemViewType(int position) {
        return position % 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NorranexApplication.getConfig();
        AppTheme appTheme = NorranexApplication.getAppTheme();

        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.shopping_item_row_layout, parent, false);
            // The color is applied only on inflation; a recycled row keeps the color of its parity
            // thanks to getItemViewType.
            int rowBgColor = (position % 2 == 0) ? appTheme.getListBackgroundColor() : appTheme.getListAltBackgroundColor();
            rowView.setBackgroundColor(rowBgColor);
        }

        Typeface typeFace = StylingUtils.getAppTypeFace();
        ShoppingCartItemOld item = values.get(position);
        TextView txtName = (TextView) rowView.findViewById(R.id.shopping_item_name);
        txtName.setTypeface(typeFace);
        txtName.setText(item.getName());
        txtName.setTextColor(appTheme.getListHeaderColor());

        double itemPrice = 0;
        try {
            // The price text is normalised before parsing, e.g. "$3,50" becomes "3.50" and gives
            // 3.5. If parsing fails the price stays 0, so the row shows a zero total.
            itemPrice = Double.parseDouble(item.getPrice().replace("$", "").replace(",", "."));
        } catch (NumberFormatException e) {
            Log.e(TAG, "Invalid price " + item.getPrice());
        }

        TextView txtPriceCount = (TextView) rowView.findViewById(R.id.shopping_item_price_count);
        txtPriceCount.setTypeface(typeFace);
        // Formatted with the default locale's number format, e.g. count 2 at 3.5 gives "2 @ $3.5",
        // and the line total below gives "$7".
        txtPriceCount.setText(item.getCount() + " @ $" + DecimalFormat.getNumberInstance().format(itemPrice));
        txtPriceCount.setTextColor(appTheme.getListHeaderColor());

        TextView txtPrice = (TextView) rowView.findViewById(R.id.shopping_item_price);
        txtPrice.setTypeface(typeFace);
        txtPrice.setText("$" + DecimalFormat.getNumberInstance().format(
                item.getCount() * itemPrice));
        txtPrice.setTextColor(appTheme.getListHeaderColor());

        ImageView viewRemove = (ImageView) rowView.findViewById(R.id.shopping_item_remove);
        // The position is stored on the view and reset on every bind, because a recycled row may
        // now stand for a different position.
        viewRemove.setTag(position);
        viewRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int deleteId = (Integer) v.getTag();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Delete item from shopping cart?")
                        .setCancelable(false)
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        dialog.cancel();
                                    }
                                })
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialogI, final int id) {
                                        // Deletes the position read from the tag when the icon was
                                        // tapped, not the one this row was first built for.
                                        delete(deleteId);
                                        dialogI.cancel();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        final EditText editItemCount = (EditText) rowView.findViewById(R.id.shopping_item_count);
        editItemCount.setTypeface(typeFace);
        editItemCount.setTextColor(appTheme.getListHeaderColor());
        editItemCount.setTag(position);
        editItemCount.setInputType(InputType.TYPE_CLASS_NUMBER);
        editItemCount.setText(String.valueOf(item.getCount()));
        editItemCount.setBackgroundResource(R.drawable.input_background);

        // Looked up once per bind so that the count dialog below can update the footer; this
        // throws if setFooterView was never called.
        final TextView txtSubtotalPrice = (TextView) footerView.findViewById(R.id.txt_subtotal_price);
        editItemCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                final EditText editText = new EditText(getContext());
                editText.setText(editItemCount.getText());
                // Puts the cursor after the prefilled count so that typing appends to it.
                editText.setSelection(editText.getText().length());

                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText.setSelection(editText.getText().length());
                builder.setMessage("Enter item count")
                        .setCancelable(false)
                        .setView(editText)
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        dialog.cancel();
                                    }
                                })
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialogI, final int id) {
                                        // count stays 0 when the text is empty or not a valid int,
                                        // for example too large. A count of zero or less leaves
                                        // everything unchanged, and the dialog just closes.
                                        int count = 0;
                                        try {
                                            count = Integer.parseInt(editText.getText().toString());
                                        } catch (Exception ex) {
                                        }
                                        if (count > 0) {
                                            editItemCount.setText(String.valueOf(count));
                                            // The tag holds the row position. The same index is
                                            // used for the application cart's list and for values,
                                            // and both items get the new count.
                                            Integer tag = (Integer) editItemCount.getTag();
                                            List<ShoppingCartItemOld> shoppingCart = NorranexApplication.getInstance()
                                                    .getShoppingCart().getItems();
                                            ShoppingCartItemOld curItem = shoppingCart.get(tag);
                                            curItem.setCount(count);
                                            // After the counts are set, the footer subtotal is
                                            // rebuilt from the whole application cart, not from
                                            // values, with the sign placed after the number, e.g.
                                            // a total of 7 shows "7$".
                                            ShoppingCartItemOld changedItem = values.get(tag);
                                            changedItem.setCount(count);
                                            // recalculate sub total
                                            txtSubtotalPrice.setText(DecimalFormat.getNumberInstance()
                                                    .format(calcSubTotal()) + "$");
                                        }
                                        dialogI.cancel();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Reapplied on every bind, so the footer text follows the current app typeface.
        txtSubtotalPrice.setTypeface(typeFace);

        return rowView;
    }

    /**
     * Removes by index from the application cart, then refreshes the cart view and redraws this
     * adapter. Any exception, such as an index out of range, is logged and not rethrown.
     */
    private void delete(int position) {
        try {
            NorranexApplication.getInstance().getShoppingCart().remove(position);
            shoppingCartView.refresh();
            this.notifyDataSetChanged();
        } catch (Exception exc) {
            Log.e(TAG, "On item delete.", exc);
        }
    }

    /**
     * Sums count times price over the application cart in BigDecimal, after removing spaces and
     * "$" from each price and turning a comma into a period. For example "$1,25" with count 4 adds
     * 5.00. An item whose price can't be parsed is logged and left out of the total, and the sum
     * is returned as a double.
     */
    private double calcSubTotal() {
        BigDecimal total = BigDecimal.ZERO;
        List<ShoppingCartItemOld> shoppingCart = NorranexApplication.getInstance().getShoppingCart()
                .getItems();
        for (ShoppingCartItemOld item : shoppingCart) {
            try {
                BigDecimal price = new BigDecimal(item.getPrice().replace(" ", "")
                        .replace("$", "").replace(",", "."));
                BigDecimal count = new BigDecimal(item.getCount());
                total = total.add(count.multiply(price));
            } catch (Exception exc) {
                Log.e(TAG, "Wrong price format " + item.getPrice(), exc);
            }
        }
        return total.doubleValue();
    }
}
