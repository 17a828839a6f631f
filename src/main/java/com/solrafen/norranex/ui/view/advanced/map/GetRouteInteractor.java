/*
 * Loads the recorded points of each tracking session from a DynamoDB table and turns them into one
 * RouteResponse per session. load queries the table once per session id, in order, and emits the
 * raw items together with their session id. buildObservable subscribes that on the job scheduler
 * and converts each item list into a LatLng array.
 */
package com.solrafen.norranex.ui.view.advanced.map;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.google.android.gms.maps.model.LatLng;
import com.solrafen.norranex.database.DynamoDbHelper;
import com.solrafen.norranex.network.amazon.AwsWrapper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.functions.Func1;

class GetRouteInteractor extends Interactor<RouteRequest, RouteResponse> {

    public GetRouteInteractor(Scheduler jobScheduler, Scheduler uiScheduler) {
        super(jobScheduler, uiScheduler);
    }

    @Override
    protected Observable<RouteResponse> buildObservable(RouteRequest request) {
        // subscribeOn moves the blocking DynamoDB queries in load onto the job scheduler.
        return load(request).
                subscribeOn(getJobScheduler())
                .flatMap(new Func1<QueryResponse, Observable<RouteResponse>>() {
                    @Override
                    public Observable<RouteResponse> call(QueryResponse queryResponse) {
                        // The array has one slot per item and keeps item order. An item whose
                        // latitude or longitude string is empty is skipped, and its slot is left
                        // unset. For three items where the second lacks a latitude, only indices 0
                        // and 2 are filled.
                        List<Map<String, AttributeValue>> dynamoItems = queryResponse.getDynamoItems();
                        int size = dynamoItems.size();
                        LatLng[] latLngs = new LatLng[size];
                        for (int i = 0; i < size; i++) {
                            Map<String, AttributeValue> attributes = dynamoItems.get(i);
                            AttributeValue lat = attributes.get(GeotrackingMapView.ROUTE_TABLE_ATTR_LATITUDE);
                            AttributeValue lng = attributes.get(GeotrackingMapView.ROUTE_TABLE_ATTR_LONGITUDE);
                            String latitude = DynamoDbHelper.stringFromAttribute(lat);
                            String longitude = DynamoDbHelper.stringFromAttribute(lng);
                            if (latitude.isEmpty() || longitude.isEmpty()) {
                                continue;
                            }
                            // A non-numeric value makes parseDouble throw, which ends the stream
                            // through onError.
                            LatLng latLng = new LatLng(
                                    Double.parseDouble(latitude),
                                    Double.parseDouble(longitude));
                            latLngs[i] = latLng;
                        }
                        RouteResponse response = new RouteResponse(latLngs, queryResponse.getSessionId());
                        return Observable.just(response);
                    }
                });
    }

    private Observable<QueryResponse> load(final RouteRequest request) {
        return Observable.create(new Observable.OnSubscribe<QueryResponse>() {
            @Override
            public void call(Subscriber<? super QueryResponse> subscriber) {
                // Sessions are queried one after another. An exception from any query skips the
                // remaining sessions and goes to onError, and onCompleted is sent only after every
                // session has been emitted.
                try {
                    String tableName = request.getTableName();
                    Iterable<String> stringIterable = request.getSessionIdIterable();
                    // Only the id and coordinate attributes are requested.
                    List<String> routeFields = Arrays.asList(
                            GeotrackingMapView.ROUTE_TABLE_ATTR_ID,
                            GeotrackingMapView.ROUTE_TABLE_ATTR_LATITUDE,
                            GeotrackingMapView.ROUTE_TABLE_ATTR_LONGITUDE);
                    for (String sessionId : stringIterable) {
                        // Each query matches the items whose session id attribute equals this
                        // session.
                        AttributeValue id = DynamoDbHelper.attributeFromObject(sessionId);
                        List<Map<String, AttributeValue>> results = AwsWrapper.get()
                                .queryDynamo(tableName, GeotrackingMapView.ROUTE_TABLE_ATTR_ID, id, routeFields);
                        QueryResponse response = new QueryResponse(sessionId, results);
                        subscriber.onNext(response);
                    }
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Carries the session id along with its raw items, so the id reaches the RouteResponse.
     */
    private static class QueryResponse {
        private String sessionId;
        private List<Map<String, AttributeValue>> dynamoItems;

        public QueryResponse(String sessionId, List<Map<String, AttributeValue>> dynamoItems) {
            this.sessionId = sessionId;
            this.dynamoItems = dynamoItems;
        }

        public String getSessionId() {
            return sessionId;
        }

        public List<Map<String, AttributeValue>> getDynamoItems() {
            return dynamoItems;
        }
    }
}
