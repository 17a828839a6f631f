/*
 * Builds a view intent that opens the store listing for the given package through a market: URI.
 */
package com.solrafen.norranex.utils;

import android.content.Intent;
import android.net.Uri;

public class PlayStoreIntent {
    public static Intent create(String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName );
        return new Intent(Intent.ACTION_VIEW, uri);
    }
}
