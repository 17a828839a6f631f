/*
 * Static helpers used across the app, most of them reading shared singletons from
 * NorranexApplication such as the application context, the localization provider, the config and
 * the logged-in user. The getLocalString overloads all funnel into the two-argument version, which
 * asks the LocalizationProvider and falls back to a default text. The currency helpers share one
 * pattern builder, so formatting and parsing accept the same number shape. The tag replacers
 * rewrite placeholder tags in strings with device, subscription and time values. Other helpers
 * start external apps, measure the screen, and clear server filters through a nested control tree.
 */
package com.solrafen.norranex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.LocalizationProvider;
import com.solrafen.norranex.common.LocalizedString;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.iap.PurchaseHelper;
import com.solrafen.norranex.interfaces.ServerFilteredControl;
import com.solrafen.norranex.ui.activities.StartActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class Utils {
    private static final String TAG = Utils.class.getName();
    /**
     * Case-insensitive regex patterns for the same five device tags that replaceDeviceTags
     * substitutes.
     */
    public static final String[] DEVICE_VALUES = new String[]{"(?i)<device.language>", "(?i)<device.model>", "(?i)<device.version>", "(?i)<device.platform>", "(?i)<device.id>"};

    /**
     * Fetches the localized template, rewrites it into Java format syntax, then fills it; for
     * example "Found %@ items" with 3 gives "Found 3 items". String.format throws when the
     * template holds more placeholders than params supplies.
     */
    public static String getLocalString(Context context, String resourceKey, int defaultValueResourceId, Object... params) {
        String result = getLocalString(context, resourceKey, defaultValueResourceId);
        // "%@" placeholders become "%s", and each backslash-escaped quote in the stored text
        // becomes a plain double quote.
        result = result.replaceAll("%@", "%s")
                .replaceAll("\\\\\"", "\"");
        return String.format(result, params);
    }

    public static String guid() {
        return UUID.randomUUID().toString();
    }

    public static String getApplicationName(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException exc) {
        }
        // getApplicationLabel returns a CharSequence, hence the cast; a package that is not
        // installed yields "(unknown)".
        return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)");
    }

    /**
     * Reads versionName of this app's own package; any failure is logged and "1" is returned
     * instead.
     */
    public static String getBuildVersion(Context context) {
        String result;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            result = pInfo.versionName;
        } catch (Exception exc) {
            Log.e(TAG, "On get build version", exc);
            result = "1";
        }
        return result;
    }

    public static String getDeviceId() {
        return DeviceInfo.getInstance(NorranexApplication.getContext()).getDeviceId();
    }

    /**
     * The non-greedy pattern strips each "<...>" span separately, for example "<b>a</b>
     * &quot;x&quot;" becomes "a \"x\""; only the &quot; entity is decoded. Because "." does not
     * match line breaks, a tag split across lines is left in place.
     */
    public static String removeTags(String value) {
        String patternHMLTags = "\\<.*?\\>";
        String result = value.replaceAll(patternHMLTags, "");
        return result.replace("&quot;", "\"");
    }

    /**
     * The fallback text is read from Android resources first, so the resource id must exist even
     * when a localized value is found.
     */
    public static String getLocalString(Context context, String resourceKey, int defaultValueResourceId) {
        return getLocalString(resourceKey, context.getResources().getString(defaultValueResourceId));
    }

    /**
     * "--" is what the caller sees when the key is missing and no other default is given.
     */
    public static String getLocalString(String resourceKey) {
        return getLocalString(resourceKey, "--");
    }

    /**
     * Every other overload ends here; before the application has a LocalizationProvider, the
     * default is returned unchanged.
     */
    public static String getLocalString(String resourceKey, String defaultValue) {
        LocalizationProvider localizationProvider = NorranexApplication.getInstance().getLocalizationProvider();
        return localizationProvider != null ? localizationProvider.get(resourceKey, defaultValue) : defaultValue;
    }

    public static String getLocalString(LocalizedString localizedString) {
        return getLocalString(localizedString.getLocalizationId(), localizedString.getDefaultString());
    }

    /**
     * Shows a cancelable dialog whose single button, labelled from the "okButton" key, just closes
     * it. The context must be able to show a window, typically an Activity.
     */
    public static void showAlertMessage(String messageString, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(messageString).setCancelable(true).setPositiveButton(getLocalString("okButton"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Uses the application context; false when there is no active network, or when it exists but
     * is not connected or not available.
     */
    public static boolean isConnected() {
        ConnectivityManager conMgr = (ConnectivityManager) NorranexApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo i = conMgr.getActiveNetworkInfo();
        return i != null && i.isConnected() && i.isAvailable();
    }

    public static String getCurrencyFromBigDecimal(BigDecimal bigDecimal) {
        DecimalFormat formatter = getCurrencyFormat();
        return formatter.format(bigDecimal);
    }

    /**
     * Builds a default-locale currency format with the currency sign and non-breaking spaces taken
     * out, so the output is a plain grouped number. For example, in a US locale the pattern
     * "¤#,##0.00" becomes "#,##0.00" and 1234.5 formats as "1,234.50". A new instance is made on
     * each call.
     */
    private static DecimalFormat getCurrencyFormat() {
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getCurrencyInstance();
        DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();

        // Blanking the symbol covers any place it is still printed after the pattern edit below.
        symbols.setCurrencySymbol("");
        formatter.setDecimalFormatSymbols(symbols);
        //remove non-breaking spaces and the currency sign
        String pattern = formatter.toPattern().replace("\u00A0", "").replace("\u00A4", "").trim();
        formatter.applyPattern(pattern);
        // Makes parse return BigDecimal, which getBigDecimalFromCurrency casts to.
        formatter.setParseBigDecimal(true);
        return formatter;
    }

    /**
     * Inverse of getCurrencyFromBigDecimal: turns a formatted amount such as "1,234.50" back into
     * a plain BigDecimal string. An unparsable input is logged and gives "".
     */
    public static String getBigDecimalFromCurrency(String currency) {

        DecimalFormat formatter = getCurrencyFormat();

        BigDecimal result = null;

        try {
            result = (BigDecimal) formatter.parse(currency);
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage());
        }

        return result == null ? "" : result.toString();
    }

    /**
     * Rounds a plain decimal string to two places half-up, then formats it; for example "12.345"
     * becomes 12.35 and, in a US locale, "12.35". Null or non-numeric input is logged and gives
     * "".
     */
    public static String convertBigDecimalToCurrency(String value) {
        BigDecimal result = null;
        try {
            result = new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP);
        } catch (Exception exc) {
            Log.e(TAG, exc.getMessage());
        }
        return result == null ? "" : getCurrencyFromBigDecimal(result);
    }

    /**
     * Parses a value using the pattern picked by type: "datetime", "date", and any other type is
     * treated as a time. Returns null for a blank value or one that does not match the pattern.
     * type must be non-null whenever value is non-blank.
     */
    public static Date parseFormulaResult(String value, String type) {
        Date result = null;
        if (org.apache.commons.lang3.StringUtils.isNotBlank(value)) {
            SimpleDateFormat formatter = new SimpleDateFormat(DateTimeUtils.getDateTimeFormat());

            // Parsing is done in the device's time zone, so the same text maps to different
            // instants on devices set to different zones.
            formatter.setTimeZone(TimeZone.getDefault());
            try {
                if (type.equals("datetime")) {
                    formatter.applyPattern(DateTimeUtils.getDateTimeFormat());
                } else if (type.equals("date")) {
                    formatter.applyPattern(DateTimeUtils.getDateFormat());
                } else {
                    formatter.applyPattern(DateTimeUtils.getTimeFormat());
                }
                result = formatter.parse(value);
            } catch (ParseException exc) {
                Log.e(TAG, exc.getMessage());
            }
        } else {
            Log.w(TAG, "Empty string date to parsing");
        }
        return result;
    }

    public static String replaceDeviceTags(String value) {
        return replaceDeviceTags(value, false);
    }


    /**
     * First swaps the literal, case-sensitive "TIMESTAMP" for the current date and time in the
     * default locale format. Device tags are then replaced case-insensitively, and only if
     * "<device" occurs at all. With inQuotes each device value is wrapped in double quotes, for
     * example "<device.platform>" becomes "\"android\""; the timestamp is never quoted.
     */
    public static String replaceDeviceTags(String value, boolean inQuotes) {
        //Global tags
        value = value.replace("TIMESTAMP", SimpleDateFormat.getDateTimeInstance().format(new Date()));

        //device tags
        if (org.apache.commons.lang3.StringUtils.containsIgnoreCase(value, "<device")) {
            DeviceInfo deviceInfo = DeviceInfo.getInstance(NorranexApplication.getContext());
            value = replaceAll(value, "(?i)<device.version>", deviceInfo.getDeviceAndroidVersion(), inQuotes);
            value = replaceAll(value, "(?i)<device.model>", deviceInfo.getDeviceModel(), inQuotes);
            value = replaceAll(value, "(?i)<device.language>", deviceInfo.getDeviceLanguage(), inQuotes);
            value = replaceAll(value, "(?i)<device.id>", deviceInfo.getDeviceId(), inQuotes);
            value = replaceAll(value, "(?i)<device.platform>", "android", inQuotes);
        }
        return value;
    }

    public static String replaceSubscriptionTags(String value) {
        return replaceSubscriptionTags(value, false);
    }

    /**
     * Replaces the case-insensitive "<currentSubscription.status>" tag with the status string from
     * PurchaseHelper, quoted when inQuotes is set.
     */
    public static String replaceSubscriptionTags(String value, boolean inQuotes) {
        value = replaceAll(value, "(?i)<currentSubscription.status>", PurchaseHelper.getSubscriptionStatusString(), inQuotes);
        return value;
    }


    /**
     * Builds an object literal with unquoted keys, so the result is JavaScript-style rather than
     * strict JSON. When nobody is logged in, an empty UserLoginInfo supplies the values.
     */
    public static String getUserInfoInJSON() {
        UserLoginInfo userLoginInfo = NorranexApplication.getInstance().getUserInfo();
        if (userLoginInfo == null) {
            userLoginInfo = new UserLoginInfo();
        }
        String userInfo = "{";

        userInfo += String.format("userId:\"%s\",", userLoginInfo.getId());
        userInfo += String.format("userName:\"%s\",", userLoginInfo.getName());
        userInfo += String.format("emailAddress:\"%s\",", userLoginInfo.getEmail());

        String latitude = userLoginInfo.getLatitude();
        String longitude = userLoginInfo.getLongitude();
        // Decimal commas from some locales become dots so the pair keeps one comma as its
        // separator; for example "55,75" and "37,61" give "55.75,37.61".
        latitude = latitude.replace(",", ".");
        longitude = longitude.replace(",", ".");
        String location = String.format("%s,%s", latitude, longitude);

        userInfo += String.format("location:\"%s\",", location);
        userInfo += String.format("userType:\"%s\",", userLoginInfo.getUserType());
        userInfo += String.format("memberId:\"%s\"}", userLoginInfo.getMemberId());
        return userInfo;
    }

    /**
     * Computes the physical diagonal from pixel counts and dots per inch, and returns 4 for 6.5
     * inches or more, otherwise 3. For example, 1080x1920 at 440 dpi gives 2.45 by 4.36 inches,
     * about 5.0 diagonal, so 3.
     */
    public static int getDeviceType() {
        DisplayMetrics metrics = NorranexApplication.getContext().getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        float widthDpi = metrics.xdpi;
        float heightDpi = metrics.ydpi;
        float widthInches = width / widthDpi;
        float heightInches = height / heightDpi;
        double diagonalInches = Math.sqrt(widthInches * widthInches + heightInches * heightInches);
        if (diagonalInches >= 6.5) {
            // 6.5inch device or bigger
            return 4;
        } else {
            // smaller device
            return 3;
        }
    }

    public static boolean isTablet() {
        return getDeviceType() == 4;
    }

    /**
     * Writes the bitmap as PNG. PNG is lossless, so the quality value 90 has no effect. The file
     * is created or truncated by the stream.
     */
    public static void saveBitmapToFile(File file, Bitmap bitmap) throws IOException {
        OutputStream fout;
        fout = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, fout);
        fout.flush();
        fout.close();
    }

    /**
     * Converts dp to pixels, rounding to nearest; for example, 10 dp at density 2.75 gives 27.5 +
     * 0.5, so 28.
     */
    public static int getPixelsFromDp(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Null becomes "N/A"; an empty string is returned as is.
     */
    public static String checkStringForNull(String stringToCheck) {
        return org.apache.commons.lang3.StringUtils.defaultString(stringToCheck, "N/A");
    }

    /**
     * Hides the soft keyboard for the view's window and drops the view's focus; a null view does
     * nothing.
     */
    public static void hideKeyboard(Context context, View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            view.clearFocus();
        }
    }

    /**
     * True when Gson can parse the value. Gson's parser is lenient, so some text that is not
     * strict JSON still passes; only a JsonSyntaxException gives false.
     */
    public static boolean maybeJson(String value) {
        boolean result = true;
        try {
            new JsonParser().parse(value);
        } catch (JsonSyntaxException exc) {
            result = false;
        }
        return result;
    }

    /**
     * Looks the control up in the current config and clears filters beneath it; does nothing when
     * no config is loaded.
     */
    public static void resetAllInnerServerFilters(String controlId){
        Config config = NorranexApplication.getConfig();
        if(config != null){
            final Control control = config.getControlById(controlId);
            resetAllInnerServerFilters(control);
        }
    }

    /**
     * Walks the tree depth-first. It clears each non-null child that is a ServerFilteredControl,
     * descends into every page of a UniversalForm child, then recurses into the child's own
     * controls. The starting control itself is not cleared, only its descendants.
     */
    private static void resetAllInnerServerFilters(Control control){
        List<Control> controls = control.getControls();
        if(controls != null && !controls.isEmpty()){
            for(Control inner : controls){
                if(inner == null){
                    continue;
                }

                if(inner instanceof ServerFilteredControl){
                    ((ServerFilteredControl) inner).clearFilterValues();
                }

                if(inner instanceof UniversalForm){
                    for(NorranexPage innerPage : inner.getPages()){
                        for(Control innerFormControl : innerPage.getControls()){
                            resetAllInnerServerFilters(innerFormControl);
                        }
                    }
                }

                resetAllInnerServerFilters(inner);
            }
        }
    }

    /**
     * Shared by the tag replacers; inQuotes wraps the inserted value in double quotes.
     */
    private static String replaceAll(String origin, String regex, String newSubstring, boolean inQuotes) {
        if (inQuotes) {
            return origin.replaceAll(regex, "\"" + newSubstring + "\"");
        } else {
            return origin.replaceAll(regex, newSubstring);
        }
    }

    /**
     * Counter that hands out increasing ints, for example new Sequence(5) yields 5, 6, 7. It has
     * no synchronization, and past Integer.MAX_VALUE it wraps to negative values.
     */
    public static class Sequence {
        private int current;

        public Sequence(int fromValue) {
            current = fromValue;
        }

        /**
         * Return new unique value.
         *
         * @return next sequence value
         */
        public int next() {
            // Post-increment returns the value before advancing.
            return current++;
        }
    }

    /**
     * Opens the app named by the intent's package, with three outcomes. An enabled app is started
     * directly. A disabled one gets a toast and its system app-details screen so the user can
     * enable it. A missing one gets a toast and a store page.
     */
    public static void runExternalApp(Context context, String actionName, Intent startAppIntent) {
        String packageName = startAppIntent.getPackage();
        PackageManager packageManager = context.getPackageManager();
        try {
            boolean isAppEnabled = packageManager.getApplicationInfo(packageName, 0).enabled;
            if (isAppEnabled) {
                context.startActivity(startAppIntent);
            } else {
                Toast.makeText(context, "You must enable \"" + actionName + "\" app.", Toast.LENGTH_SHORT).show();
                // The "package:" URI tells the app-details settings screen which app to show.
                Uri packageForSettingsUri = Uri.parse("package:" + packageName);
                Intent settingsAppInfoIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageForSettingsUri);

                // Checking that some activity can handle the intent avoids an
                // ActivityNotFoundException from startActivity.
                if (settingsAppInfoIntent.resolveActivity(packageManager) != null) {
                    context.startActivity(settingsAppInfoIntent);
                } else {
                    Log.e(TAG, "Applications does not found on device");
                    Toast.makeText(context, "Applications does not found on device", Toast.LENGTH_LONG).show();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // app is not installed: offer it in the store
            Toast.makeText(context, "You must install \"" + actionName + "\" app.", Toast.LENGTH_SHORT).show();
            Intent googlePlayIntent = PlayStoreIntent.create(packageName);

            if (googlePlayIntent.resolveActivity(packageManager) != null) {
                context.startActivity(googlePlayIntent);
            } else {
                Log.e(TAG, "Applications does not found on device");
                Toast.makeText(context, "Applications does not found on device", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns true when no config is loaded, after finishing the activity and relaunching
     * StartActivity in a cleared task. Callers should stop their own setup when it returns true.
     */
    public static boolean checkConfigAndGoodbye(Activity activity) {
        boolean configValidationResult = NorranexApplication.getConfig() == null;
        if (configValidationResult) {
            Log.e(TAG, "Config is null. Goodbye");
            Intent mStartActivity = new Intent(activity, StartActivity.class);
            mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.finish();
            activity.startActivity(mStartActivity);
        }
        return configValidationResult;
    }

    /**
     * A null location, or one with either coordinate exactly zero, counts as empty, so points on
     * the equator or prime meridian are treated as empty too.
     */
    public static boolean isLocationEmpty(Location loc){
        return (loc == null || Double.compare(loc.getLongitude(), 0)==0 || Double.compare(loc.getLatitude(), 0)==0);
    }

    /**
     * Cancels a notification posted with this id and no tag.
     */
    public static void cancelNotification(Context context, int notifyId) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) context.getSystemService(ns);
        nMgr.cancel(notifyId);
    }

}
