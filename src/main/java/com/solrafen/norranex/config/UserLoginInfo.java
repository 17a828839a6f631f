/*
 * Holds a user's profile, which parseFromString builds from a server JSON reply as either an error
 * code and message or a set of user fields. replaceUserTags fills "<user...>" placeholders in a
 * string from these fields. It hands location placeholders to replaceUserLocation, which reads the
 * application's last known location and address, geocoding one when needed. With forFormulas set,
 * every inserted value is wrapped as STRING{"..."}. A freshly constructed instance describes an
 * anonymous user with id -1.
 */
package com.solrafen.norranex.config;

import android.location.Address;
import android.location.Location;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.utils.LocationUtils;
import com.solrafen.norranex.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class UserLoginInfo {

    /**
     * Shared anonymous instance whose memberId "-1" makes replaceUserTags insert an empty member
     * id; its setters are public, so a change made through them is seen by every holder of this
     * reference.
     */
    public static final UserLoginInfo EMPTY_USER = new UserLoginInfo();
    static {
        EMPTY_USER.setId(-1);
        EMPTY_USER.setMemberId("-1");
        EMPTY_USER.setUserType("anonymous");
        EMPTY_USER.setName("");
        EMPTY_USER.setEmail("");
    }

	private static final String TAG = UserLoginInfo.class.getSimpleName();

    /**
     * Each tag listed here is replaced by replaceUserTags, with the "<user.location" ones handled
     * in replaceUserLocation.
     */
    public static final String[] USER_VALUES = new String[] { "<user.userName>", "<user.emailAddress>",
            "<user.memberId>", "<user.guid>", "<user.userType>",
            "<user.location>", "<user.company>", "<user.companyId>",
            "<user.location.latitude>", "<user.location.longitude>",
            "<user.location.textAddress>",
            "<user.location.textAddress.city>",
            "<user.location.textAddress.country>",
            "<user.location.textAddress.region>",
            "<user.location.textAddress.zip>" };

    /**
     * -1 is the anonymous marker that isAnonymous compares against and getID falls back to.
     */
    private Integer id = -1;
    private String email = "";
    private String name = "";
    private String latitude = "";
    private String longitude = "";
    private String locationName = "";
    private String memberId = "";
    private String companyId = "";
    private String company = "";
    private String userType = "anonymous";
    /**
     * Zero with a null message means no error; hasError checks both fields.
     */
    private int errorCode;
    private String errorMessage;
    private String userGuid = "";
    private boolean externalSystemUser = false;
    /**
     * Defaults to true, and parseFromString also sets true when the reply has no "isActivated"
     * key.
     */
    private boolean isActivated = true;

    public UserLoginInfo() {
    }

    public void setExternalSystemUser(boolean externalSystemUser) {
        this.externalSystemUser = externalSystemUser;
    }

    public boolean isExternalSystemUser() {
        return externalSystemUser;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Should use getID() which returns int
     */
    @Deprecated
    public Integer getId() {
        return id;
    }

    /**
     * Maps a null id to -1, so setId(null) reads back as -1 here.
     */
    public int getID() {
    	return id == null ? -1 : id;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int code) {
        errorCode = code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String message) {
        errorMessage = message;
    }

    /**
     * Accepts two reply shapes, an error object under "result" or a profile under "user". Gson's
     * get returns null for an absent key, so a missing required key ("code", "info", "id",
     * "email", "name", "location", "latitude" or "longitude") ends in a NullPointerException
     * rather than a default. Text that does not parse as a JSON object also throws.
     */
    public static UserLoginInfo parseFromString(String data) {
        UserLoginInfo info = new UserLoginInfo();
        JsonParser parser = new JsonParser();
        JsonObject object = parser.parse(data).getAsJsonObject();
        // An error reply wins even if "user" is present; the returned object then keeps every user
        // field at its default, so id stays -1.
        if (object.has("result")) {
        	JsonObject result = object.get("result").getAsJsonObject();
            int code = result.get("code").getAsInt();
            String message = result.get("info").getAsString();
            info.setErrorCode(code);
            info.setErrorMessage(message);
        } else {
        	JsonObject user = object.get("user").getAsJsonObject();
            info.setId(user.get("id").getAsInt());
            info.setEmail(user.get("email").getAsString());
            info.setName(user.get("name").getAsString());
            // Optional keys only overwrite the defaults when present, so an absent "userType"
            // leaves "anonymous".
            if (user.has("userType")) {
                info.setUserType(user.get("userType").getAsString());
            }
            if (user.has("userGuid")) {
                info.setUserGuid(user.get("userGuid").getAsString());
            }
            if (user.has("memberId")) {
                info.setMemberId(user.get("memberId").getAsString());
            }
            if (user.has("company")) {
                info.setCompany(user.get("company").getAsString());
            }
            if (user.has("companyId")) {
                info.setCompanyId(user.get("companyId").getAsString());
            }
            // Latitude and longitude are read with getAsString, so numeric JSON values arrive as
            // their text form.
            JsonObject location = user.get("location").getAsJsonObject();
            info.setLatitude(location.get("latitude").getAsString());
            info.setLongitude(location.get("longitude").getAsString());
            if (location.has("locationName")) {
                info.setLocationName(location.get("locationName").getAsString());
            }
            if (user.has("isActivated")) {
                info.setActivated(user.get("isActivated").getAsBoolean());
            } else {
                info.setActivated(true);
            }
        }
        return info;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getMemberId() {
        return memberId;
    }

    public static String replaceUserTags(String value, UserLoginInfo info) {
        return replaceUserTags(value, info, false);
    }

    /**
     * Returns value unchanged when it has no "<user" text; a null value throws on indexOf. A null
     * info is swapped for a new default instance, so tags become the anonymous defaults. For
     * example "Hi <user.userName>" with name "Ann" becomes "Hi Ann", or "Hi STRING{"Ann"}" when
     * forFormulas is true.
     */
    public static String replaceUserTags(String value, UserLoginInfo info, boolean forFormulas) {
        if (value.indexOf("<user") >= 0) {
            if (info == null) {
                info = new UserLoginInfo();
            }
            String userName = info.getName();
            String userEmail = info.getEmail();
            // A member id of "-1", as on EMPTY_USER, is inserted as an empty string instead.
            String userId = "-1".equals(info.getMemberId()) ? "" : info
                    .getMemberId();
            String userGuid = info.getUserGuid();
            String userType = info.getUserType();
            String company = info.getCompany();
            String companyId = info.getCompanyId();
            if (forFormulas) {
                // Values are placed between the quotes as they are, without escaping.
                String template = "STRING{\"%s\"}";
                userName = String.format(template, userName);
                userEmail = String.format(template, userEmail);
                userId = String.format(template, userId);
                userGuid = String.format(template, userGuid);
                userType = String.format(template, userType);
                company = String.format(template, company);
                companyId = String.format(template, companyId);
            }
            // String.replace swaps every occurrence of each tag, not only the first.
            value = value.replace("<user.userName>", userName)
                    .replace("<user.emailAddress>", userEmail)
                    .replace("<user.memberId>", userId)
                    .replace("<user.guid>", userGuid)
                    .replace("<user.userType>", userType)
                    .replace("<user.company>", company)
                    .replace("<user.companyId>", companyId);
            // Location values come from application state, not from this info's latitude and
            // longitude fields.
            value = replaceUserLocation(value, forFormulas);
        }
        return value;
    }

    /**
     * When the last location counts as empty under Utils.isLocationEmpty, every location tag is
     * replaced by an empty string, or by STRING{""} in formula mode. Address lookup happens only
     * when a "<user.location.textAddress" tag is present, so plain coordinate tags never trigger
     * geocoding.
     */
    private static String replaceUserLocation(String value, boolean forFormulas) {
        if (StringUtils.contains(value, "<user.location")) {
            Location lastLocation = NorranexApplication.getInstance().getLocation();
            Address lastAddress = NorranexApplication.getInstance().getAddress();
            String lat = "", lon = "", userLocation = "", fullAddress = "", locationAdd = "", city = "", region = "", country = "", zip = "";
            if (!Utils.isLocationEmpty(lastLocation)) {
                if (StringUtils.contains(value, "<user.location.textAddress")) {
                    // Falls back to looking up an address from the coordinates when the
                    // application has none cached.
                    if (lastAddress == null) {
                        lastAddress = LocationUtils.getAddressByLocation(lastLocation.getLatitude(),
                                lastLocation.getLongitude());
                    }
                    if (lastAddress != null) {
                        fullAddress = Utils.checkStringForNull(LocationUtils.addressToString(lastAddress));
                        // Street and house number joined with ", ", used only for the
                        // "<user.location.textAddress.address>" tag.
                        locationAdd = Utils.checkStringForNull(lastAddress.getThoroughfare() + ", " + lastAddress.getSubThoroughfare());
                        city = Utils.checkStringForNull(lastAddress.getLocality());
                        region = Utils.checkStringForNull(lastAddress.getAdminArea());
                        country = Utils.checkStringForNull(lastAddress.getCountryName());
                        zip = Utils.checkStringForNull(lastAddress.getPostalCode());
                    } else {
                        // A failed lookup yields "N/A" for every address part, unlike an empty
                        // location, which yields empty strings.
                        fullAddress = "N/A";
                        locationAdd = "N/A";
                        city = "N/A";
                        region = "N/A";
                        country = "N/A";
                        zip = "N/A";
                    }
                }
                lat = String.valueOf(lastLocation.getLatitude()).replace(",", ".");
                lon = String.valueOf(lastLocation.getLongitude()).replace(",", ".");
                // Combined tag value is "lat,lon", for example "52.5,13.4".
                userLocation = String.format("%s,%s", lat, lon);
            }
            // Wrapping happens even for empty values, so formulas always receive a string literal.
            String template = "STRING{\"%s\"}";
            if (forFormulas) {
                lat = String.format(template, lat);
                lon = String.format(template, lon);
                userLocation = String.format(template, userLocation);
                fullAddress = String.format(template, fullAddress);
                locationAdd = String.format(template, locationAdd);
                city = String.format(template, city);
                region = String.format(template, region);
                country = String.format(template, country);
                zip = String.format(template, zip);
            }
            value = value.replace("<user.location>", userLocation);
            value = value.replace("<user.location.latitude>", lat);
            value = value.replace("<user.location.longitude>", lon);
            value = value.replace("<user.location.textAddress.address>", locationAdd);
            value = value.replace("<user.location.textAddress.city>", city);
            value = value.replace("<user.location.textAddress.region>", region);
            value = value.replace("<user.location.textAddress.country>", country);
            value = value.replace("<user.location.textAddress.zip>", zip);
            value = value.replace("<user.location.textAddress>", fullAddress);
        }
        return value;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getUserType() {
        return userType;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public boolean isActivated() {
        return isActivated;
    }

    public void setActivated(boolean isActivated) {
        this.isActivated = isActivated;
    }

    public String getUserGuid() {
        return userGuid;
    }

    public void setUserGuid(String userGuid) {
        this.userGuid = userGuid;
    }

    /**
     * Anonymity depends only on id equalling -1; memberId and userType are not consulted.
     */
    public boolean isAnonymous() {
        return id == -1;
    }

    public boolean hasError() {
        // Either a non-blank message or a nonzero code counts as an error, so code 0 with message
        // "denied" still reports true.
        return StringUtils.isNotBlank(errorMessage) || errorCode != 0;
    }

    @Override
    public String toString() {
    	// For example an anonymous default instance prints as "[, -1, anonymous]".
    	return "[" + getEmail() + ", " + getID() + ", " + getUserType() + "]";
    }
}
