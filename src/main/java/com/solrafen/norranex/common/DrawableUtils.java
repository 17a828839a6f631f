/*
 * Sets up the Universal Image Loader singleton for the app. The loader gets a disk cache in the
 * app storage's downloads directory with MD5-derived file names, a custom downloader built on the
 * shared OkHttp client factory, a decoder with logging turned off, and default display options
 * that use caching. initUIL has to run before ImageLoader.getInstance() is used to display images,
 * because the library refuses to work until it is initialised.
 */
package com.solrafen.norranex.common;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.solrafen.norranex.network.HttpClientFactory;
import com.solrafen.norranex.storage.InternalStorageProvider;

import okhttp3.OkHttpClient;

public class DrawableUtils {
    private static final String TAG = DrawableUtils.class.getSimpleName();

    private DrawableUtils() {
    }

    public static void initUIL(Context context) {
        DisplayImageOptions defaultOptions = DrawableUtils.getDisplayOptions(true);

        // The age limit is in seconds: 24 * 60 * 60 = 86400, which is one day. The null argument
        // means no reserve cache directory.
        DiskCache diskCache = new LimitedAgeDiskCache(InternalStorageProvider.getInstance().getAppStorage().downloads().get(),
                null, new Md5FileNameGenerator(), 24 * 60 * 60);

        // A pool of 3 threads caps how many images load at the same time.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(3)
                .diskCache(diskCache)
                .imageDownloader(getImageDownloader(context))
                .imageDecoder(new BaseImageDecoder(false))
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Builds the downloader that checks bundled assets before going to the network.
     */
    private static ImageDownloader getImageDownloader(Context context) {
        OkHttpClient okHttpClient = HttpClientFactory.createHttpClient();
        ImageDownloader imageDownloader = new NorranexImageDownloader(context, okHttpClient);
        return imageDownloader;
    }

    /**
     * mode turns memory caching and disk caching on or off together. RGB_565 uses 2 bytes per
     * pixel and drops alpha, which halves memory compared with ARGB_8888. EXACTLY scales decoded
     * images down to the target size. A load waits 100 ms before starting, EXIF orientation is
     * applied, and the view is cleared before each load.
     */
    public static DisplayImageOptions getDisplayOptions(boolean mode) {
        return new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .delayBeforeLoading(100)
                .cacheInMemory(mode)
                .cacheOnDisk(mode)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .build();
    }
}
