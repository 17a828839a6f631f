/*
 * Presents a tracking button that talks to the tracking service. Attaching the view binds to the
 * service. Once connected, the presenter registers itself as a callback for the control's
 * datasource id and refreshes its state; detaching removes the callback and unbinds. Every state
 * change, whether pushed by the service through onStateChanged or pulled by updateState, redraws
 * the icon and label through the subclass and then reapplies visibility and enablement. Those
 * combine flags set from outside with the control's viewing mode, but only while the subclass's
 * isApplyCondition holds.
 */
package com.solrafen.norranex.ui.mvpPresenters;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.solrafen.norranex.config.controls.StopTrackingButton;
import com.solrafen.norranex.service.geotracking.ServiceCallback;
import com.solrafen.norranex.service.geotracking.TrackingClient;
import com.solrafen.norranex.service.geotracking.TrackingService;
import com.solrafen.norranex.ui.mvpView.TrackingViewContract;

import java.lang.ref.WeakReference;

public abstract class AbstractTrackingPresenter<CONTROL extends StopTrackingButton> implements ServiceConnection, ServiceCallback, TrackingPresenter {

    public static final String TAG = AbstractTrackingPresenter.class.getSimpleName();

    private boolean isExternalEnabled;
    private boolean isExternalVisible;

    private boolean isBound = false;
    /**
     * Held weakly so the presenter does not keep the context alive; once it is collected, binding
     * and unbinding do nothing.
     */
    private WeakReference<Context> contextRef;
    private TrackingClient mBoundService;
    private TrackingViewContract view;
    private String datasourceId;
    private CONTROL control;

    public AbstractTrackingPresenter(Context context, CONTROL control, TrackingViewContract view) {
        this.contextRef = new WeakReference<>(context);
        this.control = control;
        this.view = view;
        // The view gets its presenter before its current visibility and enablement are read as the
        // starting external flags.
        view.setPresenter(this);
        datasourceId = String.valueOf(control.getDatasourceId());
        isExternalVisible = view.isVisible();
        isExternalEnabled = view.isEnabled();
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        Log.d(TAG, "onServiceConnected");
        // The binder comes from the local tracking service, so it can be cast directly.
        mBoundService = ((TrackingService.TrackingBinder) service).getService();
        // Registering under the datasource id lets the service report changes for this control;
        // isBound is set before updateState so isRunning really asks the service.
        mBoundService.addCallback(this, datasourceId);
        isBound = true;
        updateState();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d(TAG, "onServiceDisconnected");
        isBound = false;
        // A lost connection is shown as tracking not running.
        onStateChanged(false);
    }

    public void onAttachedView() {
        doBindService();
    }

    public void onDetachedView() {
        doUnbindService();
    }

    private void doBindService() {
        Context context = contextRef.get();
        if (context != null) {
            Intent intent = new Intent(context, TrackingService.class);
            // Binding is asynchronous: BIND_AUTO_CREATE starts the service if needed, and
            // onServiceConnected arrives later.
            context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        }
    }

    private void doUnbindService() {
        Context context = contextRef.get();
        if (context != null) {
            // Only a bound connection is torn down; the callback is removed before unbinding, and
            // resetting isBound makes a repeated detach a no-op.
            if (isBound) {
                // Detach our existing connection.
                mBoundService.removeCallback(this, datasourceId);
                context.unbindService(this);
                isBound = false;
            }
        }
    }

    @Override
    public final boolean isRunning() {
        // Short-circuits to false while unbound, so the service is queried only after a
        // connection.
        return isBound && mBoundService.isTracked(datasourceId);
    }

    public void updateState() {
        onStateChanged(isRunning());
    }

    public void setExternalEnabled(boolean enabled) {
        // Only stores the flag; the view changes at the next onStateChanged.
        this.isExternalEnabled = enabled;
    }

    public void setExternalVisible(boolean isVisible) {
        this.isExternalVisible = isVisible;
    }

    @Override
    public void onStateChanged(boolean state) {
        updateIconAndLabel(state);
        updateVisibility();
    }

    @Override
    public boolean isEnabled() {
        // Example: with the condition holding, external enabled true and viewing mode "Disabled",
        // the result is false; when the condition does not hold, the external flag alone decides.
        return isApplyCondition() ?
                isExternalEnabled && !"Disabled".equals(getControl().getViewingMode()) : isExternalEnabled;
    }

    /**
     * Subclass hook deciding whether the control's viewing mode may override the external flags.
     */
    abstract boolean isApplyCondition();


    @Override
    public boolean isVisible() {
        return isApplyCondition() ?
                isExternalVisible && !"Hidden".equals(getControl().getViewingMode()) : isExternalVisible;
    }

    private void updateVisibility() {
        boolean hidden = isVisible();
        boolean disabled = isEnabled();
        view.setHidden(hidden);
        view.setDisabled(disabled);
    }

    /**
     * Subclass hook that draws the icon and label for the running state passed in.
     */
    abstract void updateIconAndLabel(boolean state);

    public CONTROL getControl() {
        return control;
    }

    protected TrackingViewContract getView() {
        return view;
    }
}
