/*
 * Parses community responses from an XML string into objects holding id, date, text and author.
 * getResponsesFromXml reads every response element, then for each one parses the whole document
 * again with a positional XPath to fetch that response's user. The user elements are mapped the
 * same way as for questions. Fields start as empty strings and a null user until set.
 */
package com.solrafen.norranex.network.transferobjects;

import com.solrafen.norranex.config.controls.XMLWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CommunityResponse {
    private User user = null;
    private String id = "";
    private String date = "";
    private String text = "";

    public static List<CommunityResponse> getResponsesFromXml(String xml) {
        List<CommunityResponse> communityResponses = new ArrayList<>();

        Map<String, String> queRules = new HashMap<>();
        queRules.put("id", "id");
        queRules.put("date", "date");
        queRules.put("text", "text");

        ArrayList<Map> result =  XMLWrapper.parseXml(xml, "responses/community/response", queRules);
        Iterator<Map> it = result.iterator();
        CommunityResponse resp;
        HashMap<String,String> value;
        int i = 0;
        User[] users;
        while(it.hasNext()) {
            value = (HashMap<String, String>)it.next();
            resp = new CommunityResponse();
            resp.setDate(value.get("date"));
            // The id stays a string here, so no numeric parsing can fail for it.
            resp.setId(value.get("id"));
            resp.setText(value.get("text"));
            // XPath indexes from 1, so the first response (i=0) is looked up as
            // (responses/community/response)[1]/user. The first user found is taken, so each
            // response needs one.
            users = getUsers(i+1, xml);
            resp.setUser(users[0]);

            communityResponses.add(resp);
            i++;
        }


        return communityResponses;
    }

    private static User[] getUsers (int index, String xml) {
        Map<String, String> userRules = new HashMap<>();
        userRules.put("id", "id");
        userRules.put("email", "email");
        userRules.put("name", "name");
        userRules.put("locationName", "locationName");

        ArrayList<Map> result =  XMLWrapper.parseXml(xml, "(responses/community/response)["+index+"]/user", userRules);
        Iterator<Map> it = result.iterator();
        HashMap<String,String> value;
        int i = 0;

        // The array is sized to the match count, so it holds every user found under that response.
        User[] users = new User[result.size()];
        User user;
        while(it.hasNext()) {
            value = (HashMap<String, String>)it.next();
            user = new User();
            user.setLocationName(value.get("locationName"));
            user.setId(value.get("id"));
            // trim requires email and name to be present; locationName and id are kept untouched.
            user.setEmail(value.get("email").trim());
            user.setName(value.get("name").trim());

            users[i] = user;
            i++;
        }

        return users;
    }


    public CommunityResponse() {

    }

    public void setUser(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
