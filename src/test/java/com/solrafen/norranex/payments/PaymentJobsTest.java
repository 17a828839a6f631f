/*
 * Runs the app's payment flows end to end under Robolectric, against the BackendServer and
 * StripeServer test servers. setUp starts both servers, sets a 10 % tax rate and 5.00 shipping on
 * the backend, starts the activity with CONFIG, clears the rows left in data sources 8, -2 and -5,
 * then signs up and logs in a user. Tests drive the UI through the bottom tabs, taps on visible
 * text and the action bar's submit item. They check results in three places: texts on the screen,
 * rows of the local data sources read through rows(), and the orders and cards that the backend
 * records. Waiting for a dialog that carries a message is how a test syncs with a submit.
 */
package com.solrafen.norranex.payments;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.design.internal.BottomNavigationMenuView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.AppStarter;
import com.solrafen.norranex.FormTestSupport;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.backend.BackendServer;
import com.solrafen.norranex.backend.Payments;
import com.solrafen.norranex.backend.StripeServer;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.PaymentControl;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.SyncCallResult;
import com.solrafen.norranex.network.commands.SaveCardCommand;
import com.solrafen.norranex.payments.stripe.StripeCard;
import com.solrafen.norranex.payments.stripe.StripePayment;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.view.SCardInputView;
import com.solrafen.norranex.ui.view.SImageView;
import com.solrafen.norranex.ui.view.advanced.list.view.SAdvancedCardListView;
import com.solrafen.norranex.ui.view.advanced.list.view.SAdvancedListView;
import com.solrafen.norranex.ui.view.advanced.list.view.SShoppingCartView;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.utils.LoginUtils;
import com.stripe.model.Token;
import com.stripe.net.RequestOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.solrafen.norranex.FormTestSupport.texts;
import static com.solrafen.norranex.FormTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Payments from the app's start, against the backend stand-in and Stripe's stand-in (which refuses cards
 * until a test sets it to accept): a shop of products (local data source 8) whose rows add themselves to
 * the shopping cart (data source -2); the cart with its payment form; a payment form with a card input
 * that offers the user's saved cards.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {

    /**
     * Shared start of a Label control's JSON; it ends in ", " so that the control's own members
     * can follow inside the same braces.
     */
    private static final String LABEL = "\"controlType\": \"Label\", \"color\": " + FormTestSupport.COLOR + ", \"fontSize\": 14, ";

    /**
     * Three tabs in bottom-bar order 0, 1, 2, the indexes that showTab uses. Tab 0 is a shop list
     * over data source 8 whose AddToCartButton takes id, name and price from the row. Tab 1 is a
     * cart over -2 whose pay form has four calculated amounts and then four card fields. Tab 2 is
     * a payment form tab whose card input has a detail form with the same four fields.
     */
    private static final String CONFIG = FormTestSupport.config(
            "\"paymentSettings\": {\"gateway\": \"Stripe\", \"currency\": \"USD\", \"currencySymbol\": \"$\","
                    + " \"publishableKey\": \"pk_test_standin\", \"taxEnabled\": 1, \"shippingEnabled\": 1},"
                    + "\"dataSources\": ["
                    + dataSource(8, "itemId", "name", "price")
                    + "," + dataSource(-2, "norranex_userid", "itemId", "name", "price", "quantity") + "],",
            "{\"tabType\": \"AdvancedListTab\", \"tabId\": \"shop\", \"tabName\": \"Shop\", \"title\": \"Shop\","
                    + " \"control\": {\"listId\": \"products\", \"dataSourceId\": 8, \"listCellView\": {\"cellHeight\": 44,"
                    + "  \"cellControls\": ["
                    + "   {" + LABEL + "\"controlId\": \"productName\", " + FormTestSupport.frame(4, 36) + ", \"text\": \"<name>\"},"
                    + "   {\"controlType\": \"AddToCartButton\", \"controlId\": \"addToCart\", \"title\": \"Add\","
                    + "    \"frame\": {\"top\": 4, \"left\": 220, \"width\": 90, \"height\": 36},"
                    + "    \"itemIdFieldId\": \"itemId\", \"itemNameFieldId\": \"name\", \"itemPriceFieldId\": \"price\"}"
                    + "]}}},"
                    + "{\"tabType\": \"UniversalFormTab\", \"tabId\": \"cartTab\", \"tabName\": \"Cart\", \"title\": \"Cart\","
                    + " \"controls\": [{\"controlType\": \"ShoppingCartControl\", \"controlId\": \"cart\", "
                    + FormTestSupport.frame(10, 400) + ", \"showPayButton\": 1,"
                    + "  \"standardPaymentFormView\": {\"title\": \"Pay\", \"controls\": ["
                    + amount("subtotal", "SUBTOTAL()", 10) + "," + amount("tax", "TAX_AMOUNT()", 50) + ","
                    + amount("shipping", "SHIPPING_AMOUNT()", 90) + "," + amount("total", "TOTAL()", 130) + ","
                    + cardField("cardNumber", 170) + "," + cardField("expirationMonth", 210) + ","
                    + cardField("expirationYear", 250) + "," + cardField("code", 290) + "]},"
                    + "  \"control\": {\"listId\": \"cartList\", \"dataSourceId\": -2, \"frameType\": \"framedView\","
                    + "   \"permissions\": {\"allowChangeToOwner\": 0, \"delete\": [\"general\"]},"
                    + "   \"listCellView\": {\"cellHeight\": 44, \"cellControls\": ["
                    + "   {" + LABEL + "\"controlId\": \"cartName\", " + FormTestSupport.frame(4, 36) + ", \"text\": \"<name>\"},"
                    + "   {" + LABEL + "\"controlId\": \"cartQuantity\", \"frame\": {\"top\": 4, \"left\": 220, \"width\": 90, \"height\": 36}, \"text\": \"<quantity>\"}"
                    + "]}}}]},"
                    + "{\"tabType\": \"PaymentFormTab\", \"tabId\": \"payTab\", \"tabName\": \"Pay\", \"title\": \"Pay\","
                    + " \"paymentSourceType\": \"inputFields\", \"controls\": [{\"controlType\": \"AdvancedCardInput\","
                    + "  \"controlId\": \"card\", " + FormTestSupport.frame(10, 120) + ", \"title\": \"Card\", \"placeHolder\": \"No card\","
                    + "  \"cardNumberCtrlId\": \"cardNumber\", \"expirationMonthCtrlId\": \"expirationMonth\","
                    + "  \"expirationYearCtrlId\": \"expirationYear\", \"codeCtrlId\": \"code\","
                    + "  \"detailTemplateView\": {\"title\": \"Card\", \"controls\": ["
                    + cardField("cardNumber", 10) + "," + cardField("expirationMonth", 50) + ","
                    + cardField("expirationYear", 90) + "," + cardField("code", 130) + "]}}]}");

    private BackendServer backend;
    private StripeServer stripe;
    /**
     * Set in setUp; every view search starts at its decor view.
     */
    private TabBottomAppActivity activity;
    /**
     * The signed-up user's id as a string, compared with order owners and used as the key for the
     * user's cards.
     */
    private String userId;

    @Before
    public void setUp() throws Exception {
        backend = FormTestSupport.startBackend(CONFIG);
        // The Stripe server listens on the port of the app's stripeApiBase string resource, so the
        // app's Stripe calls reach it.
        stripe = StripeServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.stripeApiBase)).getPort());
        backend.payments().useStripe(stripe);
        // With tax at 10 and shipping at 5.00, a subtotal of 4.00 gives 0.40 tax and a total of
        // 9.40, as the cart test expects.
        backend.payments().setTaxRate(null, null, "10");
        backend.payments().setShipping(null, "5.00");

        activity = AppStarter.start(CONFIG);
        // the local database outlives a test
        for (int dataSourceId : new int[]{8, -2, -5}) {
            for (DatasourceItem item : rows(dataSourceId)) {
                DataSourceManager.getInstance().remove(dataSourceId, item.getPrimaryKey());
            }
        }
        // The sign-up response is parsed as login info and logged in with the same password, so
        // the app's later requests run as this user.
        SyncCallResult signUp = NewNorranexRequestor.getSharedInstance().signupUser("ann@example.com", "secret-word",
                "Ann", null, null, null, null, null, null, null, NorranexApplication.getConfig().getAppId(), null);
        LoginUtils.loginUser(UserLoginInfo.parseFromString(signUp.validResponse), "secret-word");
        userId = String.valueOf(NorranexApplication.getInstance().getUserInfo().getID());
    }

    @After
    public void tearDown() {
        // Stops the app and both servers; setUp starts fresh ones for each test.
        AppStarter.stop();
        backend.stop();
        stripe.stop();
    }

    @Test
    public void itemsAddedToTheCartShowWithTheirTotalAndRemovingOneUpdatesIt() throws Exception {
        // Rows go straight into the products data source, without the UI; the shop list shows them
        // once its tab is shown.
        addRow(8, "itemId", "pen", "name", "Pen", "price", "2.50");
        addRow(8, "itemId", "pad", "name", "Pad", "price", "4.00");
        SAdvancedListView products = showTab(0, SAdvancedListView.class);
        // One Add button per row; the cart rows are written after the clicks return, so the test
        // waits for both.
        for (View add : views(products, "Add")) {
            add.performClick();
        }
        AppStarter.idleUntil("both products are in the cart", () -> rows(-2).size() == 2);

        SShoppingCartView cart = showTab(1, SShoppingCartView.class);
        List<String> texts = texts(cart);
        // Each row shows quantity 1, and the cart's total of 2.50 + 4.00 is shown with the
        // currency symbol as $6.50.
        assertTrue(texts.toString(), texts.contains("Pen") && texts.contains("Pad") && texts.contains("1"));
        assertTrue(texts.toString(), texts.contains("$6.50"));

        // in edit mode each row can be deleted: the pen goes
        tap(cart, "Edit");
        // The first delete button found is pressed; layout() then runs so that the list shows the
        // change before its texts are read.
        cart.findViewById(R.id.delete_button).performClick();
        layout();
        texts = texts(cart);
        assertTrue(texts.toString(), !texts.contains("Pen") && texts.contains("$4.00"));
        // The screen changes at once, but the cart data source is updated later, so its row count
        // is waited for.
        AppStarter.idleUntil("the pen leaves the cart data source", () -> rows(-2).size() == 1);

        // the checkout form shows the tax (10 %) and shipping (5.00) that the backend works out, and the total
        tap(cart, "Done");
        // The first four texts are subtotal, tax, shipping and total, in the config's order: 4.00,
        // then 4.00 × 10 % = 0.40, then 5.00, then 4.00 + 0.40 + 5.00 = 9.40.
        assertEquals(Arrays.asList("4.00", "0.40", "5.00", "9.40"), texts(checkout()).subList(0, 4));
    }

    @Test
    public void aPaymentFailsUntilStripeAcceptsItThenTheOrderGoesToTheBackend() throws Exception {
        // A cart row of quantity 2 at 4.00, owned by the logged-in user.
        addRow(-2, "norranex_userid", userId, "itemId", "pad", "name", "Pad", "price", "4.00", "quantity", "2");
        FormView pay = checkout();
        typeCard(pay, "4242424242424242");

        // The Stripe server still refuses here, so this payment fails and the backend records no
        // order.
        submit();
        assertEquals("Payment error", dialogMessage());
        assertTrue(backend.payments().orders().isEmpty());
        // Dismissing lets the next submit's dialog become the latest one; idle() finishes the
        // dismissal.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        AppStarter.idle();

        stripe.setAccepting(true);
        submit();
        assertEquals("Payment successful", dialogMessage());
        Payments.Order order = backend.payments().orders().get(0);
        assertEquals(userId, order.userId);
        assertEquals("pad", order.itemId);
        // 2 × 4.00 = 8.00, tax at 10 % is 0.80 and shipping 5.00, so the total is 13.80; the tax
        // is stored with the currency symbol, the total without it.
        assertEquals("13.80", order.totalAmount);
        assertEquals("$0.80", order.taxAmount);
        AppStarter.idleUntil("the paid cart is emptied", () -> rows(-2).isEmpty());
    }

    @Test
    public void savedCardsAreListedAndDeletedAndABadCardNumberIsRefused() throws Exception {
        // a card saved before, as the app saves one: a Stripe token, then saveCard
        stripe.setAccepting(true);
        StripeCard card = new StripeCard();
        card.setNumber("4242424242424242");
        card.setExpMonth(12);
        card.setExpYear(2031);
        card.setCVC("123");
        // The token is made with the publishable key from CONFIG's payment settings, and its id is
        // saved with the backend for this user; a response containing card_ shows that a card was
        // created.
        Token token = new StripePayment(new RequestOptions.RequestOptionsBuilder().setApiKey("pk_test_standin").build()).createToken(card);
        assertTrue(NewNorranexRequestor.getSharedInstance().saveCard(new SaveCardCommand.SaveCardCommandBuilder("42", userId)
                .setStripeToken(token.getId()).build()).validResponse.contains("card_"));

        // the card input offers it (getUserCards), and so does the list of the user's cards
        SCardInputView input = showTab(2, SCardInputView.class);
        // The card input loads the user's cards later and shows each number masked: three groups
        // of stars, then the last four digits.
        AppStarter.idleUntil("the saved card is shown", () -> texts(input).contains("**** **** **** 4242"));
        tap(input, "My cards");
        SAdvancedCardListView cards = AppStarter.findVisible(activity.getWindow().getDecorView(), SAdvancedCardListView.class);
        AppStarter.idleUntil("the card list shows the saved card", () -> texts(cards).contains("**** **** **** 4242"));
        SImageView brand = AppStarter.findVisible(cards, SImageView.class);
        // The brand's image is set later, so the test waits until the image view holds a
        // BitmapDrawable.
        AppStarter.idleUntil("the card shows its brand's image", () -> brand.getDrawable() instanceof BitmapDrawable);

        // a new card whose number fails the check digit is refused on the screen
        tap(cards, "Add");
        FormView add = AppStarter.currentFormView(activity);
        // Differs from the accepted number only in its last digit, so the Luhn check digit fails;
        // afterwards data source -5 still holds only the one saved card.
        typeCard(add, "4242424242424241");
        submit();
        assertEquals("The card data that you entered is invalid", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertEquals(1, rows(-5).size());

        // back on the list, the saved card is deleted, with the backend too
        activity.onBackPressed();
        assertEquals("Do you want to save data in form fields?", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        layout();
        SAdvancedCardListView list = AppStarter.findVisible(activity.getWindow().getDecorView(), SAdvancedCardListView.class);
        tap(list, "Edit");
        list.findViewById(R.id.delete_button).performClick();
        // Deleting the card in edit mode removes it from the backend, which is waited for, and
        // then from data source -5.
        AppStarter.idleUntil("the backend forgets the card", () -> backend.payments().cardsOf(userId).isEmpty());
        assertTrue(rows(-5).isEmpty());

        // a new card is kept without its security code
        tap(list, "Add");
        typeCard(AppStarter.currentFormView(activity), "4242424242424242");
        submit();
        AppStarter.idleUntil("the new card is kept", () -> rows(-5).size() == 1);
        // The kept row holds the full card number, but no field holds 123, the security code that
        // was typed.
        Map<String, String> kept = rows(-5).get(0).getRawValues();
        assertEquals("4242424242424242", kept.get("Number"));
        assertFalse(kept.toString(), kept.containsValue("123"));
    }

    // ================= helpers ==============================

    private static String dataSource(int id, String... fields) {
        // Builds a local spreadsheet data source whose guid and name are both ds plus the id, e.g.
        // dataSource(8, "itemId") gives ds8 with one field itemId; every field has type text.
        StringBuilder json = new StringBuilder("{\"id\": " + id + ", \"guid\": \"ds" + id + "\", \"name\": \"ds" + id
                + "\", \"type\": \"spreadsheet\", \"settings\": {\"common\": {\"scope\": \"local\", \"dataId\": " + id
                + "}}, \"fields\": [");
        for (int i = 0; i < fields.length; i++) {
            // Puts a separator before every field except the first.
            json.append(i > 0 ? ", " : "").append("{\"Id\": \"").append(fields[i]).append("\", \"Name\": \"")
                    .append(fields[i]).append("\", \"FieldType\": \"text\"}");
        }
        return json.append("]}").toString();
    }

    private static String amount(String id, String formula, int top) {
        // A NumberCalculatedField whose id and name are both the given id, computed from a formula
        // such as TOTAL(); top sets its vertical position, and its height is 36.
        return "{\"controlType\": \"NumberCalculatedField\", \"controlId\": \"" + id + "\", \"name\": \"" + id + "\","
                + " \"formula\": \"" + formula + "\", " + FormTestSupport.frame(top, 36) + "}";
    }

    private static String cardField(String paymentField, int top) {
        // A text input whose paymentField marks which card value it holds; id, name and
        // paymentField share one value, which is the name typeCard uses to reach the field.
        return "{\"controlType\": \"TextInput\", \"controlId\": \"" + paymentField + "\", \"name\": \"" + paymentField + "\","
                + " \"scrollable\": \"0\", \"dataType\": \"text\", \"paymentField\": \"" + paymentField + "\", "
                + FormTestSupport.frame(top, 36) + "}";
    }

    /** Adds a row of field, value pairs to the local data source. */
    private static void addRow(int dataSourceId, String... fieldsAndValues) throws Exception {
        Map<String, String> values = new HashMap<>();
        // Arguments alternate between field and value; an odd count throws
        // ArrayIndexOutOfBoundsException, and a repeated field keeps its last value.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            values.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        assertTrue(DataSourceManager.getInstance().add(dataSourceId, values).isSuccess());
    }

    private static List<DatasourceItem> rows(int dataSourceId) {
        SelectDataQuery all = new SelectDataQuery();
        all.setDataSourceId(dataSourceId);
        // The checked exception from selectSync is wrapped, so callers, including the lambdas
        // given to idleUntil, need not handle it.
        try {
            return DataSourceManager.getInstance().selectSync(all).getItems();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the cart and its checkout: the payment form, once its amounts are worked out. */
    private FormView checkout() {
        tap(showTab(1, SShoppingCartView.class), "Checkout");
        // Waits until the current form is the payment form and its fourth text, the total, has
        // been filled, which happens after the form opens.
        AppStarter.idleUntil("the payment form shows its total", () -> {
            FormView form = AppStarter.currentFormView(activity);
            return form != null && form.getControl() instanceof PaymentControl && !texts(form).get(3).isEmpty();
        });
        return AppStarter.currentFormView(activity);
    }

    /** Taps the form's submit item of the action bar (Pay, Save). */
    private void submit() {
        // The submit item is found by its id; a false result means no item has that id, which
        // fails the test.
        assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(101, 0));
    }

    /** Types the card number, expiry 12/2031 and code 123 into the form's card fields. */
    private static void typeCard(FormView form, String number) {
        type(form, "cardNumber", number);
        type(form, "expirationMonth", "12");
        type(form, "expirationYear", "2031");
        type(form, "code", "123");
    }

    private static String dialogMessage() {
        // (the progress of a submit is a dialog without a message)
        AppStarter.idleUntil("a message is shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !TextUtils.isEmpty(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private <T extends View> T showTab(int index, Class<T> type) {
        BottomNavigationMenuView tabs = AppStarter.findVisible(activity.getWindow().getDecorView(),
                BottomNavigationMenuView.class);
        // The menu view's children are the tabs in config order; layout() then runs so that the
        // new tab's views exist before the search.
        tabs.getChildAt(index).performClick();
        layout();
        T view = AppStarter.findVisible(activity.getWindow().getDecorView(), type);
        assertNotNull("the tab shows a " + type.getSimpleName(), view);
        return view;
    }

    private void layout() {
        // Five rounds of measure and layout at 480 × 800, each followed by idle, so that views
        // added during one round are measured in the next.
        for (int i = 0; i < 5; i++) {
            View decor = activity.getWindow().getDecorView();
            decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 480, 800);
            AppStarter.idle();
        }
    }

    /** Taps the first shown button (or other text view) under the root that has the text. */
    private void tap(View root, String text) {
        // get(0) throws if no shown text view has the text, which fails the test.
        views(root, text).get(0).performClick();
        layout();
    }

    /** The shown text views under the root that have the text. */
    private static List<View> views(View root, String text) {
        List<View> found = new ArrayList<>();
        // A view that is not VISIBLE is skipped along with its whole subtree; text must match in
        // full, exactly.
        if (root.getVisibility() == View.VISIBLE) {
            if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
                found.add(root);
            }
            if (root instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                    found.addAll(views(((ViewGroup) root).getChildAt(i), text));
                }
            }
        }
        return found;
    }
}
