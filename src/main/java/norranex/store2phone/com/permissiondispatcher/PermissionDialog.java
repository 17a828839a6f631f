/*
 * Builds and shows an Android alert dialog explaining why a permission is needed, with a dismiss
 * button and an optional button that opens this app's system settings page. Callers get a Builder
 * from withContext, set texts, call build, then call showExplanation on the result. Build replaces
 * null texts with empty strings. The settings button is added only when setOpenSettingsButton was
 * called, since that call supplies its click listener.
 */
package norranex.store2phone.com.permissiondispatcher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * Build alert dialog to explain use of dangerous permissions.
 */
public class PermissionDialog {
    private final Context context;
    private final String title;
    private final String message;
    private final String positiveButtonText;
    private final String negativeButtonText;
    private final Drawable icon;
    private final DialogInterface.OnClickListener onClickListener;

    /**
     * Takes the negative text before the positive text, unlike the field order; build passes them
     * in this order, so swapping the arguments would swap the button labels.
     */
    private PermissionDialog(Context context, String title, String message, String negativeButtonText,
                             String positiveButtonText, Drawable icon, DialogInterface.OnClickListener onClickListener) {
        this.context = context;
        this.title = title;
        this.message = message;
        this.positiveButtonText = positiveButtonText;
        this.negativeButtonText = negativeButtonText;
        this.icon = icon;
        this.onClickListener = onClickListener;
    }

    /**
     * Display prompts for the permissions explanation
     */
    public void showExplanation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setIcon(icon)
                .setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // Without a listener the positive button is left out entirely, so text set for it without
        // setOpenSettingsButton never appears.
        if (onClickListener != null) {
            builder.setPositiveButton(positiveButtonText, onClickListener);
        }
        // Creates the dialog from the builder and displays it in one step.
        builder.show();
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        private Drawable icon= null;
        private String positiveButtonText;
        private String negativeButtonText;
        private DialogInterface.OnClickListener onClickListener= null;

        /**
         * Private, so instances come only from withContext.
         */
        private Builder(Context context) {
            this.context = context;
        }

        public static Builder withContext(Context context) {
            return new Builder(context);
        }

        /**
         * Set message for dialog
         *
         * @param message message
         * @return this builder.
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Set permission deny button
         *
         * @param buttonText button text
         * @return this builder.
         */
        public Builder setNegativeButtonText( String buttonText){
            this.negativeButtonText = buttonText;
            return this;
        }

        /**
         * Set button that opens the application settings
         *
         * @param buttonText button text
         * @return this builder.
         */
        public Builder setOpenSettingsButton(String buttonText) {
            this.positiveButtonText = buttonText;
            // The listener captures the builder's context and opens the application details
            // settings screen for that context's package, using a "package:" URI.
            this.onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
                    myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
                    // A new task is needed for startActivity to succeed when the context is not an
                    // Activity.
                    myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(myAppSettings);
                }
            };
            return this;
        }

        /**
         * Build permission dialog.
         *
         * @return permission dialog
         */
        public PermissionDialog build(){
            // Null texts become empty strings, so a title that was never set shows as an empty
            // title.
            String title = this.title == null ? "" : this.title;
            String message = this.message == null ? "" : this.message;
            String positiveButtonText = this.positiveButtonText == null ? "" : this.positiveButtonText;
            String negative = negativeButtonText == null ? "" : negativeButtonText;
            return new PermissionDialog(context, title, message, negative, positiveButtonText, icon, onClickListener);
        }
    }
}
