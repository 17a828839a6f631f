/*
 * Picks which ACRA report sender is used, based on whether the app holds the INTERNET permission.
 * Without it, create logs an error and returns a NullSender, so crash reports are dropped quietly.
 * With it, create returns a NorranexEmailIntentSender built with the ACRA configuration.
 */
package com.solrafen.norranex.utils;

import android.Manifest;
import android.content.Context;
import android.util.Log;

import org.acra.collector.CrashReportData;
import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.acra.sender.ReportSenderFactory;
import org.acra.util.PackageManagerWrapper;

public class NorranexReportSenderFactory implements ReportSenderFactory {
    private static final String TAG = NorranexReportSenderFactory.class.getSimpleName();

    @Override
    public ReportSender create(Context context, ACRAConfiguration config) {
        ReportSender reportSender;

        // Checks the app's own declared permissions through ACRA's wrapper rather than asking the
        // user at runtime.
        PackageManagerWrapper pm = new PackageManagerWrapper(context);
        if (!pm.hasPermission(Manifest.permission.INTERNET)) {
            // the application does not have the internet permission
            Log.e(TAG, context.getPackageName() +
                    " should be granted permission "
                    + Manifest.permission.INTERNET
                    + " if you want your crash reports to be sent.");
            reportSender = new NullSender();
        } else {
            reportSender = new NorranexEmailIntentSender(config);
        }

        return reportSender;
    }

    /**
     * Accepts every report and does nothing. It is an inner class, so each instance keeps a
     * reference to its factory.
     */
    final class NullSender implements ReportSender {

        @Override
        public void send(Context context, CrashReportData errorContent) throws ReportSenderException {

        }
    }
}
