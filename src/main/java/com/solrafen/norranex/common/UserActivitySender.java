/*
 * Builds user-activity records as pipe-separated strings stamped with the current UTC time and
 * keeps them in a static in-memory queue. Each record is logged and queued, and once the queue
 * reaches 10 records they are handed to UserActivitySenderService as one batch and cleared.
 * postActions is public so callers can flush a smaller batch early. Every method that touches the
 * queue is static synchronized, so all of them share the class lock.
 */
package com.solrafen.norranex.common;

import android.util.Log;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.service.UserActivitySenderService;
import com.solrafen.norranex.utils.DateTimeUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

import org.apache.commons.lang3.StringUtils;

public class UserActivitySender {

    private static final String TAG = UserActivitySender.class.getName();
    /**
     * Shared by all callers and held only in memory. Reads and writes happen inside the class
     * lock.
     */
    private static LinkedList<String> actions = new LinkedList<>();

    /**
     * Labels the control with its title, or with its name if the title is blank, or with an empty
     * string if both are blank. Any exception from the config lookup or from formatting is logged,
     * and that action is dropped.
     */
    public static void sendActivity(String action, String controlId) {
        try {
            Control norranexButton = NorranexApplication.getConfig().getControlById(controlId);
            String buttonText = StringUtils.EMPTY;
            if (StringUtils.isNotBlank(norranexButton.getTitle())) {
                buttonText = norranexButton.getTitle();
            } else if (StringUtils.isNotBlank(norranexButton.getName())) {
                buttonText = norranexButton.getName();
            }
            addAction(action, norranexButton.getControlTypeConfig(), buttonText);
        } catch (Exception e) {
            Log.e(TAG, "cannot send info", e);
        }
    }


    /**
     * Reports that free submissions have been used.
     *
     * @param maxFreeSubmissions the maximal number of free submissions
     */
    public static synchronized void sendFreeSubmissionsUsed(int maxFreeSubmissions) {
        // Produces a record like "FreeSubmissionsUsed|<UTC time>|maxFreeSubmissions:3".
        addAction("FreeSubmissionsUsed|" + DateTimeUtils.formatLocalDateTimeToUTC(DataType.DATETIME, Calendar.getInstance().getTime()) +
                        "|maxFreeSubmissions:" + maxFreeSubmissions
        );
    }

    public static synchronized void sendProductPurchased(String nameKey, String transactionId,
                                                         Date transactionDate, String productId, String price, String productType) {
        // The transaction date is formatted to UTC the same way as the record's own timestamp.
        addAction("ProductPurchased|" + DateTimeUtils.formatLocalDateTimeToUTC(DataType.DATETIME, Calendar.getInstance().getTime()) +
                        "|controlType:" + nameKey +
                        "|transactionId:" + transactionId +
                        "|transactionDate:" + DateTimeUtils.formatLocalDateTimeToUTC(DataType.DATETIME, transactionDate) +
                        "|productId:" + productId +
                        "|price:" + price +
                        "|productType:" + productType
        );
    }


    private static synchronized void addAction(String action, String controlTypeConfig, String buttonText) {
        // Produces a record like "<action>|<UTC time>|controlType:<type>|controlName:<label>".
        addAction(action + "|" + DateTimeUtils.formatLocalDateTimeToUTC(DataType.DATETIME, Calendar.getInstance().getTime())
                + "|controlType" + ":" + controlTypeConfig
                + "|controlName" + ":" + buttonText);
    }

    private static synchronized void addAction(String info) {
        Log.i(TAG, info);
        actions.add(info);

        // Using >= instead of == means that if a post failed and left the queue full, the next add
        // tries the whole batch again.
        if (actions.size() >= 10) {
            postActions();
        }
    }

    public static synchronized void postActions() {
        try {
            if (!actions.isEmpty()) {
                // clear runs only if starting the service returned without an exception. If it
                // throws, the records stay queued for the next try.
                UserActivitySenderService.startActionSendActivity(NorranexApplication.getInstance(), actions);
                actions.clear();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
