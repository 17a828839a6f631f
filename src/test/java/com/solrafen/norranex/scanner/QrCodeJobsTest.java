/*
 * Tests three flows on the main tab screen, each driven through a parsed config that is loaded
 * before the activity is built. In the first, a bar code input sends a generated picture to
 * ScanActivity, keeps the decoded text and saves an image file that decodes back to the same text.
 * In the second, the scanner tab's details screen labels each kind of code and fires the matching
 * intent. In the third, a coupon is served by a local BackendServer, redeemed through a
 * confirmation dialog, and then shown as redeemed with no buttons when scanned again. Shared
 * helpers poll the main looper until a view or dialog appears, then hand it back.
 */
package com.solrafen.norranex.scanner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.AppStarter;
import com.solrafen.norranex.FormTestSupport;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.backend.BackendServer;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.view.SCodeInputView;
import com.solrafen.norranex.ui.view.qrscanner.SQRCodeDetailsView;
import com.solrafen.norranex.ui.view.qrscanner.SQRScannerView;
import com.solrafen.norranex.values.SCodeValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Codes and coupons on the app's screen (TabBottomAppActivity over a parsed config): a bar code input scans a
 * picture and shows the image of its code; the QR scanner tab shows each scanned code as its type says
 * (SQRCodeDetailsView); a coupon of the backend stand-in is redeemed once, and the server refuses more.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodeJobsTest {

    /**
     * Started only by the coupon test; tearDown stops it when it is set, so tests that never start
     * it skip the stop.
     */
    private BackendServer server;

    @Before
    public void setUp() {
        // Granted before each test, so the camera, vibration and contact-insert paths are not held
        // up by a permission request.
        shadowOf(NorranexApplication.getInstance()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.VIBRATE, Manifest.permission.WRITE_CONTACTS);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void aBarCodeInputShowsTheImageOfItsScannedCode() throws Exception {
        FormTestSupport.load(FormTestSupport.config("", "{\"tabType\": \"UniversalFormTab\", \"tabId\": \"badge\","
                + " \"tabName\": \"Badge\", \"title\": \"Badge\", \"controls\": [{\"controlType\": \"BarCodeInput\","
                + " \"controlId\": \"badge\", " + FormTestSupport.frame(10, 120) + ","
                + " \"parameterName\": \"badge\", \"imageParameterName\": \"badgeImage\"}]}"));
        // setup() runs the activity through its create, start and resume steps, so the config
        // loaded just above is the one the activity shows.
        TabBottomAppActivity activity = Robolectric.buildActivity(TabBottomAppActivity.class).setup().get();
        SCodeInputView input = AppStarter.findVisible(AppStarter.currentFormView(activity), SCodeInputView.class);

        // a tap on the empty input opens the scan screen, which reads a picture of a badge
        input.performClick();
        // Takes the start-for-result request made by the tap; getNextStartedActivityForResult
        // removes it from the queue, so the same request is never returned twice.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), started.intent.getComponent().getClassName());
        // The picture goes in as an extra on the same intent, so the real ScanActivity decodes it
        // with no camera involved.
        started.intent.putExtra(ScanActivity.EXTRA_IMAGE, picture("NRX-0042", BarcodeFormat.CODE_128));
        Activity scan = Robolectric.buildActivity(ScanActivity.class, started.intent).setup().get();
        // Polls at most 200 times with a 10 ms sleep (about 2 s), running AppStarter.idle each
        // round until the scan screen finishes; a timeout just ends the loop.
        for (int i = 0; i < 200 && !scan.isFinishing(); i++) {
            Thread.sleep(10);
            AppStarter.idle();
        }
        // Hands the scan screen's own result code and intent back to the input as the answer to
        // its request; forceSendActivityResults then delivers it.
        shadowOf(activity).receiveResult(started.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        activity.forceSendActivityResults();

        // the input draws the code and offers it; OK makes it the input's value
        Dialog offer = waitFor(Dialog.class);
        // The offer dialog shows the decoded text before the user accepts it.
        assertEquals("NRX-0042", ((TextView) offer.findViewById(R.id.contents_text_view)).getText().toString());
        offer.findViewById(R.id.ok).performClick();
        SCodeValue value = input.getValue();
        assertEquals("NRX-0042", value.getTextValue());
        // The format was CODE_128, so the value is not marked as a QR code.
        assertFalse(value.isQrCode());
        // The image is drawn after the value is set, so the test polls again for up to about 2 s
        // until the input has a drawable.
        for (int i = 0; i < 200 && input.getDrawable() == null; i++) {
            Thread.sleep(10);
            AppStarter.idle();
        }
        assertNotNull("the input shows the image", input.getDrawable());
        // Reads the saved file at the value's path and decodes it again; getting the same text
        // back shows that the file holds the code's own image.
        assertEquals("NRX-0042", ScanActivity.decode(BitmapFactory.decodeFile(value.getPath()), false).getText());
    }

    @Test
    public void aScannedCodeIsShownAsItsTypeSays() throws Exception {
        // "0" is the loadQRCodeList setting, so this tab does not fetch a code list from a server.
        TabBottomAppActivity activity = scannerTab("0");
        String vCard = "BEGIN:VCARD\nVERSION:3.0\nN:Smith;Anna\nTEL:+15557654321\nEND:VCARD";
        // code, title, action (else what the text shows or links to), what the action opens
        String[][] codes = {
                {"Hours are due Friday", "TEXT", null, "Hours are due Friday"},
                {"https://example.com/hours", "URL", "View in Browser", "https://example.com/hours"},
                {"tel:+15551234567", "PHONE", "Call", "tel:+15551234567"},
                {"mailto:boss@example.com", "EMAIL", null, "mailto:boss@example.com"},
                {"geo:52.37,4.89", "GEO", "Show on Map", "geo:52.37,4.89"},
                {vCard, "CONTACT", "Add to Contacts", "Anna Smith"},
        };
        // Each row runs a full scan and then compares either the label alone, or the label plus
        // the intent that the action button fires.
        for (String[] code : codes) {
            SQRCodeDetailsView details = scan(activity, code[0]);
            assertEquals(code[0], code[1], text(details, R.id.qr_code_label_text));
            TextView shown = details.findViewById(R.id.qr_code_text);
            if (code[2] == null) {
                // Rows without an action compare the first link span's URL if the text view has
                // one (the mailto row expects its mailto URI), otherwise the plain text (the TEXT
                // row).
                assertEquals(code[3], shown.getUrls().length > 0 ? shown.getUrls()[0].getURL() : shown.getText().toString());
            } else {
                // button() returns null when no button has this label, so a missing action fails
                // here with a NullPointerException.
                button(details, code[2]).performClick();
                Intent opened = shadowOf(activity).getNextStartedActivity();
                // Only the contact row opens an insert intent; its name extra is compared instead
                // of a data URI.
                boolean contact = Intent.ACTION_INSERT.equals(opened.getAction());
                assertEquals(code[0], code[3], contact ? opened.getStringExtra(ContactsContract.Intents.Insert.NAME)
                        : opened.getDataString());
                assertEquals(code[1].equals("CONTACT") ? Intent.ACTION_INSERT : Intent.ACTION_VIEW, opened.getAction());
            }
            // Going back returns to the scanner tab, so the next scan() finds SQRScannerView
            // visible again.
            activity.onBackPressed();
            AppStarter.idle();
        }
    }

    @Test
    public void aCouponIsRedeemedOnceAndTheServerRefusesMore() throws Exception {
        // "1" makes the tab load its code list, which the backend serves.
        String config = FormTestSupport.config("", scannerTabJson("1"));
        // The server listens on the port of the app's processorUrl resource, so the app's requests
        // reach it; it is given the same config that the app loads.
        server = BackendServer.start(Uri.parse(NorranexApplication.getInstance().getString(R.string.processorUrl)).getPort(),
                new JsonParser().parse(config).getAsJsonObject());
        // Returns the coupon's code string, which is used later both to count redemptions and to
        // scan the coupon again.
        String coupon = server.coupons().add("Free coffee", "One coffee at the front desk", 0);
        FormTestSupport.load(config);
        TabBottomAppActivity activity = Robolectric.buildActivity(TabBottomAppActivity.class).setup().get();
        SQRScannerView scanner = AppStarter.findVisible(AppStarter.currentFormView(activity), SQRScannerView.class);

        // the app's codes come from the server; the coupon is known as one
        ListView codes = scanner.findViewById(R.id.scan_history_list);
        // Waits up to about 5 s for the list to get an adapter, which stands for the code list
        // having arrived.
        for (int i = 0; i < 500 && codes.getAdapter() == null; i++) {
            Thread.sleep(10);
            AppStarter.idle();
        }
        // The server holds only this coupon, so row 0 is the coupon.
        View row = codes.getAdapter().getView(0, null, codes);
        assertEquals("COUPON", text(row, R.id.typeTitle));
        assertEquals("Free coffee", text(row, R.id.typeValue));

        codes.performItemClick(row, 0, 0);
        // Waits until the details view is shown and also until "Redeem Coupon" is among its
        // buttons.
        SQRCodeDetailsView details = waitFor(activity, SQRCodeDetailsView.class, "Redeem Coupon");
        assertTrue(text(details, R.id.qr_code_text).contains("One coffee at the front desk"));
        button(details, "Redeem Coupon").performClick();
        // waitFor(Dialog.class) accepts any dialog, so the cast relies on the latest dialog being
        // the confirmation question.
        AlertDialog question = (AlertDialog) waitFor(Dialog.class);
        assertEquals("Redeem this coupon now?", shadowOf(question).getMessage().toString());
        assertEquals("No", question.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls up to about 5 s until the details text changes to the redeemed message after the
        // positive answer.
        for (int i = 0; i < 500 && !text(details, R.id.qr_code_text).equals("You have redeemed this coupon!"); i++) {
            Thread.sleep(10);
            AppStarter.idle();
        }
        assertEquals("You have redeemed this coupon!", text(details, R.id.qr_code_text));
        // The server counted exactly one redemption for this code.
        assertEquals(1, server.coupons().redemptions(coupon));

        // scanned again: the server refuses to redeem it a second time, and the app shows it redeemed
        activity.onBackPressed();
        // Back to the scanner tab so that scan() can find SQRScannerView.
        AppStarter.idle();
        // The coupon's code string goes in as the scanned QR text.
        details = scan(activity, coupon);
        assertEquals("You have redeemed this coupon!", text(details, R.id.qr_code_text));
        // An empty button row means Redeem is not offered again.
        assertEquals(0, ((ViewGroup) details.findViewById(R.id.qr_code_buttons)).getChildCount());
        // Still one, so the second scan added no redemption on the server.
        assertEquals(1, server.coupons().redemptions(coupon));
    }

    // ================= helpers ==============================

    private static String scannerTabJson(String loadQRCodeList) {
        // Builds the scanner tab's JSON with the given loadQRCodeList; scan() depends on the first
        // custom menu item of this tab, which it runs as the Scan action.
        return "{\"tabType\": \"QRScanner\", \"tabId\": \"codes\", \"tabName\": \"Codes\", \"title\": \"Codes\","
                + " \"loadQRCodeList\": \"" + loadQRCodeList + "\", \"showScanButton\": \"1\", \"notShowActions\": \"0\"}";
    }

    /**
     * Loads the config first and then builds and sets up the activity, matching the order used in
     * the other tests.
     */
    private static TabBottomAppActivity scannerTab(String loadQRCodeList) throws Exception {
        FormTestSupport.load(FormTestSupport.config("", scannerTabJson(loadQRCodeList)));
        return Robolectric.buildActivity(TabBottomAppActivity.class).setup().get();
    }

    /** Scans the code with the scanner tab's Scan action and returns the details screen it opens. */
    private static SQRCodeDetailsView scan(TabBottomAppActivity activity, String code) throws Exception {
        // Searches the whole decor view, because the scanner may sit under any container of the
        // tab screen.
        SQRScannerView scanner = AppStarter.findVisible(activity.getWindow().getDecorView(), SQRScannerView.class);
        // Runs the first custom menu item's action directly instead of going through a menu.
        scanner.getCustomMenuItem().get(0).action.run();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), started.intent.getComponent().getClassName());
        // Answers with the same extras that ScanActivity returns, so the details screen is reached
        // without decoding any picture.
        Intent result = new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        activity.forceSendActivityResults();
        // A null label means the wait ends as soon as the details view is visible.
        return waitFor(activity, SQRCodeDetailsView.class, null);
    }

    /**
     * Polls up to 500 times, 10 ms apart (about 5 s), idling and searching the decor view each
     * round; it asserts only that the view was found.
     */
    private static <T extends View> T waitFor(Activity activity, Class<T> type, String button) throws Exception {
        T view = null;
        // The loop goes on while the view is missing or, when a label is given, while that button
        // is still absent.
        for (int i = 0; i < 500 && (view == null || (button != null && button(view, button) == null)); i++) {
            Thread.sleep(10);
            AppStarter.idle();
            view = AppStarter.findVisible(activity.getWindow().getDecorView(), type);
        }
        assertNotNull(type.getSimpleName() + " is shown", view);
        return view;
    }

    /**
     * Polls until ShadowDialog's latest dialog is an instance of the type, then asserts that it is
     * showing and returns it cast.
     */
    private static <T extends Dialog> T waitFor(Class<T> type) throws Exception {
        for (int i = 0; i < 500 && !type.isInstance(ShadowDialog.getLatestDialog()); i++) {
            Thread.sleep(10);
            AppStarter.idle();
        }
        assertTrue("a dialog is shown", ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Collects the labels of the button row's children in order and returns the first child with a
     * matching label, or null; every child must be a TextView for the cast to hold.
     */
    private static View button(View details, String label) {
        ViewGroup buttons = details.findViewById(R.id.qr_code_buttons);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            labels.add(((TextView) buttons.getChildAt(i)).getText().toString());
        }
        return labels.contains(label) ? buttons.getChildAt(labels.indexOf(label)) : null;
    }

    /**
     * Renders the text as a black-on-white bitmap of the given format, for ScanActivity to decode.
     */
    private static Bitmap picture(String text, BarcodeFormat format) throws Exception {
        // Asks for 400×160; the bitmap below takes the matrix's own size, so it matches whatever
        // dimensions the writer produced.
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, 400, 160);
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // A set module becomes a black pixel and an unset one a white pixel, one pixel per
                // module.
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }
}
