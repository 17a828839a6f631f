/*
 * Plain serializable holder for a community question's fields, filled and read through its setters
 * and getters.
 */
package com.solrafen.norranex.network.transferobjects;

import java.io.Serializable;

/**
 * A question of the community control (kept in SQuestionsValue, hence serializable).
 */
public class CommunityQuestion implements Serializable {

    /**
     * Explicit version id; changing it makes questions serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private String text;
    private String date;
    private int responseTotal;
    /**
     * The author; it is serialized with the question, which works because User is Serializable
     * too.
     */
    private User user;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getResponseTotal() {
        return responseTotal;
    }

    public void setResponseTotal(int responseTotal) {
        this.responseTotal = responseTotal;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
