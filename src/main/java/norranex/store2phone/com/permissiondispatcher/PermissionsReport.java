/*
 * Holds a copy of permission results and answers whether every result is declared in the manifest
 * and whether every result was granted.
 */
package norranex.store2phone.com.permissiondispatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Summary of the requested permission results.
 */
public class PermissionsReport {
    private final List<PermissionResult> permissions = new ArrayList<>();

    /**
     * Copies the elements into its own list, so later changes to the passed collection do not
     * affect the report.
     */
    PermissionsReport(Collection<PermissionResult> permissionResults) {
        permissions.addAll(permissionResults);
    }

    /**
     * @return <code>true</code> if all permissions contain in manifest.
     */
    public boolean isAllPermissionsContainsInManifest() {
        // Stops at the first permission not in the manifest; an empty report returns true.
        boolean result = true;
        for (PermissionResult permission : permissions) {
            if (!permission.isContainsInManifest()) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * @return <code>true</code> if all permissions granted.
     */
    public boolean isAllPermissionsGranted() {
        // Stops at the first denied permission; an empty report also returns true.
        boolean result = true;
        for (PermissionResult permission : permissions) {
            if (!permission.isGranted()) {
                result = false;
                break;
            }
        }
        return result;
    }
}
