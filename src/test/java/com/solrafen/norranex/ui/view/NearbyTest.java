/*
 * Covers three location and search tabs, each against a local BackendServer built from the test's
 * config: a NearbyNoCategories tab, a Nearby tab with a category, and a Search tab over one
 * website. Each test adds businesses to the server's places, starts the app and, where needed,
 * grants location permissions and sets the device location. It then repeatedly lays out the window
 * and polls its visible texts until the expected names appear. Order is checked by comparing the
 * indexes of texts, clickText taps views by their label, and layout forces a 480 by 800 layout.
 */
package com.solrafen.norranex.ui.view;

import android.Manifest;
import android.app.Application;
import android.app.DialogFragment;
import android.net.Uri;
import android.support.design.internal.BottomNavigationMenuView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.AppStarter;
import com.solrafen.norranex.FormTestSupport;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.backend.BackendServer;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.SyncCallResult;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.utils.LoginUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Nearby businesses (a NearbyNoCategories tab over the businesses the backend keeps for it):
 * the list shows them nearest first with their distance; a business shows its reviews, and a review
 * the user adds shows among them. A Nearby category and the Search control ask Google's search services,
 * here the backend stand-in at the googleSearchBase setting.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyTest {

    /**
     * Home is the first tab, so the food tab is the second item of the bottom navigation, which is
     * clicked by index 1 below.
     */
    private static final String CONFIG = FormTestSupport.config("",
            "{\"tabType\": \"Custom\", \"tabId\": \"home\", \"tabName\": \"Home\", \"title\": \"Home\", \"controls\": []},"
            + "{\"tabType\": \"NearbyNoCategories\", \"tabId\": \"food\", \"tabName\": \"Food\", \"title\": \"Food\","
            + " \"dataSource\": \"Norranex\"}");

    private BackendServer backend;

    @After
    public void tearDown() {
        AppStarter.stop();
        if (backend != null) {
            backend.stop();
        }
    }

    @Test
    public void nearbyBusinessesListAndTheirReviewsTakeANewOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        backend = BackendServer.start(Uri.parse(app.getString(R.string.processorUrl)).getPort(),
                new JsonParser().parse(CONFIG).getAsJsonObject());
        // Both businesses belong to the food tab; only Cafe Einstein gets a review, which is by
        // Bob.
        backend.places().addBusiness("food", "Curry 36", "Currywurst", "Mehringdamm 36", "Berlin", 52.4934, 13.3878, "030 2517368");
        backend.places().addBusiness("food", "Cafe Einstein", "Coffee house", "Unter den Linden 42", "Berlin", 52.5172, 13.3853, "030 2043632");
        backend.places().addReview("Cafe Einstein", 52.5172, 13.3853, "Bob", 4, "Good coffee");
        // Location permissions are granted before the app starts, so the tab can read the location
        // set below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TabBottomAppActivity activity = AppStarter.start(CONFIG);
        // The user is signed up and logged in so that the review added later shows under the name
        // Ann.
        SyncCallResult signUp = NewNorranexRequestor.getSharedInstance().signupUser("ann@example.com", "secret-word", "Ann",
                null, null, null, null, null, null, null, NorranexApplication.getConfig().getAppId(), null);
        LoginUtils.loginUser(UserLoginInfo.parseFromString(signUp.validResponse), "secret-word");
        // From this point, Cafe Einstein is about 0.5 km away and Curry 36 about 2.6 km, since a
        // degree of latitude is about 111 km and a degree of longitude at this latitude about 68
        // km. These are the two distances asserted, and they also give the expected order.
        AppStarter.setLocation(52.5163, 13.3777);

        final View decor = activity.getWindow().getDecorView();
        AppStarter.findVisible(decor, BottomNavigationMenuView.class).getChildAt(1).performClick();
        // Layout is forced on each poll because the list views only get children once they are
        // laid out.
        AppStarter.idleUntil("the businesses list", () -> {
            layout(decor);
            return AppStarter.texts(decor).contains("Curry 36");
        });
        List<String> texts = AppStarter.texts(decor);
        assertTrue(texts.toString(), texts.indexOf("Cafe Einstein") < texts.indexOf("Curry 36"));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("0.5 km", "2.6 km")));

        ListView list = AppStarter.findVisible(decor, ListView.class);
        // Row 0 is Cafe Einstein, the nearest business, whose description Coffee house is what the
        // test waits for next.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppStarter.idleUntil("the business shows", () -> AppStarter.texts(decor).contains("Coffee house"));
        // Clicks every visible text reading Reviews, which opens the review list.
        clickText(decor, "Reviews");
        AppStarter.idleUntil("its reviews", () -> {
            layout(decor);
            return AppStarter.texts(decor).contains("Good coffee");
        });

        AppStarter.findVisible(decor, ReviewListView.class).findViewById(R.id.btn_add_review).performClick();
        AppStarter.idle();
        // The add-review dialog is found by its fragment tag once the idle above has committed it.
        View form = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("add_review_fragment")).getView();
        ((RatingBar) form.findViewById(R.id.review_rating)).setRating(5);
        ((EditText) form.findViewById(R.id.review_text)).setText("Best cake in town");
        form.findViewById(R.id.review_add_button).performClick();
        AppStarter.idleUntil("the new review shows", () -> {
            layout(decor);
            return AppStarter.texts(decor).contains("Best cake in town");
        });
        texts = AppStarter.texts(decor);
        // The new review shows the name of the logged-in user.
        assertTrue(texts.toString(), texts.contains("Ann"));
        // Submitting must also remove the dialog fragment.
        assertNull("the dialog is gone", activity.getFragmentManager().findFragmentByTag("add_review_fragment"));
    }

    @Test
    public void aNearbyCategoryListsItsBusinessesNearestFirst() throws Exception {
        // the category's query goes to the Places search at the googleSearchBase setting: the backend stand-in
        String config = FormTestSupport.config("",
                "{\"tabType\": \"Nearby\", \"tabId\": \"places\", \"tabName\": \"Places\", \"title\": \"Places\","
                + " \"dataSource\": \"Google\"}");
        Application app = RuntimeEnvironment.getApplication();
        backend = FormTestSupport.startBackend(config);
        // The category Coffee carries the query coffee for the places tab.
        backend.places().addCategory("places", "Coffee", "coffee");
        backend.places().addBusiness("places", "Barcomi's", "Coffee roastery", "Sophienstrasse 21", "Berlin", 52.5255, 13.3995, "030 28598363");
        backend.places().addBusiness("places", "Curry 36", "Currywurst", "Mehringdamm 36", "Berlin", 52.4934, 13.3878, "030 2517368");
        backend.places().addBusiness("places", "Cafe Einstein", "Coffee house", "Unter den Linden 42", "Berlin", 52.5172, 13.3853, "030 2043632");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TabBottomAppActivity activity = AppStarter.start(config);
        // Barcomi's is about 1.8 km from this point against about 0.5 km for Cafe Einstein, so
        // Cafe Einstein must come first. Curry 36, described as Currywurst, is expected to be
        // absent from the coffee results.
        AppStarter.setLocation(52.5163, 13.3777);

        final View decor = activity.getWindow().getDecorView();
        AppStarter.idleUntil("the categories", () -> {
            layout(decor);
            return AppStarter.texts(decor).contains("Coffee");
        });
        ListView categories = AppStarter.findVisible(decor, ListView.class);
        // Coffee is the only category, so it is row 0.
        categories.performItemClick(categories.getChildAt(0), 0, 0);
        AppStarter.idleUntil("the businesses of the category", () -> {
            layout(decor);
            return AppStarter.texts(decor).contains("Barcomi's");
        });
        List<String> texts = AppStarter.texts(AppStarter.findVisible(decor, ListView.class));
        assertTrue(texts.toString(), texts.indexOf("Cafe Einstein") < texts.indexOf("Barcomi's"));
        assertFalse(texts.toString(), texts.contains("Curry 36"));
    }

    @Test
    public void theSearchControlListsThePagesOfItsSiteForAQuery() throws Exception {
        // a web search within the site goes to the web search at the googleSearchBase setting: the backend stand-in
        String config = FormTestSupport.config("",
                "{\"tabType\": \"Search\", \"tabId\": \"search\", \"tabName\": \"Search\", \"title\": \"Search\","
                + " \"searchType\": \"web\", \"websiteUrl\": \"http://www.einstein-berlin.de\"}");
        backend = FormTestSupport.startBackend(config);
        // Each business carries a website. Two lie under the configured websiteUrl and Barcomi's
        // is on another site, which the assertions expect to be left out of the results.
        backend.places().addBusiness("food", "Cafe Einstein", "Coffee house", "Unter den Linden 42", "Berlin", 52.5172, 13.3853,
                "030 2043632", "http://www.einstein-berlin.de/unter-den-linden");
        backend.places().addBusiness("food", "Einstein Stammhaus", "Coffee house", "Kurfuerstenstrasse 58", "Berlin",
                52.5023, 13.3563, "030 2639190", "http://www.einstein-berlin.de/stammhaus");
        backend.places().addBusiness("food", "Barcomi's", "Coffee roastery", "Sophienstrasse 21", "Berlin", 52.5255, 13.3995,
                "030 28598363", "http://www.barcomis.de");
        TabBottomAppActivity activity = AppStarter.start(config);

        final View decor = activity.getWindow().getDecorView();
        ((EditText) decor.findViewById(R.id.txt_search)).setText("coffee");
        decor.findViewById(R.id.btn_search).performClick();
        AppStarter.idleUntil("the results", () -> {
            layout(decor);
            return AppStarter.findVisible(decor, ListView.class).getChildCount() > 0;
        });
        List<String> texts = AppStarter.texts(AppStarter.findVisible(decor, ListView.class));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Cafe Einstein", "Einstein Stammhaus")));
        assertFalse(texts.toString(), texts.contains("Barcomi's"));
    }

    /**
     * Walks the whole tree depth first and clicks every TextView whose text matches exactly; it
     * does not stop at the first match.
     */
    private static void clickText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                clickText(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    /**
     * Measures the decor view at exactly 480 by 800 and lays it out, so list views create their
     * row views and their texts can be found.
     */
    private static void layout(View decor) {
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
    }
}
