/*
 * An image button for a PDF link that shows one of two images, depending on whether that PDF is
 * already in the app's download cache. refresh picks the image path and then passes the same value
 * back through setValue.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;

import com.solrafen.norranex.config.controls.PDFButton;
import com.solrafen.norranex.interfaces.Refreshable;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.values.SPdfButtonValue;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class SPDFButtonView extends SCustomButtonView<SPdfButtonValue, PDFButton> implements Refreshable {

    public SPDFButtonView(Context context, PDFButton control) {
        super(context, control);
    }

    public boolean isLoaded() {
        // The cache file is derived from the PDF URL with the "pdf" extension, and only its
        // existence is checked; getValue() must be non-null here.
        File resultFile = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(getValue().getPdfUrl(), "pdf", 2);
        return resultFile.exists();
    }

    @Override
    public void setValue(SPdfButtonValue value) {
        super.setValue(value);
    }

    @Override
    public void refresh() {
        // The loaded image is used only when its URL is non-blank and the PDF is cached; otherwise
        // the not-loaded image is used, even for a cached PDF.
        if (StringUtils.isNotBlank(getValue().getLoadedImageUrl()) && isLoaded()) {
            getValue().setPath(getValue().getLoadedImageUrl());
        } else {
            getValue().setPath(getValue().getNotLoadedImageUrl());
        }
        setValue(getValue());
    }
}
