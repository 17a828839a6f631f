package com.solrafen.norranex.scanner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.EnumMap;
import java.util.Map;

/**
 * Draws the code the scan screen read (the result intent's SCAN_RESULT and SCAN_RESULT_FORMAT) into a PNG
 * file, then gives the handler the code's text, or null when the result holds no code that can be drawn.
 * Without a size the picture is a square of 7/8 of the screen's smaller side.
 */
public class EncodeCodeAsyncTask extends AsyncTask<Intent, Void, DecodeResult> {

    private static final String TAG = EncodeCodeAsyncTask.class.getSimpleName();

    private final Context context;
    private final String filePath;
    private final int width;
    private final int height;
    private final ResultHandler resultHandler;

    public EncodeCodeAsyncTask(Context context, String filePath, ResultHandler resultHandler) {
        this(context, filePath, 0, 0, resultHandler);
    }

    public EncodeCodeAsyncTask(Context context, String filePath, int width, int height, ResultHandler resultHandler) {
        this.context = context;
        this.filePath = filePath;
        this.width = width;
        this.height = height;
        this.resultHandler = resultHandler;
    }

    @Override
    protected DecodeResult doInBackground(Intent... params) {
        Intent data = params.length > 0 ? params[0] : null;
        if (data == null) {
            return null;
        }
        String contents = data.getStringExtra(ScannerIntentBuilder.RESULT);
        String formatName = data.getStringExtra(ScannerIntentBuilder.RESULT_FORMAT);
        if (TextUtils.isEmpty(contents)) {
            return null;
        }
        try {
            BarcodeFormat format = formatName != null ? BarcodeFormat.valueOf(formatName) : BarcodeFormat.QR_CODE;
            Bitmap bitmap = encode(contents, format);
            OutputStream out = new FileOutputStream(filePath);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            return new DecodeResult(contents, format == BarcodeFormat.QR_CODE);
        } catch (WriterException | IllegalArgumentException | IOException e) {
            // a format that zxing can't draw, or text that the format can't hold
            Log.e(TAG, "Can't make the image of the code " + formatName, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(DecodeResult result) {
        resultHandler.onCompleted(result);
    }

    private Bitmap encode(String contents, BarcodeFormat format) throws WriterException {
        int w = width;
        int h = height;
        if (w <= 0 || h <= 0) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            w = h = Math.min(metrics.widthPixels, metrics.heightPixels) * 7 / 8;
        }
        Map<EncodeHintType, Object> hints = null;
        if (!Charset.forName("ISO-8859-1").newEncoder().canEncode(contents)) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        }
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, w, h, hints);
        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();
        int[] pixels = new int[matrixWidth * matrixHeight];
        for (int y = 0; y < matrixHeight; y++) {
            int offset = y * matrixWidth;
            for (int x = 0; x < matrixWidth; x++) {
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
        return bitmap;
    }
}
