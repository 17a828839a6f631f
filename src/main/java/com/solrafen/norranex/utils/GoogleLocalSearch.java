/*
 * Builds Google Places and web search request URLs and turns their JSON answers into Business
 * objects. A place's reference, read by getBusinessesList, is what getPlaceDetailsUrl takes, and
 * addInfoToBusiness merges that details answer into the same business. Web search answers go
 * through getResultsByGoogleSearch. Every URL passes through at(), so the googleSearchBase string
 * resource can send all requests to another host. Parse failures are logged and give the
 * businesses read so far, except in addInfoToBusiness, which lets JSONException reach its caller.
 */
package com.solrafen.norranex.utils;

import android.util.Log;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Address;
import com.solrafen.norranex.config.controls.Business;
import com.solrafen.norranex.config.controls.Phone;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Business and web search through Google: the Places web service (nearby search and place details,
 * JSON) and the web search service (JSON, "responseData.results"). The answers become {@link Business}es.
 */
public class GoogleLocalSearch {

    private static final String TAG = GoogleLocalSearch.class.getSimpleName();

    private static final String PLACES_URL = "https://maps.googleapis.com/maps/api/place/";
    /**
     * The query is appended exactly as given, so the caller of getWebSearchUrl must URL-encode it
     * first.
     */
    private static final String WEB_SEARCH_URL = "https://ajax.googleapis.com/ajax/services/search/web?v=1.0&rsz=8&q=";

    /**
     * Turns the text of a search answer into businesses.
     */
    public interface SearchResultParser {
        /**
         * A method reference to getBusinessesList or getResultsByGoogleSearch fits this signature,
         * so either parser can be passed as one.
         */
        List<Business> parse(String searchResult) throws UnsupportedEncodingException;
    }

    private GoogleLocalSearch() {
    }

    /**
     * @return the nearby search for the keyword around the point, nearest first
     */
    public static String getNearByUrl(double latitude, double longitude, String query) throws UnsupportedEncodingException {
        // Locale.US keeps a decimal point in the coordinates whatever the device locale. %f gives
        // six decimals, so 52.5, 13.4 becomes 52.500000,13.400000. Ranking by distance asks for
        // the nearest places first.
        return at(PLACES_URL) + "nearbysearch/json?location=" + String.format(Locale.US, "%f,%f", latitude, longitude)
                + "&rankby=distance&keyword=" + URLEncoder.encode(query, "UTF-8");
    }

    /**
     * @param reference the place's reference from a nearby search
     */
    public static String getPlaceDetailsUrl(String reference) {
        // UTF-8 is a charset every Java platform must support, so this checked exception cannot
        // occur in practice and is rethrown unchecked.
        try {
            return at(PLACES_URL) + "details/json?reference=" + URLEncoder.encode(reference, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param encodedQuery the URL-encoded query
     */
    public static String getWebSearchUrl(String encodedQuery) {
        return at(WEB_SEARCH_URL) + encodedQuery;
    }

    /**
     * @return Google's URL at the base of the googleSearchBase setting (res/values/google_search_settings.xml;
     * empty: Google's own)
     */
    private static String at(String googleUrl) {
        String base = NorranexApplication.getContext().getString(R.string.googleSearchBase);
        // indexOf finds the first slash after the scheme, where the host ends, so only the path
        // and query are kept: PLACES_URL becomes the base followed by /maps/api/place/. Since the
        // kept part starts with a slash, a base ending in a slash would give two.
        return base.isEmpty() ? googleUrl : base + googleUrl.substring(googleUrl.indexOf('/', "https://".length()));
    }

    /**
     * @return the places of a nearby search answer (empty when the answer holds none)
     */
    public static List<Business> getBusinessesList(String searchResult) throws UnsupportedEncodingException {
        List<Business> result = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(searchResult);
            JSONArray places = root.optJSONArray("results");
            // With no results array, the status field is logged and an empty list is returned.
            if (places == null) {
                Log.w(TAG, "Nearby search status: " + root.optString("status"));
                return result;
            }
            for (int i = 0; i < places.length(); i++) {
                JSONObject place = places.getJSONObject(i);
                Business business = new Business();
                // When place_id is absent, the id a new Business already has is kept.
                business.setId(place.optString("place_id", business.getId()));
                // HTML entities in the name, such as &amp;, are turned into characters.
                business.setName(StringEscapeUtils.unescapeHtml4(place.optString("name")));
                business.setLogo(place.optString("icon"));
                // The fallback is null rather than "", so a missing reference stays
                // distinguishable. The reference is what getPlaceDetailsUrl takes later.
                business.setGoogleReference(place.optString("reference", null));

                Address address = new Address();
                // Only the short vicinity text is known here. addInfoToBusiness replaces it with a
                // full street when the details answer gives one.
                address.setStreet(place.optString("vicinity"));
                // optJSONObject avoids a throw when geometry is missing. optDouble gives NaN for a
                // missing lat or lng.
                JSONObject location = place.optJSONObject("geometry") != null
                        ? place.getJSONObject("geometry").optJSONObject("location") : null;
                if (location != null) {
                    address.setLatitude(location.optDouble("lat"));
                    address.setLongitude(location.optDouble("lng"));
                }
                List<Address> addresses = new ArrayList<>();
                addresses.add(address);
                business.setAddresses(addresses);
                // The distance is set only for a place with a location. It comes in the unit of
                // the settings and is 0 while the device location is unknown.
                if (location != null) {
                    business.setDistance(DistanceUtils.calcDistanceFromCurrentLocation(address));
                }
                result.add(business);
            }
        } catch (JSONException e) {
            // A malformed answer, or an element that is not an object, ends the loop. The places
            // read before it are still returned.
            Log.e(TAG, "On parsing nearby search", e);
        }
        return result;
    }

    /**
     * Fills the business with the address, phone and web site of a place details answer.
     */
    public static Business addInfoToBusiness(Business business, String detailsResult) throws JSONException {
        // A missing result object throws JSONException to the caller.
        JSONObject place = new JSONObject(detailsResult).getJSONObject("result");

        List<Address> addresses = business.getAddresses() != null ? business.getAddresses() : new ArrayList<Address>();
        // The first existing address is updated in place, so the coordinates from the nearby
        // search are kept and only the fields set below change.
        Address address = addresses.isEmpty() ? new Address() : addresses.get(0);
        JSONArray components = place.optJSONArray("address_components");
        if (components != null) {
            String streetNumber = "";
            String route = "";
            for (int i = 0; i < components.length(); i++) {
                JSONObject component = components.getJSONObject(i);
                JSONArray types = component.optJSONArray("types");
                String name = component.optString("long_name");
                // Each component counts only for the first type in this chain that it has, checked
                // in this order.
                if (hasType(types, "street_number")) {
                    streetNumber = name;
                } else if (hasType(types, "route")) {
                    route = name;
                } else if (hasType(types, "locality")) {
                    address.setCity(name);
                } else if (hasType(types, "administrative_area_level_1")) {
                    // The region's short name is preferred, with the long name as the fallback.
                    address.setRegion(component.optString("short_name", name));
                } else if (hasType(types, "country")) {
                    address.setCountry(name);
                } else if (hasType(types, "postal_code")) {
                    address.setPostalCode(name);
                }
            }
            // Example: number 12 and route Main St give "12 Main St", and a route alone gives just
            // the route. With neither, the street stays as it was.
            String street = (streetNumber + " " + route).trim();
            if (!street.isEmpty()) {
                address.setStreet(street);
            }
        } else if (place.has("formatted_address")) {
            address.setStreet(place.getString("formatted_address"));
        }
        // Only a newly made address needs adding, because an existing one is already in the list.
        if (addresses.isEmpty()) {
            addresses.add(address);
        }
        business.setAddresses(addresses);

        // The local phone form is preferred over the international one. Any phones the business
        // had are replaced by this single main phone, held in a mutable list.
        String phoneNumber = place.optString("formatted_phone_number", place.optString("international_phone_number", ""));
        if (!phoneNumber.isEmpty()) {
            Phone phone = new Phone();
            phone.setNumber(phoneNumber);
            phone.setType("main");
            business.setPhones(new ArrayList<>(Collections.singletonList(phone)));
        }
        String website = place.optString("website", "");
        if (!website.isEmpty()) {
            business.setUrl(website);
        }
        return business;
    }

    /**
     * @return the pages of a web search answer, each as a business with a name, a URL and a description
     */
    public static List<Business> getResultsByGoogleSearch(String searchResult) {
        List<Business> result = new ArrayList<>();
        try {
            // A missing responseData or results array gives an empty list instead of an error.
            JSONObject responseData = new JSONObject(searchResult).optJSONObject("responseData");
            JSONArray pages = responseData != null ? responseData.optJSONArray("results") : null;
            if (pages == null) {
                return result;
            }
            for (int i = 0; i < pages.length(); i++) {
                JSONObject page = pages.getJSONObject(i);
                Business business = new Business();
                // Tags are removed before entities are unescaped, so escaped angle brackets in the
                // title stay as text rather than being taken for tags. The unformatted title is
                // preferred over the plain title.
                business.setName(StringEscapeUtils.unescapeHtml4(Utils.removeTags(page.optString("titleNoFormatting",
                        page.optString("title")))));
                // The unescaped URL is preferred, with url as the fallback.
                business.setUrl(page.optString("unescapedUrl", page.optString("url")));
                business.setDescription(StringEscapeUtils.unescapeHtml4(Utils.removeTags(page.optString("content"))));
                result.add(business);
            }
        } catch (JSONException e) {
            // The pages read before the failure are still returned.
            Log.e(TAG, "On parsing web search", e);
        }
        return result;
    }

    /**
     * Scans the types array in order. A missing array matches nothing.
     */
    private static boolean hasType(JSONArray types, String type) {
        if (types != null) {
            for (int i = 0; i < types.length(); i++) {
                if (type.equals(types.optString(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
