/*
 * Parses the store's JSON for one product into string fields once, in the constructor, and carries
 * them between Android components as a Parcelable. The public constructor reads the fields out of
 * the JSON. The private Parcel constructor reads them back in the same order that writeToParcel
 * wrote them, and CREATOR connects that constructor to the platform. The raw JSON is kept whole so
 * that toString can show it.
 */
package com.solrafen.norranex.iap;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store describes it (the JSON of the billing service's SKU details).
 * Kept in the purchases info and handed to the subscriptions dialog.
 */
public class SkuDetails implements Parcelable {

    private final String itemType;
    private final String sku;
    private final String type;
    private final String price;
    private final String title;
    private final String description;
    /**
     * The unparsed text given to the constructor; it is written to the parcel along with the
     * parsed fields.
     */
    private final String json;

    /**
     * @param itemType "inapp" or "subs"
     * @param jsonSkuDetails the store's JSON of the product
     */
    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        this.json = jsonSkuDetails;
        // The JSONObject constructor throws JSONException on text that is not a JSON object, so no
        // SkuDetails is built from such input.
        JSONObject o = new JSONObject(jsonSkuDetails);
        // optString gives "" for a missing key, so sku, price, title and description are never
        // null after parsing; a product without "productId" gets sku "", and PurchasesInfo files
        // it under that key.
        sku = o.optString("productId");
        // When the JSON has no "type", the item type passed in is used: itemType "subs" with no
        // "type" key gives type "subs".
        type = o.optString("type", itemType);
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    /**
     * Reads the seven strings in exactly the order writeToParcel writes them; changing the order
     * on one side only would silently put values in the wrong fields.
     */
    private SkuDetails(Parcel in) {
        itemType = in.readString();
        sku = in.readString();
        type = in.readString();
        price = in.readString();
        title = in.readString();
        description = in.readString();
        json = in.readString();
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    /**
     * @return "inapp" or "subs"
     */
    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(itemType);
        dest.writeString(sku);
        dest.writeString(type);
        dest.writeString(price);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(json);
    }

    public static final Creator<SkuDetails> CREATOR = new Creator<SkuDetails>() {
        @Override
        public SkuDetails createFromParcel(Parcel in) {
            return new SkuDetails(in);
        }

        @Override
        public SkuDetails[] newArray(int size) {
            return new SkuDetails[size];
        }
    };
}
