/*
 * Pairs a route, held as an array of map coordinates, with a session identifier; both are set in
 * the constructor and exposed through getters.
 */
package com.solrafen.norranex.ui.view.advanced.map;

import com.google.android.gms.maps.model.LatLng;

class RouteResponse {
    private LatLng[] route;
    private String sessionId;

    RouteResponse(LatLng[] route, String sessionId) {
        this.route = route;
        this.sessionId = sessionId;
    }

    public LatLng[] getRoute() {
        return route;
    }

    public String getSessionId() {
        return sessionId;
    }
}
