/*
 * Immutable settings shared by the storage providers, created only through the nested Builder. The
 * builder takes a Context and an optional appKey that defaults to "DEFAULT", and it fills in an
 * Md5FilenameGenerator when no generator is set. The app label is read from the package manager
 * while build runs.
 */
package com.solrafen.norranex.storage;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public final class StorageConfiguration {

    private final String appKey;

    private final String appLabel;

    private final FilenameGenerator filenameGenerator;

    private final Context applicationContext;

    private StorageConfiguration(StorageConfiguration.Builder builder) {
        appKey = builder.getAppKey();
        // The label is looked up here, during construction, and is never stored on the builder.
        appLabel = builder.getApplicationLabel();
        filenameGenerator = builder.getFilenameGenerator();
        applicationContext = builder.getApplicationContext();
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppLabel() {
        return appLabel;
    }

    public FilenameGenerator getFilenameGenerator() {
        return filenameGenerator;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public static class Builder {

        /**
         * Used as the subfolder name under each storage root. An empty string makes the
         * directories use their roots directly, while null would fail in createStorageDir.
         */
        private String appKey = "DEFAULT";

        private FilenameGenerator filenameGenerator;

        private Context applicationContext;

        public Builder(Context context) {
            applicationContext = context;
        }

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        /**
         * Falls back to "(unknown)" when the context has no ApplicationInfo; String.valueOf turns
         * the CharSequence label into a String.
         */
        private String getApplicationLabel() {
            ApplicationInfo applicationInfo = applicationContext.getApplicationInfo();
            return applicationInfo != null ? String.valueOf(applicationContext.getPackageManager()
                    .getApplicationLabel(applicationInfo)) : "(unknown)";
        }

        public String getAppKey() {
            return appKey;
        }

        public Context getApplicationContext() {
            return applicationContext;
        }

        public FilenameGenerator getFilenameGenerator() {
            return filenameGenerator;
        }

        /**
         * Runs just before the configuration is copied, so an unset generator is replaced by the
         * MD5-based default.
         */
        private void initEmptyFields() {
            if (filenameGenerator == null) {
                filenameGenerator = new Md5FilenameGenerator();
            }
        }

        /**
         * initEmptyFields must run first so the constructor copies a non-null generator.
         */
        public StorageConfiguration build() {
            initEmptyFields();
            StorageConfiguration configuration = new StorageConfiguration(this);
            return configuration;
        }

    }

}
