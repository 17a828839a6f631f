/*
 * Copies the content behind a Uri into a new cached file in the app's downloads storage on a
 * background thread, and returns that file's absolute path, or an empty string after logging any
 * failure.
 */
package com.solrafen.norranex.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.solrafen.norranex.storage.InternalStorageProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ResolveFileContentTask extends AsyncTask<Uri, Void, String>{

    private static final String TAG = ResolveFileContentTask.class.getSimpleName();
    private Context context;

    public ResolveFileContentTask(Context context) {
        super();
        this.context = context;
    }
    @Override
    protected final String doInBackground(Uri... params) {
        String sourcePath;
        // Only the first Uri is read; calling with none throws here, outside the try.
        Uri returnUri = params[0];
        String filename = FileUtils.getFilenameFromUri(context, returnUri);
        // The resolved filename supplies only the extension, while the cached file is named from
        // the Uri's path.
        String ext = FileUtils.getFileExtension(filename);
        ContentResolver contentResolver = context.getContentResolver();
        try {
            InputStream in = contentResolver.openInputStream(returnUri);
            File sourceFile = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(returnUri.getPath(), ext);
            OutputStream out;
            out = new FileOutputStream(sourceFile);
            IoUtils.copyStream(in, out, null);
            out.close();
            sourcePath = sourceFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // An absolute path is never empty, so this value marks failure.
            sourcePath = "";
        }
        return sourcePath;
    }
}
