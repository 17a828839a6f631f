/*
 * Holds one list entry: two header, image and details groups, a name, a price, a third details
 * text and a taxed flag. All the strings start empty and the flag starts false. The static parser
 * hands XMLWrapper the list/item path and a set of field names, then turns each resulting map into
 * a new item. Items are duplicated through copyTo and clone, and getFieldByTag reads one field by
 * its bracketed tag name.
 */
package com.solrafen.norranex.values;

import com.solrafen.norranex.config.controls.XMLWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SListItem extends SValue {

    private String header1 = "";
    private String image1 = "";
    private String details1 = "";
    private String header2 = "";
    private String image2 = "";
    private String details2 = "";
    private String name = "";
    private String price = "";
    private String details3 = "";
    private boolean taxed = false;

    /**
     * Copies the inherited state first, then every field of this class, so a target ends up with
     * the same text and taxed flag as this item; being final, subclasses cannot change this field
     * copy.
     */
    protected final void copyTo(SListItem target) {
        super.copyTo(target);
        target.header1 = header1;
        target.image1 = image1;
        target.details1 = details1;

        target.header2 = header2;
        target.image2 = image2;
        target.details2 = details2;

        target.name = name;
        target.price = price;

        target.details3 = details3;

        target.taxed = taxed;
    }

    @SuppressWarnings("CloneDoesntCallSuperClone")
    @Override
    public SListItem clone(String controlId) {
        SListItem clone = new SListItem();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }

    public void setHeader1(String header1) {
        this.header1 = header1;
    }

    public String getHeader1() {
        return header1;
    }

    public void setImage1(String image1) {
        this.image1 = image1;
    }

    public String getImage1() {
        return image1;
    }

    public void setDetails1(String details1) {
        this.details1 = details1;
    }

    public String getDetails1() {
        return details1;
    }

    public void setHeader2(String header2) {
        this.header2 = header2;
    }

    public String getHeader2() {
        return header2;
    }

    public void setImage2(String image2) {
        this.image2 = image2;
    }

    public String getImage2() {
        return image2;
    }

    public void setDetails2(String details2) {
        this.details2 = details2;
    }

    public String getDetails2() {
        return details2;
    }

    public void setDetails3(String details3) {
        this.details3 = details3;
    }

    public String getDetails3() {
        return details3;
    }

    public boolean isTaxed() {
        return taxed;
    }

    public void setTaxed(boolean taxed) {
        this.taxed = taxed;
    }

    /**
     * Parses the XML into one item per list/item entry; "list/total" and totalOut go to the parser
     * along with the entries, so a caller can pass an array to receive a total alongside the list.
     */
    public static List<SListItem> getListItemsFromXML(String xml, int[] totalOut) {
        List<SListItem> result = new ArrayList<>();
        // Each key maps to itself, so every parsed map is read below under the same names that
        // were requested here.
        Map<String, String> rules = new HashMap<>();
        rules.put("Header1", "Header1");
        rules.put("Image1", "Image1");
        rules.put("Details1", "Details1");
        rules.put("Header2", "Header2");
        rules.put("Image2", "Image2");
        rules.put("Details2", "Details2");
        rules.put("Details3", "Details3");
        rules.put("Name", "Name");
        rules.put("Price", "Price");
        rules.put("Taxed", "Taxed");

        ArrayList<Map> listFromXML = XMLWrapper.parseXml(xml, "list/item", rules, "list/total", totalOut);
        for (Object aListFromXML : listFromXML) {
            // The parser returns a raw list, so each entry is cast to a string map before its
            // fields are read.
            @SuppressWarnings("unchecked") final HashMap<String, String> value = (HashMap<String, String>) aListFromXML;

            SListItem sListItem = new SListItem();
            sListItem.setDetails1(value.get("Details1"));
            sListItem.setDetails2(value.get("Details2"));
            sListItem.setDetails3(value.get("Details3"));
            sListItem.setHeader1(value.get("Header1"));
            sListItem.setHeader2(value.get("Header2"));
            sListItem.setImage1(value.get("Image1"));
            sListItem.setImage2(value.get("Image2"));
            sListItem.setName(value.get("Name"));
            sListItem.setPrice(value.get("Price"));
            // Only a value equal to "yes" in any letter case sets the flag, so "YES" gives true
            // and "no" or "1" give false.
            sListItem.setTaxed("yes".compareToIgnoreCase(value.get("Taxed")) == 0);
            result.add(sListItem);
        }
        return result;
    }

    /**
     * Tags must include the angle brackets, as in "<Price>"; any other tag gives an empty string,
     * and "<Taxed>" gives "true" or "false" rather than the "yes" form parsed from XML.
     */
    public String getFieldByTag(String tag) {
        String result = "";
        if (tag.equals("<Header1>")) {
            result = header1;
        } else if (tag.equals("<Header2>")) {
            result = header2;
        } else if (tag.equals("<Details1>")) {
            result = details1;
        } else if (tag.equals("<Details2>")) {
            result = details2;
        } else if (tag.equals("<Details3>")) {
            result = details3;
        } else if (tag.equals("<Image1>")) {
            result = image1;
        } else if (tag.equals("<Image2>")) {
            result = image2;
        } else if (tag.equals("<Name>")) {
            result = name;
        } else if (tag.equals("<Price>")) {
            result = price;
        } else if (tag.equals("<Taxed>")) {
            result = String.valueOf(taxed);
        }
        return result;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }


}
