package com.solrafen.norranex.scanner;

import com.google.zxing.Result;

/**
 * One entry of the scan history: the scanned code (text, format and time of the scan) and the details
 * kept with it (for a coupon, the coupon the server gave for it).
 */
public class HistoryItemWrapper {

    private final Result result;
    private final String details;

    public HistoryItemWrapper(Result result, String details) {
        this.result = result;
        this.details = details;
    }

    public Result getResult() {
        return result;
    }

    /**
     * @return the details kept with the code, or null when it has none
     */
    public String getDisplayAndDetails() {
        return details;
    }
}
