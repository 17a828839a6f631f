/*
 * A serializable value type for a category (name, query, icon and an optional list of businesses),
 * plus a factory that builds categories from XML. getCategoriesFromXml asks XMLWrapper for one map
 * per "categories/category" node and turns each map into a Category, in the order the maps are
 * returned.
 */
package com.solrafen.norranex.config.controls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Category implements Serializable {

	private String name = "";
	private String query = "";
	private String icon = "";

	/**
	 * Stays null until setBusinesses is called; the XML factory never fills it.
	 */
	private List<Business> businesses = null;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getQuery() {
		return query;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getIcon() {
		return icon;
	}
	
	public List<Business> getBusinesses() {
		return businesses;
	}

	public void setBusinesses(List<Business> businesses) {
		this.businesses = businesses;
	}



	public static List<Category> getCategoriesFromXml(String xml) {

		List<Category> categories = new ArrayList<Category>();

		Map<String, String> bizRules = new HashMap<String, String>();

		// Each rule pairs a key with the same string; the loop below reads the result maps back
		// with these keys.
		bizRules.put("name", "name");
		bizRules.put("query", "query");
		bizRules.put("icon", "icon");

		ArrayList<Map> result = XMLWrapper.parseXml(xml, "categories/category", bizRules);

		Iterator<Map> it = result.iterator();

		int i = 0;

		while (it.hasNext()) {
			@SuppressWarnings("unchecked")
			HashMap<String, String> value = (HashMap<String, String>) it.next();

			Category cat = new Category();

			// A key absent from a map yields null here, which replaces the "" default.
			cat.setIcon(value.get("icon"));
			cat.setName(value.get("name"));
			cat.setQuery(value.get("query"));

			categories.add(cat);
			i++;
		}

		return categories;
	}
}
