/*
 * Reads a mapping from product fields to shopping-cart fields out of a JSON object while the
 * button is built. Each of the five optional keys that is present adds one ShoppingCartMappingItem
 * pairing a cart field name with the product field id found in the JSON, in the fixed order item
 * id, name, price, description, image. getShoppingCartMapping then exposes that list.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class AddToCartButton extends NorranexButton {

    /**
     * JSON keys read by parseFromJson; they are instance constants, not static.
     */
    public final String ITEM_ID_FIELD = "itemIdFieldId";
    public final String ITEM_NAME_FIELD = "itemNameFieldId";
    public final String ITEM_PRICE_FIELD = "itemPriceFieldId";
    public final String ITEM_DESC_FIELD = "itemDescFieldId";
    public final String ITEM_IMAGE_FIELD = "itemImageFieldId";

    private List<ShoppingCartMappingItem> shoppingCartMapping;

    /**
     * The mapping is parsed right after the superclass constructor runs, so jsonObject must not be
     * null.
     */
    public AddToCartButton(final Control button, final JsonObject jsonObject) {
        super(button);
        parseFromJson(jsonObject);
    }

    private void parseFromJson(final JsonObject jsonObject) {
        // A fresh list is built on each parse, so when no key is present it is empty rather than
        // null.
        shoppingCartMapping = new ArrayList<>();
        if(jsonObject.has(ITEM_ID_FIELD)) {
            shoppingCartMapping.add(new ShoppingCartMappingItem(
                    "itemId",
                    jsonObject.get(ITEM_ID_FIELD).getAsString()));
        }
        if(jsonObject.has(ITEM_NAME_FIELD)) {
            shoppingCartMapping.add(new ShoppingCartMappingItem(
                    "name",
                    jsonObject.get(ITEM_NAME_FIELD).getAsString()));
        }
        if(jsonObject.has(ITEM_PRICE_FIELD)) {
            shoppingCartMapping.add(new ShoppingCartMappingItem(
                    "price",
                    jsonObject.get(ITEM_PRICE_FIELD).getAsString()));
        }
        if(jsonObject.has(ITEM_DESC_FIELD)) {
            shoppingCartMapping.add(new ShoppingCartMappingItem(
                    "description",
                    jsonObject.get(ITEM_DESC_FIELD).getAsString()));
        }
        if(jsonObject.has(ITEM_IMAGE_FIELD)) {
            shoppingCartMapping.add(new ShoppingCartMappingItem(
                    "image",
                    jsonObject.get(ITEM_IMAGE_FIELD).getAsString()));
        }
    }

    public List<ShoppingCartMappingItem> getShoppingCartMapping() {
        return shoppingCartMapping;
    }

    /**
     * Pairs a cart-side field name with the product field id taken from the JSON.
     */
    public static class ShoppingCartMappingItem {
        public String shoppingCartFieldId;
        public String productsFieldId;

        public ShoppingCartMappingItem(final String shoppingCartFieldId, final String productsFieldId) {
            this.shoppingCartFieldId = shoppingCartFieldId;
            this.productsFieldId = productsFieldId;
        }
    }
}
