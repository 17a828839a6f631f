/*
 * Pairs a list of businesses with a total count, which the XML reader takes from its parser; the
 * list is held as passed, not copied.
 */
package com.solrafen.norranex.config.controls;

import java.util.List;

public class BusinessList {

    private int totalCount = 0;
    private List<Business> bisnesses = null;

    public BusinessList(List<Business> bizList, int totalCount) {
        this.bisnesses = bizList;
        this.setTotalCount(totalCount);
    }

    public List<Business> getBisnesses() {
        return this.bisnesses;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
