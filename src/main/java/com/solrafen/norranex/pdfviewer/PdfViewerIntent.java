/*
 * Builds an intent that asks another app to open a local PDF, exposing the file through a
 * FileProvider content URI with read access granted.
 */
package com.solrafen.norranex.pdfviewer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class PdfViewerIntent {

    public static Intent create(Context c, String path, String fileProviderAuthority) {
        Uri uri = FileProvider.getUriForFile(c, fileProviderAuthority, new File(path));

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        // Without this flag the receiving app could not read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return intent;
    }
}
