// Stand-in for the app's backend (the "processor"): not part of the app; only for local runs and tests.
package com.solrafen.norranex.backend;

import com.google.gson.JsonObject;
import com.solrafen.norranex.utils.Encryptor;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.solrafen.norranex.backend.BackendServer.ApiError;

/**
 * The app's QR code coupons: getQRCodes, getCoupon and scanCoupon.
 * <p>
 * A coupon's code holds a processor URL whose encrypted "request" is "cmd=scanCoupon&amp;qrCodeId=&lt;id&gt;",
 * as QRCodeUtils.isCoupon and getQRCodeIdFromUrl read it. Each device has its own state of a coupon: a
 * coupon that needs scans to unlock counts the device's scans (scanCoupon) until it has them; an unlocked
 * coupon is redeemed by scanCoupon with redeem=1, once; a scanCoupon of a redeemed coupon is refused.
 * getCoupon only answers the state: {"qrCode":{"content", "decodedContent", "tag", "redeemed" ("0"/"1"),
 * "scanCount", "scansToUnlock" (the scans still needed), "showQRCodeImage"}}.
 * getQRCodes answers the coupons as XML: &lt;qrCodes&gt;&lt;qrCode&gt;&lt;tag/&gt;&lt;content/&gt;&lt;/qrCode&gt;...
 */
public class Coupons {

    private static class Coupon {
        final String id;
        final String tag;
        final String decodedContent;
        final int scansToUnlock;
        final String content;
        final Map<String, int[]> scans = new HashMap<>();
        final Set<String> redeemed = new HashSet<>();

        Coupon(String id, String tag, String decodedContent, int scansToUnlock, String content) {
            this.id = id;
            this.tag = tag;
            this.decodedContent = decodedContent;
            this.scansToUnlock = scansToUnlock;
            this.content = content;
        }
    }

    private final BackendServer server;
    private final List<Coupon> coupons = new ArrayList<>();

    Coupons(BackendServer server) {
        this.server = server;
    }

    /**
     * Adds a coupon of the app.
     *
     * @param decodedContent what the coupon offers (a text, or a code's content such as a vCard)
     * @return the text of the coupon's code
     */
    public synchronized String add(String tag, String decodedContent, int scansToUnlock) {
        String id = String.valueOf(coupons.size() + 1);
        String content;
        try {
            content = server.getUrl() + "?request=" + URLEncoder.encode(Encryptor.Encrypt("cmd=scanCoupon&qrCodeId=" + id), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        coupons.add(new Coupon(id, tag, decodedContent, scansToUnlock, content));
        return content;
    }

    /** @return how many devices have redeemed the coupon of the code */
    public synchronized int redemptions(String content) {
        for (Coupon coupon : coupons) {
            if (coupon.content.equals(content)) {
                return coupon.redeemed.size();
            }
        }
        return 0;
    }

    synchronized String getQRCodes(Json.Params p) {
        int start = p.integer("start", 0);
        int end = Math.min(coupons.size(), start + p.integer("pageSize", coupons.size()));
        StringBuilder xml = new StringBuilder("<qrCodes total=\"").append(coupons.size()).append("\">");
        for (int i = start; i < end; i++) {
            xml.append("<qrCode><tag>").append(escape(coupons.get(i).tag)).append("</tag><content>")
                    .append(escape(coupons.get(i).content)).append("</content></qrCode>");
        }
        return xml.append("</qrCodes>").toString();
    }

    synchronized JsonObject getCoupon(Json.Params p) {
        return answer(find(p), device(p));
    }

    synchronized JsonObject scanCoupon(Json.Params p) {
        Coupon coupon = find(p);
        String deviceId = device(p);
        if (coupon.redeemed.contains(deviceId)) {
            throw new ApiError(409, 0, "This coupon has already been redeemed");
        }
        int[] scans = scans(coupon, deviceId);
        if (scans[0] < coupon.scansToUnlock) {
            scans[0]++;
        } else if ("1".equals(p.string("redeem"))) {
            coupon.redeemed.add(deviceId);
        }
        return answer(coupon, deviceId);
    }

    private Coupon find(Json.Params p) {
        String id = p.string("qrCodeId");
        for (Coupon coupon : coupons) {
            if (coupon.id.equals(id)) {
                return coupon;
            }
        }
        throw new ApiError(404, 0, "Coupon not found");
    }

    /** The device of the request; requests without an id (no Android id, as under Robolectric) share the device "". */
    private static String device(Json.Params p) {
        String deviceId = p.string("deviceId");
        return deviceId == null ? "" : deviceId;
    }

    private static int[] scans(Coupon coupon, String deviceId) {
        if (!coupon.scans.containsKey(deviceId)) {
            coupon.scans.put(deviceId, new int[1]);
        }
        return coupon.scans.get(deviceId);
    }

    private static JsonObject answer(Coupon coupon, String deviceId) {
        int scanCount = scans(coupon, deviceId)[0];
        JsonObject qrCode = new JsonObject();
        qrCode.addProperty("content", coupon.content);
        qrCode.addProperty("decodedContent", coupon.decodedContent);
        qrCode.addProperty("tag", coupon.tag);
        qrCode.addProperty("redeemed", coupon.redeemed.contains(deviceId) ? "1" : "0");
        qrCode.addProperty("scanCount", String.valueOf(scanCount));
        qrCode.addProperty("scansToUnlock", String.valueOf(coupon.scansToUnlock - scanCount));
        qrCode.addProperty("showQRCodeImage", "0");
        JsonObject answer = new JsonObject();
        answer.add("qrCode", qrCode);
        return answer;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
