/*
 * Runs a subclass-built Observable for each request, doing the work on the job scheduler and
 * delivering results on the UI scheduler. Every resulting Subscription goes into one shared
 * composite, so all pending requests can be cancelled at once. Subclasses supply buildObservable,
 * execute may be called repeatedly, and unsubscribe leaves the composite reusable for later
 * requests.
 */
package com.solrafen.norranex.ui.view.advanced.map;

import com.google.common.base.Preconditions;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public abstract class Interactor<REQUEST_DATA, RESPONSE_DATA> {
    private final Scheduler jobScheduler;
    private final Scheduler uiScheduler;

    private final CompositeSubscription subscription;

    public Interactor(Scheduler jobScheduler, Scheduler uiScheduler) {
        this.jobScheduler = jobScheduler;
        this.uiScheduler = uiScheduler;
        subscription = new CompositeSubscription();
    }

    public void execute(REQUEST_DATA request, Subscriber<RESPONSE_DATA> subscriber) {
        Preconditions.checkNotNull(subscriber);
        Subscription requestSubscription = buildObservable(request)
                .subscribeOn(jobScheduler)
                .observeOn(uiScheduler)
                .subscribe(subscriber);
        subscription.add(requestSubscription);
    }

    public boolean isUnsubscribed() {
        // True before the first execute and after each clear, because it checks only whether the
        // composite holds any entries.
        return !subscription.hasSubscriptions();
    }

    public void unsubscribe() {
        if (!isUnsubscribed()) {
            subscription.clear();
        }
    }

    protected Scheduler getJobScheduler() {
        return jobScheduler;
    }

    protected abstract Observable<RESPONSE_DATA> buildObservable(REQUEST_DATA request);
}
