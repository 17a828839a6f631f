/*
 * Sorts decoded QR-code text into a type by its prefix, parses it with ZXing result parsers into a
 * flat map of field codes to strings, and renders that map as an HTML fragment for display.
 * getType picks the type, parseContent hands the text to one per-type parser that always sets the
 * "type" key, and toString and toStringShort read that map and label fields through the shared
 * fieldNames table. getQRCodeIdFromUrl and isCoupon take the "request" parameter of a URL,
 * URL-decode it, decrypt it with Encryptor and inspect the plain text. Every method is static, and
 * the only shared state is fieldNames, filled once in the static block.
 */
package com.solrafen.norranex.utils;

import android.net.MailTo;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookDoCoMoResultParser;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.EmailAddressResultParser;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.GeoResultParser;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.TelResultParser;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.URIResultParser;
import com.google.zxing.client.result.VCardResultParser;
import com.google.zxing.client.result.VEventResultParser;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.network.transferobjects.QRCodeCoupon;

import org.apache.commons.lang3.StringUtils;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class QRCodeUtils {

    public static final String TAG = QRCodeUtils.class.getSimpleName();

    /**
     * Each constant is written into the parsed map as its name() under "type", and toString reads
     * it back with valueOf, so renaming a constant changes that stored string.
     */
    public enum QRCodeType {
        TEXT, PHONE, GEO, EVENT, CONTACT, YOUTUBE, URL, EMAIL
    }

    /**
     * Maps the keys written by the parse methods to the labels toString shows. It is filled once
     * in the static block and is public and mutable, so any caller can change every later
     * rendering.
     */
    public static final Map<String, String> fieldNames = new HashMap<>();

    static {
        fieldNames.put("N", "Name");
        fieldNames.put("ADR", "Address");
        fieldNames.put("NOTE", "Note");
        fieldNames.put("TEL", "Phone Number");
        fieldNames.put("EMAIL", "Email Address");
        fieldNames.put("URL", "Website");
        fieldNames.put("ORG", "Company");
        fieldNames.put("SUMMARY", "Summary");
        fieldNames.put("LOCATION", "Location");
        fieldNames.put("DESCRIPTION", "Description");
        fieldNames.put("DTSTART", "Start");
        fieldNames.put("DTEND", "End");
        // This second put for NOTE replaces the label set above, so getFieldNameByCode("NOTE")
        // returns Memo. ltd and lng match the keys that parseContentGeo writes.
        fieldNames.put("NOTE", "Memo");
        fieldNames.put("ltd", "Latitude");
        fieldNames.put("lng", "Longitude");

    }

    /**
     * Returns "" instead of null when the key is absent, so callers can concatenate the result
     * directly.
     */
    public static String getFieldByName(JsonObject obj, String fieldName) {
        return ((obj.get(fieldName) != null) ? obj.get(fieldName).getAsString() : "");
    }

    public static Map<String, String> parseContentVEvent(String content) {
        Map<String, String> mp = new HashMap<>();
        VEventResultParser parser = new VEventResultParser();
        // The Result carries only the raw text, with no bytes, points or format, and the parsers
        // below work from that text.
        Result result = new Result(content, null, null, null);
        CalendarParsedResult r = parser.parse(result);
        // The parser returns null when the text is not a usable VEVENT, and the whole content is
        // then shown as plain text.
        if (r == null) {
            return parseContentText(content);
        }

        SimpleDateFormat formatter;
        // All-day events keep only an eight-digit date. Otherwise the pattern adds the time, and T
        // and Z are quoted, so they are written as literal characters.
        if (r.isEndAllDay()) {
            formatter = new SimpleDateFormat("yyyyMMdd");
        } else {
            formatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        }

        mp.put("type", QRCodeType.EVENT.name());
        mp.put("DTSTART", formatter.format(r.getStart()));
        // An event without an end stores null here, and toString's isNotBlank check then skips the
        // Ends line.
        mp.put("DTEND", r.getEnd() != null ? formatter.format(r.getEnd()) : null);
        mp.put("SUMMARY", r.getSummary());
        mp.put("DESCRIPTION", r.getDescription());
        mp.put("LOCATION", r.getLocation());
        mp.put("allDays", Boolean.toString(r.isEndAllDay()));
        return mp;

    }

    public static Map<String, String> parseContentVCard(String content) {
        Map<String, String> mp = new HashMap<>();
        mp.put("type", QRCodeType.CONTACT.name());
        VCardResultParser parser = new VCardResultParser();
        Result result = new Result(content, null, null, null);
        AddressBookParsedResult r = parser.parse(result);
        // Names are joined with "," and no space, while phones, addresses and emails use ", ".
        mp.put("N", StringUtils.join(r.getNames(), ","));
        mp.put("ORG", r.getOrg());
        mp.put("TITLE", r.getTitle());
        mp.put("TEL", StringUtils.join(r.getPhoneNumbers(), ", "));
        mp.put("ADR", StringUtils.join(r.getAddresses(), ", "));
        mp.put("EMAIL", StringUtils.join(r.getEmails(), ", "));
        mp.put("NOTE", r.getNote());
        return mp;
    }

    public static Map<String, String> parseContentMeCard(String content) {
        Map<String, String> mp = new HashMap<>();
        mp.put("type", QRCodeType.CONTACT.name());
        AddressBookDoCoMoResultParser parser = new AddressBookDoCoMoResultParser();
        Result result = new Result(content, null, null, null);
        AddressBookParsedResult r = parser.parse(result);
        mp.put("N", StringUtils.join(r.getNames(), ","));
        mp.put("ORG", r.getOrg());
        mp.put("TITLE", r.getTitle());
        mp.put("TEL", StringUtils.join(r.getPhoneNumbers(), ", "));
        mp.put("ADR", StringUtils.join(r.getAddresses(), ", "));
        mp.put("EMAIL", StringUtils.join(r.getEmails(), ", "));
        return mp;
    }

    /**
     * Picks the type with getType, then lets exactly one parser build the map, so the map's keys
     * depend on the detected type.
     */
    public static Map<String, String> parseContent(String content) {
        Map<String, String> mp = new HashMap<>();
        QRCodeType type = getType(content);
        switch(type) {
            case CONTACT:
                // getType returns CONTACT only when one of these two checks holds, so one branch
                // always replaces the empty map.
                if (isVCard(content)) {
                    mp = parseContentVCard(content);
                } else if (isMeCard(content)) {
                    mp = parseContentMeCard(content);
                }
                break;
            case EMAIL:
                mp = parseContentEmail(content);
                break;
            case PHONE:
                mp = parseContentTel(content);
                break;
            case YOUTUBE:
                mp = parseContentYoutube(content);
                break;
            case URL:
                mp = parseContentUrl(content);
                break;
            case EVENT:
                mp = parseContentVEvent(content);
                break;
            case GEO:
                mp = parseContentGeo(content);
                break;
            case TEXT:
                mp = parseContentText(content);
                break;
        }
        return mp;
    }

    /**
     * YouTube links are kept as given and are not run through a parser.
     */
    private static Map<String, String> parseContentYoutube(String content) {
        Map<String, String> mp = new HashMap<>();
        mp.put("type", QRCodeType.YOUTUBE.name());
        mp.put("URL", content);
        return mp;
    }

    private static Map<String, String> parseContentUrl(String content) {
        URIResultParser parser = new URIResultParser();
        Result result = new Result(content, null, null, null);
        URIParsedResult parse = parser.parse(result);
        Map<String, String> mp = new HashMap<>();
        mp.put("type", QRCodeType.URL.name());
        // Falls back to the raw content when URIResultParser rejects it, so URL is set whenever
        // the parse succeeds or the content itself is not null.
        mp.put("URL", parse != null ? parse.getURI() : content);
        return mp;
    }

    private static Map<String, String> parseContentGeo(String content) {
        GeoResultParser parser = new GeoResultParser();
        Result result = new Result(content, null, null, null);
        GeoParsedResult parse = parser.parse(result);
        Map<String, String> mp = new HashMap<>();
        mp.put("type", QRCodeType.GEO.name());
        // Both coordinates are stored as Double.toString text under the ltd and lng keys, which
        // fieldNames labels.
        mp.put("ltd", Double.toString(parse.getLatitude()));
        mp.put("lng", Double.toString(parse.getLongitude()));
        return mp;
    }

    private static Map<String, String> parseContentText(String content) {
        Map<String, String> mp = new HashMap<>();
        mp.put("type", QRCodeType.TEXT.name());
        mp.put("TEXT", content);
        return mp;
    }

    private static Map<String, String> parseContentTel(String content) {
        Map<String, String> mp = new HashMap<>();
        mp.put("type", QRCodeType.PHONE.name());
        TelResultParser parser = new TelResultParser();
        Result result = new Result(content, null, null, null);
        TelParsedResult parsed = parser.parse(result);
        // TEL is null when the parser rejects the text, and the display code then writes the label
        // with no number.
        mp.put("TEL", parsed != null ? parsed.getNumber() : null);
        return mp;
    }

    private static Map<String, String> parseContentEmail(String content) {
        Map<String, String> mp = new HashMap<>();
        mp.put("type", QRCodeType.EMAIL.name());
        EmailAddressResultParser parser = new EmailAddressResultParser();
        Result result = new Result(content, null, null, null);
        mp.put("EMAIL", parser.parse(result).getEmailAddress());
        return mp;
    }

    /**
     * Returns null for codes with no label, such as TITLE or TEXT.
     */
    public static String getFieldNameByCode(String code) {
        return fieldNames.get(code);
    }

    /**
     * Returns the qrCodeId value hidden in the encrypted request parameter, or null when any step
     * fails to match.
     */
    public static String getQRCodeIdFromUrl(String url) {
        // A result greater than 0 requires text before "request=", so a string that starts with it
        // gives null.
        if (url.indexOf("request=") > 0) {
            String[] splits = url.split("request=");
            if (splits.length > 1) {
                String paramStr = splits[1];
                // Keeps only the text up to the next '&', dropping any later query parameters. If
                // '&' comes first, the whole remainder is kept.
                if (paramStr.indexOf("&") > 0) {
                    paramStr = paramStr.split("&")[0];
                }
                String decryptedKey = Encryptor.decryptToString(URLDecoder.decode(paramStr));
                // Worked example: decrypted "a=1&qrCodeId=42&b=2" splits into "a=1&" and "42&b=2",
                // and the next split returns "42". Two occurrences of qrCodeId=, or none, give a
                // length other than 2 and return null. So does "x&qrCodeId=", because split drops
                // the trailing empty part.
                splits = decryptedKey.split("qrCodeId=");
                if (splits.length == 2) {
                    splits = splits[1].split("&");
                    return splits[0];
                }
            }
        }
        return null;
    }

    public static boolean isCoupon(final String content) {
        // The content must begin with the application's processor URL (index 0) and carry a
        // request parameter before any decryption is tried.
        if( content.indexOf(NorranexApplication.getInstance().getProcessorUrl()) == 0 && content.contains("request=")) {
            String[] splits = content.split("request=");
            if (splits.length > 1) {
                String paramStr = splits[1];
                if (paramStr.indexOf("&") > 0) {
                    paramStr = paramStr.split("&")[0];
                }
                String decryptedKey = Encryptor.decryptToString(URLDecoder.decode(paramStr));
                // Coupons are recognised only by "scanCoupon" appearing in the decrypted text. A
                // null or empty result gives false.
                if( decryptedKey != null && decryptedKey.length() != 0 && decryptedKey.contains("scanCoupon"))
                    return true;
            }
        }
        return false;
    }

    public static boolean isUrl(String content) {
        return content.toLowerCase().startsWith("http://") || content.toLowerCase().startsWith("https://");
    }

    public static boolean isPhoneNumber(String content) {
        return content.toLowerCase().startsWith("tel:");
    }

    public static boolean isEmail(String content) {
        return MailTo.isMailTo(content);
    }

    public static boolean isContact(String content) {
        return isVCard(content) || isMeCard(content);
    }

    /**
     * Unlike the URL and tel: checks, this prefix test and the ones below are case-sensitive.
     */
    private static boolean isVCard(String content) {
        return content.startsWith("BEGIN:VCARD");
    }

    private static boolean isMeCard(String content) {
        return content.startsWith("MECARD");
    }

    public static boolean isGeo(String content) {
        return content.startsWith("geo:");
    }

    public static boolean isEvent(String content) {
        return content.startsWith("BEGIN:VEVENT");
    }

    public static boolean isYouTube(String content) {
        return content.startsWith("http://www.youtube");
    }

    public static QRCodeType getType(String content) {
        QRCodeType type;
        if (isPhoneNumber(content)) {
            type = QRCodeType.PHONE;
        } else if (isYouTube(content)) {
            type = QRCodeType.YOUTUBE;
        } else if (isUrl(content)) {
            type = QRCodeType.URL;
        } else if (isGeo(content)) {
            type = QRCodeType.GEO;
        } else if (isEvent(content)) {
            type = QRCodeType.EVENT;
        } else if (isContact(content)) {
            type = QRCodeType.CONTACT;
        } else if (isEmail(content)) {
            type = QRCodeType.EMAIL;
        } else {
            type = QRCodeType.TEXT;
        }
        return type;
    }

    /**
     * Builds an HTML fragment. Each value goes through htmlEncode, and lines are separated by
     * "<br/>". Blank fields are left out for contacts and events.
     */
    public static String toString(String content) {
        String info = "";
        Map<String, String> map = parseContent(content);
        // Relies on every parse method setting "type" to a QRCodeType name.
        QRCodeType type = QRCodeType.valueOf(map.get("type"));
        switch (type) {
            case URL:
                info += htmlEncode(map.get("URL"));
                break;
            case CONTACT:
                String nameStr = map.get("N");
                if (StringUtils.isNotBlank(nameStr)) {
                    info += getFieldNameByCode("N") + ": " + htmlEncode(nameStr) + "<br/>";
                }
                String orgStr = map.get("ORG");
                if (StringUtils.isNotBlank(orgStr)) {
                    info += getFieldNameByCode("ORG") + ": " + htmlEncode(orgStr) + "<br/>";
                }
                String telStr = map.get("TEL");
                if (StringUtils.isNotBlank(telStr)) {
                    info += getFieldNameByCode("TEL") + ": <a href=\"tel:" + htmlEncode(telStr) + "\">" + htmlEncode(telStr) + "</a>" + "<br/>";
                }
                String emailStr = map.get("EMAIL");
                if (StringUtils.isNotBlank(emailStr)) {
                    info += getFieldNameByCode("EMAIL") + ": <a href=\"mailto:" + htmlEncode(emailStr) + "\">" + htmlEncode(emailStr) + "</a>" + "<br/>";
                }
                String adrStr = map.get("ADR");
                if (StringUtils.isNotBlank(adrStr)) {
                    info += getFieldNameByCode("ADR") + ": " + htmlEncode(adrStr) + "<br/>";
                }
                String urlStr = map.get("URL");
                if (StringUtils.isNotBlank(urlStr)) {
                    info += getFieldNameByCode("URL") + ": <a href=\"" + htmlEncode(urlStr) + "\">" + htmlEncode(urlStr) + "</a>" + "<br/>";
                }
                String noteStr = map.get("NOTE");
                if (StringUtils.isNotBlank(noteStr)) {
                    info += getFieldNameByCode("NOTE") + ": " + htmlEncode(noteStr) + "<br/>";
                }

                break;
            case EVENT:
                String summaryStr = map.get("SUMMARY");
                if (StringUtils.isNotBlank(summaryStr)) {
                    info += htmlEncode(summaryStr) + "<br/><br/>";
                }
                String locationStr = map.get("LOCATION");
                if (StringUtils.isNotBlank(locationStr)) {
                    info += getFieldNameByCode("LOCATION") + ": " + htmlEncode(locationStr) + "<br/><br/>";
                }
                String dtStartStr = map.get("DTSTART");
                if (StringUtils.isNotBlank(dtStartStr)) {
                    // getDateFromCouponString returns a Date, so the concatenation inserts Date's
                    // own toString text.
                    info += "Starts: " + QRCodeCoupon.getDateFromCouponString(dtStartStr) + "<br/>";
                }
                String dtEndStr = map.get("DTEND");
                if (StringUtils.isNotBlank(dtEndStr)) {
                    info += "Ends: " + QRCodeCoupon.getDateFromCouponString(dtEndStr) + "<br/>";
                }
                break;
            case TEXT:
                info += htmlEncode(map.get("TEXT"));
                break;
            // Reached for PHONE, YOUTUBE, GEO and EMAIL. Removing the bookkeeping keys leaves only
            // data fields. HashMap iteration order is not defined, so for GEO latitude and
            // longitude may appear in either order.
            default:
                map.remove("type");
                map.remove("allDays");
                for (Map.Entry<String, String> m : map.entrySet()) {
                    // The try is per entry, so a failing entry is logged and skipped while earlier
                    // entries stay in info and later ones are still rendered.
                    try {
                        String key = m.getKey();
                        String value = m.getValue();
                        String fieldNameByCode = getFieldNameByCode(key);
                        if (key.equals("URL")) {
                            info += fieldNameByCode + ": <a href=\"" + htmlEncode(value) + "\">" + htmlEncode(value) + "</a>";
                        } else if (key.equals("EMAIL")) {
                            info += fieldNameByCode + ": <a href=\"mailto:" + htmlEncode(value) + "\">" + htmlEncode(value) + "</a>";
                        } else if (key.equals("DTSTART") || key.equals("DTEND")) {
                            Date date = QRCodeCoupon.getDateFromCouponString(value);
                            info += fieldNameByCode + ": " + date.toLocaleString();
                        } else {
                            info += fieldNameByCode + ": " + htmlEncode(value);
                        }
                        info += "<br/>";
                    } catch (Exception exc) {
                        Log.e(TAG, "On parse coupon item", exc);
                    }
                }
                break;
        }
        return info;
    }

    /**
     * Returns the first line of toString's output. htmlEncode turns '<' in values into an entity,
     * so any "<br/>" left in the output is one of toString's own separators.
     */
    public static String toStringShort(String content) {
        QRCodeType type = getType(content);
        String info = toString(content);
        info = info.split("<br/>")[0];
        if (type == QRCodeType.TEXT) {
            // Long plain text is rebuilt from the raw content. Text of 80 characters becomes its
            // first 50, encoded, followed by the ellipsis entity.
            if (content.length() > 50) {
                info = htmlEncode(content.substring(0, 50)) + "&hellip;";
            }
        }
        return info;
    }

    /**
     * Passes null through as null instead of encoding it, which is why null fields can reach the
     * output text.
     */
    private static String htmlEncode(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }
}
