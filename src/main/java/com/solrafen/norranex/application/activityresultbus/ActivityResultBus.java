/*
 * Process-wide registry that links activity request codes to SBundle data. A caller registers a
 * bundle and gets back a fresh request code, which is also written into the bundle as its action
 * id. The result handler later looks the bundle up by that code. Bundles that have a result code
 * count as finished and can be collected, then removed. All callers share one map through the
 * singleton.
 */
package com.solrafen.norranex.application.activityresultbus;

import com.solrafen.norranex.ui.view.SBundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ActivityResultBus {
    private static ActivityResultBus instance = null;

    private Map<Integer, SBundle> activityResultDataMap = new HashMap<>();

    public static ActivityResultBus getInstance() {
        if (instance == null) {
            synchronized (ActivityResultBus.class) {
                if (instance == null) {
                    instance = new ActivityResultBus();
                }
            }
        }
        return instance;
	}

	private ActivityResultBus() {
    }

	// used for startActivityForResult
    public int generateRequestCode(SBundle bundle) {
        Integer key = getNextRequestId();
        bundle.setActionId(key);
        activityResultDataMap.put(key, bundle);
        return key;
    }

    private Integer getNextRequestId() {
        Integer key = 10000;
        if (!activityResultDataMap.isEmpty()) {
            // Codes start at 10000, and each new code is the current largest key plus one; for
            // example, keys {10000, 10003} give 10004. Removing the largest key lets its number be
            // handed out again.
            key = Collections.max(activityResultDataMap.keySet()) + 1;
        }
        return key;
    }

    // used for onActivityResult
    public SBundle getData(int requestCode) {
        return activityResultDataMap.get(requestCode);
    }

    public Map<Integer, SBundle> getFinishedResults() {
        Map<Integer, SBundle> result = new HashMap<>();
        for (Map.Entry<Integer, SBundle> entry : activityResultDataMap.entrySet()) {
            // A non-null result code is what marks a bundle as finished.
            if (entry.getValue().getResultCode() != null) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    public void clearFinishedResults() {
        // Removal goes through the iterator so the map is not changed under the running loop.
        for (Iterator<Map.Entry<Integer, SBundle>> iterator = activityResultDataMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<Integer, SBundle> entry = iterator.next();
            if (entry.getValue().getResultCode() != null) {
                iterator.remove();
            }
        }
    }
}
