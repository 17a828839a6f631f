/*
 * Drives the contact screen of a parsed config under Robolectric and checks what its buttons start
 * or fill. setUp loads the config, in which one spreadsheet data source with id 9 is spliced in,
 * and then starts the main activity. The first test pushes a form holding a record of that source
 * and clicks each button in turn, reading the started intents from the activity's shadow in click
 * order. The second test registers the Contacts provider under the contacts authority, answers the
 * picker with contact 7 and reads the filled inputs back. Both tests use the click, text and
 * resolveInfo helpers.
 */
package com.solrafen.norranex.share;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.widget.EditText;

import com.solrafen.norranex.AppStarter;
import com.solrafen.norranex.FormTestSupport;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.values.SFormValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The e-mail, SMS, call, add-to-contacts and social-post buttons of a record's screen start
 * their apps with the record's values; the select-contact button fills the form with a picked contact.
 */
@RunWith(RobolectricTestRunner.class)
public class IntentButtonsTest {

    /**
     * The buttons name data-source fields in angle brackets, so their values come from the
     * record's name, phone, email and company fields; the select-contact button maps picked
     * contact data onto the two inputs in the same way. String.replace swaps the config's empty
     * data-source list for one source with id 9. If FormTestSupport.config emits that text
     * differently, nothing is swapped and no error is raised, and every later lookup of source 9
     * depends on this swap.
     */
    private static final String CONFIG = FormTestSupport.config("",
            "{\"tabType\": \"UniversalFormTab\", \"tabId\": \"contact\", \"tabName\": \"Contact\", \"title\": \"Contact\","
                    + " \"controls\": ["
                    + "  {\"controlType\": \"TextInput\", \"controlId\": \"first\", " + FormTestSupport.frame(10, 30) + ", \"scrollable\": \"0\","
                    + "   \"dataType\": \"text\", \"placeHolder\": \"First name\"},"
                    + "  {\"controlType\": \"TextInput\", \"controlId\": \"mobile\", " + FormTestSupport.frame(50, 30) + ", \"scrollable\": \"0\","
                    + "   \"dataType\": \"text\", \"placeHolder\": \"Mobile\"},"
                    + "  {\"controlType\": \"SelectContactButton\", \"controlId\": \"pick\", " + FormTestSupport.frame(90, 30) + ", \"title\": \"Pick\","
                    + "   \"formulaFields\": [{\"fieldId\": \"first\", \"formula\": \"<personFirstName>\"},"
                    + "                     {\"fieldId\": \"mobile\", \"formula\": \"<personMobilePhoneNumber>\"}]},"
                    + "  {\"controlType\": \"EmailButton\", \"controlId\": \"mail\", " + FormTestSupport.frame(130, 30) + ", \"title\": \"Mail\","
                    + "   \"emailFieldId\": \"<email>\", \"text\": \"Hello\"},"
                    + "  {\"controlType\": \"SendTextButton\", \"controlId\": \"sms\", " + FormTestSupport.frame(170, 30) + ", \"title\": \"SMS\","
                    + "   \"phoneFieldId\": \"<phone>\", \"text\": \"On my way\"},"
                    + "  {\"controlType\": \"CallButton\", \"controlId\": \"call\", " + FormTestSupport.frame(210, 30) + ", \"title\": \"Call\","
                    + "   \"phoneFieldId\": \"<phone>\"},"
                    + "  {\"controlType\": \"AddToContactsButton\", \"controlId\": \"add\", " + FormTestSupport.frame(250, 30) + ", \"title\": \"Add\","
                    + "   \"nameFieldId\": \"<name>\", \"phoneFieldId\": \"<phone>\", \"emailFieldId\": \"<email>\", \"companyFieldId\": \"<company>\"},"
                    + "  {\"controlType\": \"PostTwitterButton\", \"controlId\": \"tweet\", " + FormTestSupport.frame(290, 30) + ", \"title\": \"Tweet\","
                    + "   \"imageUrl\": \"\", \"textFieldId\": \"<name>\"}"
                    + "]}")
            .replace("\"dataSources\": []", "\"dataSources\": [{\"id\": 9, \"guid\": \"people\", \"name\": \"People\", \"type\": \"spreadsheet\","
                    + " \"fields\": [{\"Id\": \"name\", \"Name\": \"Name\", \"FieldType\": \"text\"}, {\"Id\": \"phone\", \"Name\": \"Phone\", \"FieldType\": \"text\"},"
                    + "  {\"Id\": \"email\", \"Name\": \"Email\", \"FieldType\": \"text\"}, {\"Id\": \"company\", \"Name\": \"Company\", \"FieldType\": \"text\"}],"
                    + " \"settings\": {\"common\": {\"scope\": \"local\", \"dataId\": 9}}}]");

    /**
     * A new instance is built by setUp for each test, so started intents never carry over from one
     * test to the next.
     */
    private TabBottomAppActivity activity;

    @Before
    public void setUp() throws Exception {
        // The config is loaded before the activity is built, so the activity's setup sees the
        // contact tab.
        FormTestSupport.load(CONFIG);
        activity = Robolectric.buildActivity(TabBottomAppActivity.class).setup().get();
    }

    @Test
    public void buttonsStartTheirAppsWithTheRecordValues() {
        // the record's screen, as a list opens it
        DatasourceItem record = new DatasourceItem();
        // Ties the record to data source 9, so fillDataSourceItem below can look up each field's
        // definition in that same source.
        record.setDataSourceId(9);
        // Each pair is a field id and its text; the primary key comes first, and the other four
        // ids match the fields spliced into CONFIG that the buttons reference.
        String[][] fields = {{"norranex_primary_key", "1"}, {"name", "Ann Smith"}, {"phone", "+1 555 0100"}, {"email", "ann@example.com"}, {"company", "Acme"}};
        for (String[] field : fields) {
            DataSourceUtils.fillDataSourceItem(NorranexApplication.getConfig().getDataSourceById(9), record, field[0], field[1]);
        }
        SFormValue detail = new SFormValue("contact");
        detail.setDatasourceItem(record);
        // Pushing the value onto the form manager shows the contact form with this record, as a
        // list would; the assertion checks that the shown form holds the same item.
        NorranexApplication.getFormManager().pushForm(detail);
        FormView form = AppStarter.currentFormView(activity);
        assertEquals(record, form.getValue().getDatasourceItem());
        // One shadow serves the whole test, and each getNextStartedActivity call removes the
        // oldest unread started intent, so the checks below must follow the click order.
        ShadowActivity started = shadowOf(activity);

        click(form, "mail");
        // The mail button's started intent wraps the real send intent in EXTRA_INTENT, so the test
        // unwraps it; the address comes from the record's email field and the text from the
        // button's own text.
        Intent mail = started.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("ann@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_TEXT));

        // Registers a fake app for the sms: view intent of the record's phone so the package
        // manager can resolve it; the wrapped intent must carry the same data URI and the button's
        // text as sms_body.
        Intent smsApp = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:+1 555 0100"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(smsApp, resolveInfo("com.example.sms"));
        click(form, "sms");
        Intent sms = started.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(smsApp.getData(), sms.getData());
        assertEquals("On my way", sms.getStringExtra("sms_body"));

        // The call button starts an unwrapped dial intent whose tel data holds the record's phone
        // unchanged, spaces included.
        click(form, "call");
        Intent call = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("+1 555 0100", call.getData().getSchemeSpecificPart());

        // The add-to-contacts intent carries each of the four record fields under its
        // ContactsContract insert key, matching the button's name, phone, email and company
        // references.
        click(form, "add");
        Intent add = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, add.getType());
        assertEquals("Ann Smith", add.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("+1 555 0100", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("ann@example.com", add.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        assertEquals("Acme", add.getStringExtra(ContactsContract.Intents.Insert.COMPANY));

        // Installing the package first lets the tweet button target it; the send intent must be
        // addressed to that package and carry the record's name as text, since the button's text
        // field is the name field.
        PackageInfo twitter = new PackageInfo();
        twitter.packageName = "com.twitter.android";
        shadowOf(activity.getPackageManager()).installPackage(twitter);
        click(form, "tweet");
        Intent tweet = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        assertEquals("com.twitter.android", tweet.getPackage());
        assertEquals("Ann Smith", tweet.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aPickedContactFillsTheForm() {
        // The read-contacts permission is granted and the provider is registered before the click,
        // so the form's lookup of the picked contact reaches Contacts.query.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        FormView form = AppStarter.currentFormView(activity);

        click(form, "pick");
        // The picker is started for a result, so it is read from the for-result queue rather than
        // the plain started-activity queue.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("the button opens the contact picker", picker);
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.intent.getData());

        // Appending 7 gives a contact URI whose path starts with /contacts/, which selects the
        // first branch of Contacts.query.
        Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
        // receiveResult queues the reply against the original request intent,
        // forceSendActivityResults delivers it, and idle runs the work it posts; only after that
        // are the given name and mobile number in the inputs, as the button's formulas map them.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(contact));
        activity.forceSendActivityResults();
        AppStarter.idle();
        assertEquals("Ann", text(form, "first"));
        assertEquals("+1 555 0100", text(form, "mobile"));
    }

    /**
     * Fails with the control id as message when the control is absent, then clicks it and runs the
     * main looper so any intent it starts is recorded before the caller reads it.
     */
    private static void click(FormView form, String controlId) {
        android.view.View button = FormTestSupport.findControl(form, controlId);
        assertNotNull(controlId, button);
        button.performClick();
        AppStarter.idle();
    }

    /**
     * Returns the text of the visible EditText that findVisible finds inside the control; if none
     * is found, the call fails with a null pointer.
     */
    private static String text(FormView form, String controlId) {
        EditText edit = AppStarter.findVisible(FormTestSupport.findControl(form, controlId), EditText.class);
        return edit.getText().toString();
    }

    /**
     * Builds the minimum the shadow package manager needs to match an entry: an activity info with
     * the package name and a class name formed by appending .Main to it.
     */
    private static ResolveInfo resolveInfo(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }

    /** The device's contacts: contact 7, Ann Smith, mobile +1 555 0100. */
    public static class Contacts extends ContentProvider {
        /**
         * Answers by URI and selection arguments; projection and sortOrder are ignored. A contact
         * URI gives a has-phone flag of 1, the phone table gives one mobile number, and a query
         * whose second selection argument is the structured-name item type gives a given name, an
         * empty middle name and a family name. Any other query gets an empty cursor with a data1
         * column, so it finds no rows instead of failing.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor;
            // This branch is tested first; the phone table's URI path lies under /data, so it
            // never matches here.
            if (uri.getPath().startsWith("/contacts/")) {
                cursor = new MatrixCursor(new String[]{ContactsContract.Contacts.HAS_PHONE_NUMBER});
                cursor.addRow(new Object[]{"1"});
            } else if (uri.equals(Phone.CONTENT_URI)) {
                cursor = new MatrixCursor(new String[]{Phone.NUMBER, Phone.TYPE});
                cursor.addRow(new Object[]{"+1 555 0100", Phone.TYPE_MOBILE});
            } else if (args != null && args.length > 1 && StructuredName.CONTENT_ITEM_TYPE.equals(args[1])) {
                cursor = new MatrixCursor(new String[]{StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME, StructuredName.FAMILY_NAME});
                cursor.addRow(new Object[]{"Ann", "", "Smith"});
            } else {
                cursor = new MatrixCursor(new String[]{"data1"});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The write methods change nothing and report no rows, because the test only reads
         * contacts.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
