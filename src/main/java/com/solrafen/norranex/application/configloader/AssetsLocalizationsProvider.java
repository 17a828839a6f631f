package com.solrafen.norranex.application.configloader;

import android.content.Context;
import android.content.res.Resources;

import com.solrafen.norranex.application.LocalizationProvider;

import org.apache.commons.lang3.StringEscapeUtils;

public class AssetsLocalizationsProvider extends LocalizationProvider {
    private final Context applicationContext;
    private final String packageName;

    public AssetsLocalizationsProvider(Context context) {
        this.applicationContext = context.getApplicationContext();
        this.packageName = applicationContext.getPackageName();
    }

    @Override
    public void load() {

    }

    @Override
    public String get(String key) {
        // getIdentifier yields 0 for an unknown name; getString(0) then throws NotFoundException,
        // so the method returns null.
        int keyId = applicationContext.getResources().getIdentifier(key, "string", packageName);
        String localized = null;
        try {
            localized = escapeUnicodeString(applicationContext.getResources().getString(keyId));
        } catch (Resources.NotFoundException ignored) {
        }
        return localized;
    }

    private static String escapeUnicodeString(String str) {
        return StringEscapeUtils.unescapeJava(str.replace("\\U", "\\u"));
    }
}
