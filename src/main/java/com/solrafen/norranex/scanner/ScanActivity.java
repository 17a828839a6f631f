package com.solrafen.norranex.scanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.norranex_corp.time_reporting.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Stand-in for the device's camera scanner (the zxing capture screen, which needs a camera): the scan
 * screen that {@link ScannerIntentBuilder} starts. It reads the code in a picture instead of a
 * live camera: the picture handed to it (the intent's data, an image Uri, or a bitmap in
 * {@link #EXTRA_IMAGE}), else one the user picks. The caller gets RESULT_OK with the code's text in
 * SCAN_RESULT and its format in SCAN_RESULT_FORMAT, or RESULT_CANCELED when no code was read.
 */
public class ScanActivity extends Activity {

    private static final String TAG = ScanActivity.class.getSimpleName();

    /** A bitmap of the picture to read. */
    public static final String EXTRA_IMAGE = "SCAN_IMAGE";

    private static final int PICK_IMAGE_REQUEST = 1;
    /** Pictures are read at most this many pixels wide or high. */
    private static final int MAX_SIDE = 1600;

    private static final String STATE_DECODING = "decoding";
    private static final String STATE_URI = "decodingUri";

    private DecodeTask decodeTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(STATE_DECODING)) {
                Uri pending = savedInstanceState.getParcelable(STATE_URI);
                Bitmap image = pending == null ? (Bitmap) getIntent().getParcelableExtra(EXTRA_IMAGE) : null;
                new DecodeTask(image, pending).execute();
            }
            // recreated while the picker is open or a picture is being read
            return;
        }
        Intent intent = getIntent();
        Bitmap bitmap = intent.getParcelableExtra(EXTRA_IMAGE);
        Uri uri = intent.getData();
        if (bitmap != null) {
            new DecodeTask(bitmap, null).execute();
        } else if (uri != null) {
            new DecodeTask(null, uri).execute();
        } else {
            pickImage();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (decodeTask != null && decodeTask.getStatus() != AsyncTask.Status.FINISHED) {
            outState.putBoolean(STATE_DECODING, true);
            outState.putParcelable(STATE_URI, decodeTask.uri);
        }
    }

    @Override
    protected void onDestroy() {
        if (decodeTask != null) {
            decodeTask.cancel(false);
        }
        super.onDestroy();
    }

    private void pickImage() {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        if (pick.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(pick, PICK_IMAGE_REQUEST);
        } else {
            Log.e(TAG, "No picture pickers found on device");
            finishWith(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE_REQUEST) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                new DecodeTask(null, data.getData()).execute();
            } else {
                finishWith(null);
            }
        }
    }

    private void onDecoded(Result result) {
        if (result == null) {
            Toast.makeText(this, R.string.noCodeFoundMessage, Toast.LENGTH_LONG).show();
        } else if (getIntent().getBooleanExtra(ScannerIntentBuilder.SAVE_HISTORY, false)) {
            new HistoryManagerWrapper(this).addHistoryItem(result);
        }
        finishWith(result);
    }

    private void finishWith(Result result) {
        if (result == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent(ScannerIntentBuilder.ACTION);
            data.putExtra(ScannerIntentBuilder.RESULT, result.getText());
            data.putExtra(ScannerIntentBuilder.RESULT_FORMAT, result.getBarcodeFormat().toString());
            setResult(RESULT_OK, data);
        }
        finish();
    }

    /**
     * @return the code in the picture, or null when it shows none (of the formats asked for)
     */
    static Result decode(Bitmap bitmap, boolean qrCodeOnly) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        if (qrCodeOnly) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        }
        try {
            return new MultiFormatReader().decode(binaryBitmap, hints);
        } catch (NotFoundException e) {
            return null;
        }
    }

    private Bitmap loadBitmap(Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            in.close();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        in = getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    private class DecodeTask extends AsyncTask<Void, Void, Result> {
        private final Bitmap bitmap;
        private final Uri uri;

        DecodeTask(Bitmap bitmap, Uri uri) {
            this.bitmap = bitmap;
            this.uri = uri;
            decodeTask = this;
        }

        @Override
        protected Result doInBackground(Void... params) {
            Bitmap picture = bitmap;
            if (picture == null) {
                try {
                    picture = loadBitmap(uri);
                } catch (IOException | SecurityException e) {
                    Log.e(TAG, "Can't read the picture " + uri, e);
                }
            }
            if (picture == null) {
                return null;
            }
            String mode = getIntent().getStringExtra(ScannerIntentBuilder.MODE);
            return decode(picture, ScannerIntentBuilder.QR_CODE_MODE.equals(mode));
        }

        @Override
        protected void onPostExecute(Result result) {
            onDecoded(result);
        }
    }
}
