/*
 * Holds a QR code coupon's content, scan counters, redemption state and tag, built from a JSON
 * response. getCouponFromString reads the qrCode object and copies each field through QRCodeUtils,
 * returning null when anything in that parse fails. getDateFromCouponString turns a coupon date
 * string into a Date, choosing between a timestamp format and a day-only format.
 */
package com.solrafen.norranex.network.transferobjects;

import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.norranex.utils.QRCodeUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class QRCodeCoupon {
    private static final String TAG = QRCodeCoupon.class.getName();

    /**
     * Scan counters default to 0 and keep that value when the JSON text is not a number.
     */
    private int scanCount;
    private int scansToUnlock;
    private String showQRCodeImage = "";
    private String content         = "";

    private String redeemed        = "";
    private String tag             = "";
    private String decodedContent  = "";
    @SuppressWarnings("unused")
    private String url             = "";
    @SuppressWarnings("unused")
    private String couponUrl       = "";


    @Override
    public String toString() {
        return "content: " + content + " decodedContent: " + decodedContent +
                ", url: " + url + ", contentUrl: " + couponUrl;
    }


    public QRCodeCoupon() {


    }

    public void setScanCount(int scanCount) {
        this.scanCount = scanCount;
    }

    public int getScanCount() {
        return scanCount;
    }


    public void setShowQRCodeImage(String showQRCodeImage) {
        this.showQRCodeImage = showQRCodeImage;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setDecodedContent(String decodedContent) {
        this.decodedContent = decodedContent;
    }

    public String getDecodedContent()
    {
        return decodedContent;
    }

    public void setScansToUnlock(int scansToUnlock) {
        this.scansToUnlock = scansToUnlock;
    }

    public int getScansToUnlock() {
        return scansToUnlock;
    }

    public void setRedeemed(String redeemed) {
        this.redeemed = redeemed;
    }

    public String getRedeemed()
    {
        return redeemed;
    }

    public void setTag(String tag)
    {
        this.tag = tag;
    }

    public String getTag()
    {
        return tag;
    }

    public static QRCodeCoupon getCouponFromString(String couponString) {
        QRCodeCoupon coupon = null;
        try {
            // The response must be a JSON object with a qrCode object inside; a missing key or any
            // other shape throws and ends in the outer catch.
            JsonObject qrCode = new JsonParser().parse(couponString).getAsJsonObject().get("qrCode").getAsJsonObject();

            coupon = new QRCodeCoupon();

            coupon.setContent(QRCodeUtils.getFieldByName(qrCode, "content"));
            coupon.setDecodedContent(QRCodeUtils.getFieldByName(qrCode, "decodedContent"));
            coupon.setRedeemed(QRCodeUtils.getFieldByName(qrCode, "redeemed"));

            // A non-numeric counter is ignored on its own, leaving that field at 0 while the rest
            // of the coupon is still filled.
            try {
                int scanCount = Integer.parseInt(QRCodeUtils.getFieldByName(qrCode, "scanCount"));
                coupon.setScanCount(scanCount);
            } catch(NumberFormatException nfe) {};

            try {
                int scansToUnlock = Integer.parseInt(QRCodeUtils.getFieldByName(qrCode, "scansToUnlock"));
                coupon.setScansToUnlock(scansToUnlock);
            } catch(NumberFormatException nfe) {};

            coupon.setShowQRCodeImage(QRCodeUtils.getFieldByName(qrCode, "showQRCodeImage"));
            coupon.setTag(QRCodeUtils.getFieldByName(qrCode, "tag"));
        } catch (Exception exc) {
            Log.e(TAG, "On parse coupon response. String: " + couponString, exc);
            coupon = null;
        }

        return coupon;
    }

    public static Date getDateFromCouponString(String dateString) {
        Date date;
        try {
            final String oneDayFormat = "yyyyMMdd'T'HHmmss'Z'";
            final String allDaysFormat = "yyyyMMdd";

            SimpleDateFormat formatter = new SimpleDateFormat(oneDayFormat);

            // A string with no Z is taken as a bare day in yyyyMMdd form, eight digits with no
            // time part. A string containing Z must match the T-separated timestamp pattern.
            if (dateString.indexOf('Z') < 0) {
                formatter = new SimpleDateFormat(allDaysFormat);
            }

            date = formatter.parse(dateString);
        } catch (Exception exc) {
            Log.e(TAG, "On date parsing. Date: " + dateString, exc);
            date = Calendar.getInstance().getTime();
        }
        return date;
    }
}
