/*
 * Acts as an image downloader for Universal Image Loader. It serves http and https URLs from
 * images bundled in the ContentImages assets folder when a matching file exists, and from the
 * network through OkHttp otherwise. Absolute file paths are read straight from disk. The asset
 * file names are listed once when the downloader is built, and a URL matches a file whose name
 * starts with the upper-case MD5 of the URL. Each match is remembered in a synchronized map
 * because the loader calls getStream from several pool threads.
 */
package com.solrafen.norranex.common;

import android.content.Context;
import android.util.Log;

import com.nostra13.universalimageloader.core.assist.ContentLengthInputStream;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.solrafen.norranex.utils.Md5;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

public class NorranexImageDownloader extends BaseImageDownloader {
    public static final String TAG = NorranexImageDownloader.class.getSimpleName();

    /**
     * Starts as an empty array, so if listing the assets fails, lookups find nothing and every
     * image falls back to the network.
     */
    private String[] assetsImages = new String[0];
    private Map<String, String> assetsImagesHash = Collections.synchronizedMap(new HashMap<String, String>());

    private OkHttpClient httpClient;

    public NorranexImageDownloader(Context context, OkHttpClient httpClient) {
        super(context);
        this.httpClient = httpClient;
        init();
    }


    private void init() {

        //ContentImages file names start with the upper-case MD5 hash of the image URL;
        //load the names so these images can be served from assets instead of the network
        try {
            assetsImages = context.getAssets().list("ContentImages");
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public InputStream getStream(String imageUri, Object extra) throws IOException {
        InputStream inputStream = null;
        //load content images from assets
        if (StringUtils.isNotBlank(imageUri) && imageUri.startsWith("http")) {
            try {

                String uriHash = Md5.md5(imageUri).toUpperCase();
                String imageName = assetsImagesHash.get(uriHash);
                // Only matches are remembered. A URL with no bundled image scans the whole name
                // list again on every request.
                if (imageName == null) {
                    for (String img : assetsImages) {
                        if (img.startsWith(uriHash)) {
                            assetsImagesHash.put(uriHash, img);
                            imageName = img;
                            break;
                        }
                    }
                }

                if (imageName != null) {
                    inputStream = getStreamFromAssets("assets://ContentImages/" + imageName, extra);
                }

            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        // super.getStream picks a source by URI scheme. http and https go to the network method
        // below, and unknown schemes go to getStreamFromOtherSource.
        return inputStream != null ? inputStream : super.getStream(imageUri, extra);
    }

    @Override
    protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
        Request request = new Request.Builder()
                .url(imageUri)
                .build();

        // execute() is synchronous and runs on the loader's worker thread.
        ResponseBody body = httpClient.newCall(request).execute().body();
        InputStream httpInputStream = body.byteStream();
        // OkHttp reports -1 when the length is unknown, and that value is passed through
        // unchanged.
        int contentLength = (int) body.contentLength();

        return new ContentLengthInputStream(httpInputStream, contentLength);
    }

    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        // A path starting with "/" has no scheme, so the base class sends it here, where it is
        // opened as a local file.
        if (imageUri.startsWith("/")) {
            return new FileInputStream(new File(imageUri));
        } else {
            return super.getStreamFromOtherSource(imageUri, extra);
        }
    }
}
