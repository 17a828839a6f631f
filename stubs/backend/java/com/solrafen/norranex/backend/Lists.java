// Stand-in for the app's backend (the "processor"): not part of the app; only for local runs and tests.
package com.solrafen.norranex.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import static com.solrafen.norranex.backend.BackendServer.ApiError;

/**
 * The simple server lists of the app configuration: a "CustomList" tab or a "ListButton" control (by its
 * controlId, or a tab's tabId) whose "control" holds its items as "listItems": [{"Header1", "Image1",
 * "Details1", "Header2", "Image2", "Details2", "Details3", "Name", "Price", "Taxed": "yes"|"no"}].
 * <ul>
 * <li>getListData(listId, start = page number): XML, as SListItem.getListItemsFromXML reads it,
 * &lt;list&gt;&lt;total/&gt;&lt;item&gt;&lt;Header1/&gt;...&lt;/item&gt;...&lt;/list&gt;, pages of {@value #PAGE}</li>
 * </ul>
 */
class Lists {

    static final int PAGE = 25;

    private final BackendServer server;

    Lists(BackendServer server) {
        this.server = server;
    }

    String getListData(Json.Params p) {
        String listId = p.required("listId");
        JsonObject list = find(server.getConfig(), listId);
        if (list == null) {
            throw new ApiError(404, 0, "List " + listId + " not found");
        }
        JsonArray items = list.has("listItems") ? list.getAsJsonArray("listItems") : new JsonArray();
        int from = Math.min(Math.max(p.integer("start", 0), 0) * PAGE, items.size());
        StringBuilder xml = new StringBuilder("<list>").append(Places.element("total", String.valueOf(items.size())));
        for (int i = from; i < Math.min(items.size(), from + PAGE); i++) {
            xml.append("<item>");
            for (Map.Entry<String, JsonElement> field : items.get(i).getAsJsonObject().entrySet()) {
                xml.append(Places.element(field.getKey(), field.getValue().getAsString()));
            }
            xml.append("</item>");
        }
        return xml.append("</list>").toString();
    }

    /** @return the "control" of the tab or control with the id that has one, searched through the whole config */
    private static JsonObject find(JsonElement element, String listId) {
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                JsonObject found = find(child, listId);
                if (found != null) {
                    return found;
                }
            }
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            String id = Json.string(object, "controlId", Json.string(object, "tabId", null));
            if (listId.equals(id) && object.has("control") && object.get("control").isJsonObject()) {
                return object.getAsJsonObject("control");
            }
            for (Map.Entry<String, JsonElement> member : object.entrySet()) {
                JsonObject found = find(member.getValue(), listId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
