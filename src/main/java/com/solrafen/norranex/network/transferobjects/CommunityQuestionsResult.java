/*
 * Builds a list of community questions, each with its poster, plus a total count, from an XML
 * string. fromXml runs one parse for the question elements and the total. Then, for every
 * question, it parses the same document again with a 1-based positional XPath to pull that
 * question's user element. Results are exposed through getters, and the setters are private, so
 * instances are filled only by fromXml.
 */
package com.solrafen.norranex.network.transferobjects;

import com.solrafen.norranex.config.controls.XMLWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CommunityQuestionsResult {
    private List<CommunityQuestion> communityQuestions;
    private int total = 0;

    public static CommunityQuestionsResult fromXml(String xml) {
        CommunityQuestionsResult result = new CommunityQuestionsResult();
        // One-element array used as an out-parameter: whatever the parse stores in slot 0 becomes
        // the total, and the total stays 0 if nothing is stored.
        int[] total = new int[1];
        result.setQuestions(getQuestionsFromXml(xml, total));
        result.setTotal(total[0]);

        return result;
    }


    public List<CommunityQuestion> getQuestions() {
        return communityQuestions;
    }

    private void setQuestions(List<CommunityQuestion> communityQuestions) {
        this.communityQuestions = communityQuestions;
    }

    public int getTotal() {
        return total;
    }

    private void setTotal(int total) {
        this.total = total;
    }



    private static List<CommunityQuestion> getQuestionsFromXml(String xml, int[] total) {
        List<CommunityQuestion> communityQuestions = new ArrayList<>();

        Map<String, String> queRules = new HashMap<>();
        queRules.put("id", "id");
        queRules.put("date", "date");
        queRules.put("text", "text");
        queRules.put("responseTotal", "responseTotal");
        queRules.put("user", "user");

        ArrayList<Map> result =  XMLWrapper.parseXml(xml, "questions/question", queRules,
                "questions/total", total);
        Iterator<Map> it = result.iterator();
        CommunityQuestion que;
        HashMap<String,String> value;
        int i = 0;
        User[] users;
        while(it.hasNext()) {
            value = (HashMap<String, String>)it.next();
            que = new CommunityQuestion();
            que.setDate(value.get("date"));
            // id and responseTotal must be present and numeric, because parseInt throws otherwise
            // and the whole parse fails.
            que.setId(Integer.parseInt(value.get("id")));
            que.setResponseTotal(Integer.parseInt(value.get("responseTotal")));
            que.setText(value.get("text"));
            // XPath positions start at 1, so the i-th question (counting from 0) is addressed as
            // i+1: the third question, i=2, queries (questions/question)[3]/user. Every question
            // must carry a user, because the first entry is read unconditionally.
            users = getUsers(i+1, xml);
            que.setUser(users[0]);

            communityQuestions.add(que);
            i++;
        }


        return communityQuestions;
    }

    private static User[] getUsers (int index, String xml) {
        Map<String, String> userRules = new HashMap<>();
        userRules.put("id", "id");
        userRules.put("email", "email");
        userRules.put("name", "name");
        userRules.put("locationName", "locationName");

        ArrayList<Map> result =  XMLWrapper.parseXml(xml, "(questions/question)["+index+"]/user", userRules);
        Iterator<Map> it = result.iterator();
        HashMap<String,String> value;
        int i = 0;

        User[] users = new User[result.size()];
        User user;
        while(it.hasNext()) {
            value = (HashMap<String, String>)it.next();
            user = new User();
            user.setLocationName(value.get("locationName"));
            user.setId(value.get("id"));
            // Email and name are trimmed and so must be present; id and locationName are stored as
            // read.
            user.setEmail(value.get("email").trim());
            user.setName(value.get("name").trim());

            users[i] = user;
            i++;
        }

        return users;
    }
}
