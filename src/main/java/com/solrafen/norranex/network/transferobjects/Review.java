/*
 * A plain holder for one review: its date, rating and text, kept as strings exactly as set, and
 * the User who wrote it. No field has a default or a check, so any of them may be null.
 */
package com.solrafen.norranex.network.transferobjects;

/**
 * A review of a business.
 */
public class Review {

    private String date;
    private String rating;
    private String text;
    private User user;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
