/*
 * Models a business listing with phone, email and address lists and a distance from the current
 * location, and moves it between three forms. XML is parsed through a SAX handler into a
 * BusinessList, getJson writes a JSON string, and getBusinessFromJson reads that JSON back. Both
 * readers set the distance from the first address only, through DistanceUtils. getJson escapes
 * double quotes in name and description as &quot;, and the JSON reader undoes that while also
 * stripping tags and HTML entities. Reader failures are logged and give null.
 */
package com.solrafen.norranex.config.controls;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.norranex.interfaces.HasDistance;
import com.solrafen.norranex.utils.DistanceUtils;
import com.solrafen.norranex.utils.Utils;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;

public class Business implements HasDistance, Serializable {

    /**
     * Id defaults to "0" and the other text fields to empty strings; the contact lists and
     * googleReference start null.
     */
    private String id = "0";
    private String appId = "";
    private String name = "";
    private String url = "";
    private String logo = "";
    private String description = "";

    private List<Phone> phones;
    private List<Email> emails;
    private List<Address> addresses;

    /**
     * Stays 0.0 until a reader computes it from the first address; getJson does not write it.
     */
    private double distance;
    private String googleReference;

    private static final String TAG = Business.class.getName();

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getLogo() {
        return logo;
    }

    public void setDescription(String desc) {
        this.description = desc;
    }

    public String getDescription() {
        return description;
    }

    public void setPhones(List<Phone> phones) {
        this.phones = phones;
    }

    public List<Phone> getPhones() {
        return phones;
    }

    /**
     * Takes ArrayList, unlike the other list setters, so callers must pass that concrete type.
     */
    public void setEmails(ArrayList<Email> emails) {
        this.emails = emails;
    }

    public List<Email> getEmails() {
        return emails;
    }

    public void setAddresses(List<Address> addresses) {
        this.addresses = addresses;
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    /**
     * Parses with namespace processing on, and with external entities off wherever the parser
     * accepts those features. The business list and total come from the handler only after the
     * parse finishes. Distances are then filled in, and both are wrapped in a BusinessList.
     */
    public static BusinessList getBusinessesFromXml(String bisnessesXml) {
        BusinessXMLParser bizParser = new BusinessXMLParser();
        try {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // BusinessXMLParser reads local names: namespace processing, the default of Android's parser, not the JDK's
            parserFactory.setNamespaceAware(true);
            try {
                parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
                // the platform parser may not support these features
            }
            SAXParser saxParser = parserFactory.newSAXParser();

            InputSource inSource = new InputSource(new StringReader(bisnessesXml));
            // Parsing fills the handler's business list and total as a side effect, so the handler
            // is read only after parse returns.
            saxParser.parse(inSource, bizParser);

        } catch (Exception exc) {
            // Any configuration or parse failure returns null rather than a partial list, so
            // callers must check for null.
            Log.e(TAG, "On GetBusinessListFromXml", exc);
            return null;
        }

        List<Business> bisnesses = bizParser.getBizList();
        // Distance is computed once per business from its first address; a business with no
        // addresses keeps 0.0.
        for (Business biz : bisnesses) {
            if (biz.getAddresses() != null && !biz.getAddresses().isEmpty()) {
                double dist = DistanceUtils.calcDistanceFromCurrentLocation(biz.getAddresses().get(0));
                biz.setDistance(dist);
            }
        }

        BusinessList bizList = new BusinessList(bisnesses, bizParser.getTotal());
        return bizList;
    }

    /**
     * Builds the object key by key and nests each contact item's own getJson output in an array.
     */
    public String getJson() {
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("appId", getAppId());
            // Quotes become entities: a name Joe's "Diner" is written as Joe's &quot;Diner&quot;.
            // The other text fields go out unchanged.
            resultJson.put("description", getDescription().replace("\"", "&quot;"));
            resultJson.put("id", getId());
            resultJson.put("logo", getLogo());
            resultJson.put("name", getName().replace("\"", "&quot;"));
            resultJson.put("url", getUrl());

            // Each list is written only when non-empty, so null and empty lists both leave the key
            // out. The reader then leaves that list null, so an empty phone list comes back as
            // null.
            if (addresses != null && !addresses.isEmpty()) {
                JSONArray addressesJson = new JSONArray();
                for (Address adress : addresses) {
                    addressesJson.put(adress.getJson());
                }

                resultJson.put("addresses", addressesJson);
            }

            if (phones != null && !phones.isEmpty()) {
                JSONArray phonesJson = new JSONArray();
                for (Phone phone : phones) {
                    phonesJson.put(phone.getJson());
                }

                resultJson.put("phones", phonesJson);
            }

            if (emails != null && !emails.isEmpty()) {
                JSONArray emailsJson = new JSONArray();
                for (Email email : emails) {
                    emailsJson.put(email.getJson());
                }

                resultJson.put("emails", emailsJson);
            }


        } catch (JSONException jex) {
            Log.e(TAG, jex.getMessage());
        }

        return resultJson.toString();
    }

    /**
     * appId, description, id, logo, name and url are required. A missing one makes Gson's get
     * return null, and the following getAsString throws, which lands in the catch and yields null.
     */
    public static Business getBusinessFromJson(String bisnessJson) {
        Business result;
        try {
            JsonElement root = new JsonParser().parse(bisnessJson);
            result = new Business();
            result.setAppId(root.getAsJsonObject().get("appId").getAsString());
            result.setDescription(StringEscapeUtils.unescapeHtml4(Utils.removeTags(root.getAsJsonObject().get("description").getAsString())));
            result.setId(root.getAsJsonObject().get("id").getAsString());
            result.setLogo(root.getAsJsonObject().get("logo").getAsString());
            // The name has &quot; turned back into a quote before tags are removed and entities
            // decoded. For example, Joe's &quot;Diner&quot; reads back as Joe's "Diner".
            result.setName(StringEscapeUtils.unescapeHtml4(Utils.removeTags(root.getAsJsonObject().get("name").getAsString().replace("&quot;", "\""))));
            result.setUrl(root.getAsJsonObject().get("url").getAsString());

            // The three lists are optional keys, but every key read inside an item is required.
            // One missing key, such as an address without postalCode, fails the whole business.
            JsonElement addressesElement = root.getAsJsonObject().get("addresses");
            if (addressesElement != null) {
                JsonArray addArray = addressesElement.getAsJsonArray();
                ArrayList<Address> addObjArray = new ArrayList<>();

                for (int i = 0; i < addArray.size(); i++) {
                    JsonObject obj = addArray.get(i).getAsJsonObject();
                    Address add = new Address();

                    add.setBusinessId(obj.get("businessId").getAsString());
                    add.setCity(obj.get("city").getAsString());
                    add.setCountry(obj.get("country").getAsString());
                    // The address keeps its serialized distance as a string, while the business
                    // distance below is recomputed from the current location.
                    add.setDistance(obj.get("distance").getAsString());
                    add.setId(obj.get("id").getAsString());
                    add.setLatitude(obj.get("latitude").getAsDouble());
                    add.setLongitude(obj.get("longitude").getAsDouble());
                    add.setPostalCode(obj.get("postalCode").getAsString());
                    add.setRegion(obj.get("region").getAsString());
                    add.setStreet(obj.get("street").getAsString());

                    addObjArray.add(add);
                }
                result.setAddresses(addObjArray);
                if (result.getAddresses().size() > 0) {
                    double dist = DistanceUtils.calcDistanceFromCurrentLocation(result.getAddresses().get(0));
                    result.setDistance(dist);
                }
            }

            JsonElement phonesElement = root.getAsJsonObject().get("phones");
            if (phonesElement != null) {
                JsonArray phoneArray = phonesElement.getAsJsonArray();
                ArrayList<Phone> phoneObjArray = new ArrayList<>();

                for (int i = 0; i < phoneArray.size(); i++) {
                    JsonObject obj = phoneArray.get(i).getAsJsonObject();
                    Phone phone = new Phone();

                    phone.setBusinessId(obj.get("businessId").getAsString());
                    phone.setId(obj.get("id").getAsString());
                    phone.setNumber(obj.get("number").getAsString());
                    phone.setType(obj.get("type").getAsString());

                    phoneObjArray.add(phone);
                }
                result.setPhones(phoneObjArray);
            }

            JsonElement emailElement = root.getAsJsonObject().get("emails");
            if (emailElement != null) {
                JsonArray emailArray = emailElement.getAsJsonArray();
                ArrayList<Email> emailObjArray = new ArrayList<>();

                for (int i = 0; i < emailArray.size(); i++) {
                    JsonObject obj = emailArray.get(i).getAsJsonObject();
                    Email email = new Email();

                    email.setBusinessId(obj.get("businessId").getAsString());
                    email.setId(obj.get("id").getAsString());
                    email.setEmail(obj.get("email").getAsString());

                    emailObjArray.add(email);
                }
                result.setEmails(emailObjArray);
            }
        } catch (Exception exc) {
            // The log line includes the raw JSON that failed.
            Log.e(TAG, "On parsing business from json." + bisnessJson, exc);
            result = null;
        }

        return result;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * Reports the value last passed to setDistance, 0.0 if none was computed.
     */
    @Override
    public double getDistance() {
        return this.distance;
    }

    public String getGoogleReference() {
        return googleReference;
    }

    public void setGoogleReference(String googleReference) {
        this.googleReference = googleReference;
    }
}
