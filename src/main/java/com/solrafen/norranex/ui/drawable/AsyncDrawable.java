/*
 * Starts the image load in the constructor and draws nothing until the loader calls back with a
 * bitmap; from then on drawing goes to a wrapped BitmapDrawable. Alpha, color filter and bounds
 * set earlier are kept in fields and copied onto the image when it arrives, so state set before or
 * after the load has the same effect.
 */
package com.solrafen.norranex.ui.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.apache.commons.lang3.StringUtils;

/**
 * A drawable of an image at a URL (a tab icon, the drawer's header): empty until the image loader has
 * the image, then the image, stretched over the bounds.
 */
public class AsyncDrawable extends Drawable {

    private final Resources resources;
    private Drawable image;
    private int alpha = 255;
    private ColorFilter colorFilter;

    public AsyncDrawable(String url, Resources resources) {
        this.resources = resources;
        // A null or blank URL starts no load, so the drawable stays empty for good.
        if (StringUtils.isNotBlank(url)) {
            ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // A null bitmap is ignored and leaves the drawable empty.
                    if (loadedImage != null) {
                        setImage(loadedImage);
                    }
                }
            });
        }
    }

    private void setImage(Bitmap bitmap) {
        image = new BitmapDrawable(resources, bitmap);
        // The bounds, alpha and filter that were set before the image existed are copied onto it
        // here, and invalidateSelf then asks the host to redraw with the image.
        image.setBounds(getBounds());
        image.setAlpha(alpha);
        image.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (image != null) {
            image.setBounds(bounds);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (image != null) {
            image.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        if (image != null) {
            image.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        if (image != null) {
            image.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        // Reported as translucent, because nothing is drawn before the load and the image may have
        // transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }
}
