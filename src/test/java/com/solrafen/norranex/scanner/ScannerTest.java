/*
 * Tests the scanning pieces in isolation on a plain Application. EncodeCodeAsyncTask writes a code
 * image to a file and reports a DecodeResult; ScanActivity is then given that image, as a file Uri
 * or as a bitmap extra, and its finishing result is read back. With saveHistory() the scan screen
 * also records the code in HistoryManagerWrapper. One test uses the history store directly for
 * ordering, details, duplicates and deletion, and a last one parses server error XML. A shared
 * waitFor drives the main looper until either an async callback or the activity finishing ends the
 * wait.
 */
package com.solrafen.norranex.scanner;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The bar/QR code field (job 10): a scan result drawn into an image by EncodeCodeAsyncTask reads back to
 * its text through the scan screen, which answers as SQRScannerView and SCodeInputView read it
 * (SCAN_RESULT, SCAN_RESULT_FORMAT) and keeps the code in the scan history when asked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannerTest {

    /**
     * Fetched anew before each test; Robolectric gives each test a fresh application, so history
     * and cache files do not carry over between tests.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * With a non-null ref, waits for the ref to be set; with a null ref, waits for the activity to
     * finish. It idles the main looper before each check, tries up to 500 times 10 ms apart, and
     * returns quietly on timeout, so callers assert afterwards.
     */
    private static void waitFor(AtomicReference<?> ref, Activity activity) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ref != null ? ref.get() != null : activity.isFinishing()) {
                return;
            }
            Thread.sleep(10);
        }
    }

    /** What the scan screen answered for the intent. */
    private Intent scan(Intent intent) throws InterruptedException {
        // setup() starts the scan screen, which works on the picture from the intent and finishes
        // on its own.
        Activity activity = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        waitFor(null, activity);
        assertTrue(activity.isFinishing());
        ShadowActivity shadow = shadowOf(activity);
        // Anything other than RESULT_OK gives null, which is how the QR-mode bar code case shows
        // that nothing was read.
        return shadow.getResultCode() == Activity.RESULT_OK ? shadow.getResultIntent() : null;
    }

    /** Draws the code of a scan result into a file, as EncodeCodeHelper does. */
    private DecodeResult encode(String text, BarcodeFormat format, File file, int width, int height) throws InterruptedException {
        Intent scanResult = new Intent();
        scanResult.putExtra("SCAN_RESULT", text);
        // The format travels as the enum's name, e.g. "QR_CODE", the same way the scan screen
        // reports it.
        scanResult.putExtra("SCAN_RESULT_FORMAT", format.toString());
        final AtomicReference<DecodeResult> result = new AtomicReference<>();
        // Kept apart from result, so the wait also ends if the task completes with a null
        // DecodeResult.
        final AtomicReference<Boolean> done = new AtomicReference<>();
        new EncodeCodeAsyncTask(app, file.getPath(), width, height, new ResultHandler() {
            @Override
            public void onCompleted(DecodeResult decodeResult) {
                result.set(decodeResult);
                done.set(true);
            }
        }).execute(scanResult);
        // Waits on done through the main looper, where the task's completion is delivered.
        waitFor(done, null);
        assertNotNull(done.get());
        return result.get();
    }

    @Test
    public void qrCodeImageScansBackToItsTextAndIsKeptInHistory() throws Exception {
        String text = "Привет, Norranex! https://example.com/?a=1&b=2";
        File file = new File(app.getCacheDir(), "qr.png");
        // The text mixes non-Latin letters with URL punctuation such as ?, & and =, so the round
        // trip checks encoding as well as content.
        DecodeResult encoded = encode(text, BarcodeFormat.QR_CODE, file, 0, 0);
        assertEquals(text, encoded.getCodeData());
        assertTrue(encoded.isQrCode());
        assertTrue(file.length() > 0);

        // the picture handed as a file Uri, as SQRScannerView's builder makes the intent
        Intent intent = new ScannerIntentBuilder(app).qrMode().saveHistory().build();
        intent.setData(Uri.fromFile(file));
        Intent answer = scan(intent);
        assertNotNull(answer);
        assertEquals(text, answer.getStringExtra("SCAN_RESULT"));
        assertEquals("QR_CODE", answer.getStringExtra("SCAN_RESULT_FORMAT"));

        // A new wrapper reads the stored history, showing that the scan screen wrote it.
        HistoryManagerWrapper history = new HistoryManagerWrapper(app);
        assertTrue(history.hasHistoryItems());
        List<HistoryItemWrapper> items = history.buildHistoryItems();
        assertEquals(1, items.size());
        assertEquals(text, items.get(0).getResult().getText());
        // No details were added for this code, so none are returned.
        assertNull(items.get(0).getDisplayAndDetails());
    }

    @Test
    public void barCodeImageScansBackWithoutHistory() throws Exception {
        File file = new File(app.getCacheDir(), "bar.png");
        // The explicit 300×120 size is used for the bar code file.
        DecodeResult encoded = encode("NRX-0042", BarcodeFormat.CODE_128, file, 300, 120);
        assertFalse(encoded.isQrCode());

        // a bitmap handed in the extra, as the PDF form's builder makes the intent (any format)
        Bitmap bitmap;
        try (InputStream in = new FileInputStream(file)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        // No saveHistory(), so this scan must leave the history empty.
        Intent intent = new ScannerIntentBuilder(app).build();
        intent.putExtra(ScanActivity.EXTRA_IMAGE, bitmap);
        Intent answer = scan(intent);
        assertNotNull(answer);
        assertEquals("NRX-0042", answer.getStringExtra("SCAN_RESULT"));
        assertEquals("CODE_128", answer.getStringExtra("SCAN_RESULT_FORMAT"));
        // The application is fresh, so no history at all proves that the scan saved none.
        assertFalse(new HistoryManagerWrapper(app).hasHistoryItems());

        // in QR mode the bar code is not read
        intent = new ScannerIntentBuilder(app).qrMode().build();
        intent.putExtra(ScanActivity.EXTRA_IMAGE, bitmap);
        assertNull(scan(intent));
    }

    @Test
    public void historyKeepsCouponDetailsAndDeletesByPosition() {
        HistoryManagerWrapper history = new HistoryManagerWrapper(app);
        // Timestamps 1000 and 2000 fix the order: a newer item lists first.
        history.addHistoryItem(new Result("first", null, null, BarcodeFormat.QR_CODE, 1000L));
        history.addHistoryItem(new Result("second", null, null, BarcodeFormat.EAN_13, 2000L));
        history.addHistoryItemDetails("first", "{\"tag\":\"coupon\"}");
        // A second details entry for the same text replaces the first one, as checked below.
        history.addHistoryItemDetails("first", "{\"tag\":\"redeemed\"}");

        List<HistoryItemWrapper> items = history.buildHistoryItems();
        assertEquals(2, items.size());
        // "second" has the later timestamp (2000 > 1000), so it is at position 0.
        assertEquals("second", items.get(0).getResult().getText());
        assertEquals(BarcodeFormat.EAN_13, items.get(0).getResult().getBarcodeFormat());
        assertEquals(2000L, items.get(0).getResult().getTimestamp());
        // "first" is now at position 1 and keeps only its latest details.
        assertEquals("{\"tag\":\"redeemed\"}", items.get(1).getDisplayAndDetails());

        // scanned again: one entry, the newest
        history.addHistoryItem(new Result("first", null, null, BarcodeFormat.QR_CODE, 3000L));
        items = history.buildHistoryItems();
        assertEquals(2, items.size());
        assertEquals("first", items.get(0).getResult().getText());

        // Position 0 is now "first", so deleting it leaves only "second"; deleting position 0
        // again empties the history.
        history.deleteHistoryItem(0);
        items = history.buildHistoryItems();
        assertEquals(1, items.size());
        assertEquals("second", items.get(0).getResult().getText());
        history.deleteHistoryItem(0);
        assertFalse(history.hasHistoryItems());
    }

    @Test
    public void serverErrorXmlGivesItsMessage() {
        // Text directly inside <error> is taken as the message.
        assertEquals("Coupon not found", com.solrafen.norranex.utils.Error.GetErrorFromXML("<error>Coupon not found</error>").getError());
        // With nested elements, the <message> text is returned and <code> does not appear in it.
        assertEquals("Expired", com.solrafen.norranex.utils.Error.GetErrorFromXML("<error><code>3</code><message>Expired</message></error>").getError());
    }
}
