/*
 * Carries the DynamoDB table name and the session ids to query from GeotrackingMapView to
 * GetRouteInteractor. The iterable is kept as passed, so a lazy view is only evaluated when the
 * query loop walks it.
 */
package com.solrafen.norranex.ui.view.advanced.map;

class RouteRequest {
    private String tableName;
    private Iterable<String> sessionIdIterable;

    RouteRequest(String tableName, Iterable<String> sessionIdIterable) {
        this.tableName = tableName;
        this.sessionIdIterable = sessionIdIterable;
    }

    public String getTableName() {
        return tableName;
    }

    public Iterable<String> getSessionIdIterable() {
        return sessionIdIterable;
    }
}
