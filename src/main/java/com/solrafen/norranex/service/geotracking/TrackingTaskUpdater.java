/*
 * Keeps the active TrackingTasks keyed by data source id, along with listeners registered for each
 * id. Adding or removing a task posts onStateChanged(true) or onStateChanged(false) to that id's
 * listeners through the given Handler. clearTasks and clearCallbacks send no notifications. The
 * listener lists are copy-on-write, so a listener list can change while a posted notification
 * iterates it.
 */
package com.solrafen.norranex.service.geotracking;

import android.os.Handler;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

class TrackingTaskUpdater {
    /**
     * Listener lists per data source id. Copy-on-write lets a posted notification iterate a list
     * while other threads add to it or remove from it.
     */
    private final Map<String, List<ServiceCallback>> receivers =
            new ConcurrentHashMap<>();
    private final Handler mainHandler;
    /**
     * Adding a task whose id is already present replaces the earlier task.
     */
    private final Map<String, TrackingTask> tasks =
            new HashMap<>();

    TrackingTaskUpdater(Handler handler) {
        this.mainHandler = handler;
    }

    void addTask(TrackingTask task) {
        String id = task.getDataSourceId();
        tasks.put(id, task);
        notifyUpdateState(id, true);
    }

    TrackingTask getTask(String id) {
        return tasks.get(id);
    }

    /**
     * A read-only view that still reflects later additions and removals.
     */
    Map<String, TrackingTask> getTasks() {
        return Collections.unmodifiableMap(tasks);
    }

    boolean containsTask(String id) {
        return tasks.containsKey(id);
    }

    boolean isEmptyTask() {
        return tasks.isEmpty();
    }

    void removeTask(String id) {
        tasks.remove(id);
        notifyUpdateState(id, false);
    }

    void clearTasks() {
        tasks.clear();
    }

    /**
     * Null callbacks are rejected, and registering the same callback twice for one id keeps a
     * single entry.
     */
    void registerCallback(String id, ServiceCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Callback can't be null");
        }

        // The lock stops two first-time registrations for the same id from each creating a list,
        // where one put would overwrite the other.
        synchronized (receivers) {
            List<ServiceCallback> callbacks = receivers.get(id);
            if (callbacks == null) {
                callbacks = new CopyOnWriteArrayList<>();
                callbacks.add(callback);
                receivers.put(id, callbacks);
            } else if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    /**
     * An unknown id or an unregistered callback is a no-op, and an emptied list stays in the map.
     */
    void unregisterCallback(String id, ServiceCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Callbacks can't be null");
        }
        List<ServiceCallback> callbacks = receivers.get(id);
        if (callbacks != null) {
            if (!callbacks.isEmpty()) {
                callbacks.remove(callback);
            }
        }
    }

    void clearCallbacks() {
        receivers.clear();
    }

    /**
     * Nothing is posted when the id has no listeners. Otherwise the listeners run later on the
     * Handler's thread, over the list as it stands when the loop starts.
     */
    void notifyUpdateState(String id, final boolean state) {
        List<ServiceCallback> callbacks = receivers.get(id);
        if (callbacks != null) {
            if (!callbacks.isEmpty()) {
                final List<ServiceCallback> finalCallbacks = callbacks;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (ServiceCallback call : finalCallbacks) {
                            call.onStateChanged(state);
                        }
                    }
                });
            }
        }
    }
}
