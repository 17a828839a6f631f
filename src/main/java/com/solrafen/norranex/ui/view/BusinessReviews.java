package com.solrafen.norranex.ui.view;

import com.solrafen.norranex.network.transferobjects.Review;

import java.util.List;

/**
 * One page of the reviews of a business (the "getReviews" answer, JsonResponseParser.parseReviews),
 * or all pages joined by ReviewListView.loadReviews.
 */
public class BusinessReviews {

    private int totalReviews;
    private double averageRating;
    private List<Review> reviews;

    public int getTotalReviews() {
        return totalReviews;
    }

    public void setTotalReviews(int totalReviews) {
        this.totalReviews = totalReviews;
    }

    public double getAverageRating() {
        return averageRating;
    }

    public void setAverageRating(double averageRating) {
        this.averageRating = averageRating;
    }

    public List<Review> getReviews() {
        return reviews;
    }

    public void setReviews(List<Review> reviews) {
        this.reviews = reviews;
    }
}
