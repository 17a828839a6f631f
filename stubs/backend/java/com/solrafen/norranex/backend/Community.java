// Stand-in for the app's backend (the "processor"): not part of the app; only for local runs and tests.
package com.solrafen.norranex.backend;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The community questions of the apps and their responses, answered in XML as
 * CommunityQuestionsResult and CommunityResponse read it:
 * getQuestions(appId, start) gives the page "start" (10 a page, newest first) as
 * &lt;questions&gt;&lt;total/&gt;&lt;question&gt;id, date, text, responseTotal, user&lt;/question&gt;...&lt;/questions&gt;;
 * addQuestion(userId, appId, text) answers &lt;question&gt;&lt;id&gt;n&lt;/id&gt;&lt;/question&gt;;
 * getResponses(questionId) gives &lt;responses&gt;&lt;community&gt;&lt;response&gt;id, date, text, user&lt;/response&gt;...;
 * addResponse(userId, questionId, text) answers &lt;response&gt;&lt;id&gt;n&lt;/id&gt;&lt;/response&gt;.
 * Dates are GMT, "MM/dd/yyyy hh:mm:ss a".
 */
public class Community {

    private static final int PAGE_SIZE = 10;

    private final Users users;
    private final List<Question> questions = new ArrayList<>();
    private int lastResponseId;

    public Community(Users users) {
        this.users = users;
    }

    private static class Question {
        final String appId;
        final Post post;
        final List<Post> responses = new ArrayList<>();

        Question(String appId, Post post) {
            this.appId = appId;
            this.post = post;
        }
    }

    private static class Post {
        final int id;
        final String date;
        final String text;
        final JsonObject user;

        Post(int id, String text, JsonObject user) {
            this.id = id;
            SimpleDateFormat gmt = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
            gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            this.date = gmt.format(new Date());
            this.text = text;
            this.user = user;
        }

        String toXml() {
            return "<id>" + id + "</id><date>" + date + "</date><text>" + escape(text) + "</text>"
                    + "<user><id>" + escape(Json.string(user, "id", "")) + "</id>"
                    + "<email>" + escape(Json.string(user, "email", "")) + "</email>"
                    + "<name>" + escape(Json.string(user, "name", "")) + "</name>"
                    + "<locationName></locationName></user>";
        }
    }

    synchronized String getQuestions(Json.Params p) {
        String appId = p.required("appId");
        List<Question> ofApp = new ArrayList<>();
        for (int i = questions.size() - 1; i >= 0; i--) {
            if (questions.get(i).appId.equals(appId)) {
                ofApp.add(questions.get(i));
            }
        }
        int from = Math.min(p.integer("start", 0) * PAGE_SIZE, ofApp.size());
        StringBuilder xml = new StringBuilder("<questions><total>").append(ofApp.size()).append("</total>");
        for (Question question : ofApp.subList(from, Math.min(from + PAGE_SIZE, ofApp.size()))) {
            xml.append("<question>").append(question.post.toXml())
                    .append("<responseTotal>").append(question.responses.size()).append("</responseTotal></question>");
        }
        return xml.append("</questions>").toString();
    }

    synchronized String addQuestion(Json.Params p) {
        JsonObject user = users.userJson(Integer.parseInt(p.required("userId")));
        Question question = new Question(p.required("appId"), new Post(questions.size() + 1, p.required("text"), user));
        questions.add(question);
        return "<question><id>" + question.post.id + "</id></question>";
    }

    synchronized String getResponses(Json.Params p) {
        StringBuilder xml = new StringBuilder("<responses><community>");
        for (Post response : question(p).responses) {
            xml.append("<response>").append(response.toXml()).append("</response>");
        }
        return xml.append("</community></responses>").toString();
    }

    synchronized String addResponse(Json.Params p) {
        JsonObject user = users.userJson(Integer.parseInt(p.required("userId")));
        Post response = new Post(++lastResponseId, p.required("text"), user);
        question(p).responses.add(response);
        return "<response><id>" + response.id + "</id></response>";
    }

    private Question question(Json.Params p) {
        int id = Integer.parseInt(p.required("questionId"));
        if (id < 1 || id > questions.size()) {
            throw new BackendServer.ApiError(404, 0, "Unknown question " + id);
        }
        return questions.get(id - 1);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
