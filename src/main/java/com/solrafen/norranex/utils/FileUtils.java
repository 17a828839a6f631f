/*
 * File helpers: writing a stream to a file, extracting zip archives, copying files, and importing
 * a content URI into the app's downloads storage. They also derive file names, extensions and MIME
 * types, and turn files into URIs for sharing. Most helpers log failures and return normally; copy
 * throws IOException instead. resolveContent combines getFilenameFromUri and writeStreamToFile.
 */
package com.solrafen.norranex.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.google.common.base.Splitter;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.solrafen.norranex.storage.InternalStorageProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public final class FileUtils {
    public static final String TAG = FileUtils.class.getSimpleName();

    private FileUtils() {
        // Throwing here also blocks instantiation through reflection.
        throw new UnsupportedOperationException("No instances");
    }

    /**
     * Both streams are closed in every case, so the caller's input stream is consumed and closed.
     * A failure partway is only logged and can leave a partial file.
     */
    public static void writeStreamToFile(InputStream inputStream, File file) {
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            IoUtils.copyStream(inputStream, outputStream, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            IoUtils.closeSilently(inputStream);
            IoUtils.closeSilently(outputStream);
        }
    }

    /**
     * Delegates to the stream overload. Errors opening the archive are logged, not thrown.
     */
    public static void unzip(File zipFile, File resultDir) {
        try {
            FileInputStream fin = new FileInputStream(zipFile);
            FileUtils.unzip(fin, resultDir);
        } catch (Exception e) {
            Log.e(TAG, "Decompress unzip", e);
        }
    }

    /**
     * Extracts each entry under resultDir; for example, entry "a/b.txt" with resultDir /x becomes
     * /x/a/b.txt. An entry that fails is logged and extraction continues with the next one.
     */
    public static void unzip(InputStream zipInputStream, File resultDir) {
        try {
            ZipInputStream zin =  new ZipInputStream(zipInputStream);
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                try {
                    File file = new File(resultDir.getAbsolutePath() + "/" + ze.getName());

                    // Skip entries that would be written outside the target directory
                    if (!file.getCanonicalPath().startsWith(resultDir.getCanonicalPath() + File.separator)) {
                        continue;
                    }

                    if (ze.isDirectory()) {
                        DirUtils.createDirectory(file);
                        continue;
                    }
                    // Parent folders are created first because archives may list a file before, or
                    // without, its directory entry.
                    DirUtils.createDirectory(file.getParentFile());
                    FileOutputStream fout = new FileOutputStream(file);
                    IoUtils.copyStream(zin, fout, null);
                    // Closing the entry before the next getNextEntry keeps the stream positioned
                    // at the following entry.
                    zin.closeEntry();
                    fout.flush();
                    fout.close();
                } catch (Exception e) {
                    Log.e(TAG, "Decompres file unzip", e);
                }
            }
            zin.close();
        } catch(Exception e) {
            Log.e(TAG, "Decompress unzip", e);
        }
    }

    /**
     * Creates destination if missing. Opening it with FileOutputStream truncates any old content
     * before the channel transfer writes source bytes from offset 0.
     */
    public static void copy(File source, File destination) throws IOException {
        if (!destination.exists()) {
            if (!destination.createNewFile()) {
                throw new IOException("Cannot create file " + destination.getAbsolutePath());
            }
        }

        FileInputStream inStream = null;
        FileOutputStream outStream = null;

        try {
            inStream = new FileInputStream(source);
            outStream = new FileOutputStream(destination);
            final FileChannel inChannel = inStream.getChannel();
            final FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            IOUtils.closeQuietly(inStream);
            IOUtils.closeQuietly(outStream);
        }
    }

    /**
     * Copies the URI's content into downloads as "<dir>_<name>[.<ext>]". For dir "photo", a
     * display name "img.jpg" and ext "png", the file is "photo_img.jpg.png"; with ext "" it is
     * "photo_img.jpg". Returns null only if creating the file fails. If opening the URI fails, the
     * already-created file is still returned.
     */
    public static File resolveContent(Context context, String dir, String ext, Uri contentUri) {
        File resultFile = null;

        try {
            String fileName = getFilenameFromUri(context, contentUri);

            if (fileName != null) {
                // Keeps only the last path component, so a name containing slashes cannot place
                // the file in another folder.
                fileName = new File(fileName).getName();
            }

            if (org.apache.commons.lang3.StringUtils.isEmpty(fileName)) {
                // An empty or null name falls back to the current time in milliseconds.
                fileName = Long.toString(System.currentTimeMillis());
            }

            resultFile = InternalStorageProvider.getInstance().getAppStorage().downloads()
                    .newFile(dir.concat("_").concat(fileName).concat(ext.isEmpty() ? "" : ".".concat(ext)));

            InputStream inputStream = context.getContentResolver().openInputStream(contentUri);
            writeStreamToFile(inputStream, resultFile);

        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return resultFile;
    }

    public static String getFilenameFromUri(Context context, Uri contentUri) {
        // The permission check is only logged; the lookup goes ahead whatever the result.
        int res = context.checkCallingOrSelfUriPermission(contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Log.i(TAG, "FLAG_GRANT_READ_URI_PERMISSION Permission result: " + res);
        String fileName = "";
        String scheme = contentUri.getScheme();
        if (scheme.equals("file")) {
            // For file URIs the name is the last path segment. For content URIs it is the
            // DISPLAY_NAME of the first row. Any other scheme yields "".
            fileName = contentUri.getLastPathSegment();
        }
        else if (scheme.equals("content")) {
            String[] proj = { OpenableColumns.DISPLAY_NAME };
            Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor != null && cursor.getCount() != 0) {
                int columnIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
                cursor.moveToFirst();
                fileName = cursor.getString(columnIndex);
            }
            if (cursor != null) cursor.close();
        }
        return fileName;
    }

    public static String getFileExtension(File file) {
        // Returns "" for a file that does not exist, even when its name has an extension.
        return file.exists() ? getFileExtension(file.getName()) : "";
    }

    public static String getMimeType(Context context, File file) {
        Uri returnUri = Uri.fromFile(file);

        String mimeType;
        if ("file".equals(returnUri.getScheme())) {
            String ext = getFileExtension(file);
            // MimeTypeMap returns null for an extension it does not know, including "".
            mimeType =  MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        } else {
            mimeType = context.getContentResolver().getType(returnUri);
        }

        return mimeType;
    }

    public static String getFileExtension(String name) {
        String ext = "";

        // Empty pieces are dropped, so "report.pdf" gives "pdf", "archive.tar.gz" gives "gz", and
        // ".bashrc" or "name." give "" because only one piece remains.
        List<String> fileNameParts = Splitter.on('.').omitEmptyStrings().splitToList(name);

        if (fileNameParts.size() >= 2) {
            ext = fileNameParts.get(fileNameParts.size() - 1);
        }

        return ext;
    }

    public static boolean isFileExists(String path) {
        return new File(path).exists();
    }

    public static Uri convertUriForFileProvider(Context context, File file) {
        // Uses a FileProvider URI only from API 21 on; older versions get a plain file URI.
        return convertUriForFileProvider(context, file, false);
    }

    public static Uri convertUriForFileProvider(Context context, File file, boolean fileProvider) {
        // From API 21 on, or when asked, share files through the FileProvider as content:// URIs
        return (android.os.Build.VERSION.SDK_INT < 21 && !fileProvider) ? Uri.fromFile(file) :
                FileProvider.getUriForFile(context, "com.norranex_corp.time_reporting.fileprovider", file);
    }

    public static Uri convertUriForFileProvider(Context context, Uri uri) {
        // From API 21 on, the URI's path is taken as a file path and converted. Earlier versions
        // get the URI back unchanged.
        return (android.os.Build.VERSION.SDK_INT >= 21) ?
                convertUriForFileProvider(context, new File(uri.getPath())) :
                uri;
    }
}
