/*
 * Adds a product row to the shopping cart data source when its button is clicked. A click with no
 * item does nothing. A user who is not logged in gets a dialog that leads to the login form.
 * Otherwise the cart is queried asynchronously for a row that matches the user, the product data
 * source and the primary key, and only when none matches does the success callback add a row with
 * quantity 1 plus the mapped product fields.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.config.controls.AddToCartButton;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.DataSourceAddResult;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.ui.fragments.LoginFragment;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SAddToCartClickListener implements Executor {

	private static final String TAG = SAddToCartClickListener.class.getSimpleName();

	private Context context;
	private AddToCartButton control;
	private DatasourceItem datasourceItem;
	private String userId;
	private String productDSId;
	private String productPK;

	public SAddToCartClickListener(Context context, AddToCartButton control, DatasourceItem datasourceItem) {
		this.context = context;
		this.control = control;
		this.datasourceItem = datasourceItem;

		// The user id is captured here and reused both in the cart query and in the added row.
		userId = String.valueOf(NorranexApplication.getInstance().getUserInfo().getID());
		// A null item leaves the product ids null; execute then returns without doing anything.
		if (datasourceItem != null) {
			productDSId = String.valueOf(datasourceItem.getDataSourceId());
			productPK = datasourceItem.getPrimaryKey();
		}
	}

	@Override
	public void execute() {
		if (datasourceItem != null) {
			if (!userIsAuthorized()) {
				showNeedToLoginDialog();
			} else {
				checkItemsInCart();
			}
		}
	}

	private boolean userIsAuthorized() {
		final UserLoginInfo userInfo = NorranexApplication.getInstance().getUserInfo();
		// This compares identity with the EMPTY_USER sentinel, not equals, so only that exact
		// object counts as logged out.
		return userInfo != UserLoginInfo.EMPTY_USER;
	}

	private void showNeedToLoginDialog() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setTitle(Utils.getLocalString("warning", "Warning"));
		alertBuilder.setMessage(Utils.getLocalString("loginAlertText", "Log in to your account to complete this action"));
				alertBuilder.setPositiveButton(Utils.getLocalString("loginButton", "Login"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showLoginForm();
					}
				}).setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel only closes the dialog; because the dialog is not cancelable, one
						// of the two buttons must be pressed.
						return;
					}
				}).setCancelable(false).show();
	}

	private void showLoginForm() {
		// The context must be an Activity for this cast to work.
		FragmentTransaction ft = ((Activity) context).getFragmentManager().beginTransaction();
		Config config = NorranexApplication.getConfig();
		// A configured default login form is pushed first; a blank id falls back to showing
		// LoginFragment as a dialog.
		if (StringUtils.isNotBlank(config.getDefaultLoginFormId())){
			SFormValue sFormValue = new SFormValue(config.getDefaultLoginFormId());
			NorranexApplication.getFormManager().pushForm(sFormValue);
		} else {
			LoginFragment loginFragment = new LoginFragment();
			loginFragment.show(ft, "user_info_fragment");
		}
	}

	private void checkItemsInCart() {
		DataSourceManager.getInstance().select(composeItemInCartQuery(), new AsyncHandler<DataSourceSelectResult> () {
			@Override
			public void onSuccess(DataSourceSelectResult result) {
				// Only zero matches leads to an add. An item already in the cart ends with no
				// message, and query errors are only logged.
				if (result.getTotal() == 0) {
					addToShoppingCart();
				}
			}

			@Override
			public void onError(Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		});
	}

	private SelectDataQuery composeItemInCartQuery() {
		SelectDataQuery resultQuery = new SelectDataQuery();
		// The same id, -2, is passed to add() in addToShoppingCart, so the check and the insert
		// use one data source.
		resultQuery.setDataSourceId(-2);

		DataSource shoppingCartDS = NorranexApplication.getConfig().getDataSourceById(resultQuery.getDataSourceId());
		// When that data source is not found, no where items are set, so the query has no filter.
		if (shoppingCartDS != null) {
			List<WhereItem> whereItems = new ArrayList<WhereItem>();
			//userId
			DataField userIdField = shoppingCartDS.getFieldById("norranex_userid");
			// The three equality conditions are joined with AND: for user 42, source 7 and key
			// "abc", a row counts only if all three match.
			whereItems.add(new WhereItem(userIdField, AdvancedSearchCondition.EQUALS, userId,
					"AND"));
			//productDSId
			DataField productDSIdField = shoppingCartDS.getFieldById("referenceDataSource");
			whereItems.add(new WhereItem(productDSIdField, AdvancedSearchCondition.EQUALS, productDSId,
					"AND"));
			//productPK
			DataField productPKField = shoppingCartDS.getFieldById("referenceRowPrimaryKey");
			whereItems.add(new WhereItem(productPKField, AdvancedSearchCondition.EQUALS, productPK,
					"AND"));
			resultQuery.setWhereItems(whereItems);
		}
		return resultQuery;
	}

	private void addToShoppingCart() {
		try {
			// This add runs synchronously inside the query callback. A failed result shows
			// nothing, and exceptions are only logged.
			DataSourceAddResult result = DataSourceManager.getInstance().add(-2,
					composeShoppingCartValues());
			if (result.isSuccess()) {
				Toast.makeText(context, Utils.getLocalString("addToCartMessage",
						"This item will be added to your shopping cart."), Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Log.e(TAG, "on addToShoppingCart", e);
		}
	}

	private Map<String, String> composeShoppingCartValues() {
		Map<String, String> resultValues = new HashMap<>();

		resultValues.put("norranex_userid", userId);
		resultValues.put("referenceDataSource", productDSId);
		resultValues.put("referenceRowPrimaryKey", productPK);
		resultValues.put("quantity", "1");

		Map<String, SValue> itemValues = datasourceItem.getValues();
		// Each mapping copies the string form of a product field into a cart field; for example,
		// price 9.99 mapped to cart_price stores "9.99", and a product field that is absent stores
		// "". Later puts win, so a mapping whose cart field id equals one of the four fixed keys
		// replaces that key's value.
		for (AddToCartButton.ShoppingCartMappingItem mappingItem : control.getShoppingCartMapping()) {
			String productFieldId = mappingItem.productsFieldId;
			if (itemValues.containsKey(productFieldId)) {
				resultValues.put(mappingItem.shoppingCartFieldId, itemValues.get(productFieldId).toString());
			} else {
				resultValues.put(mappingItem.shoppingCartFieldId, "");
			}

		}
		return resultValues;
	}
}
