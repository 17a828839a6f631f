package norranex.store2phone.com.permissiondispatcher;

/**
 * Required permission result.
 */
public class PermissionResult {
    private final String name;
    private final boolean isContainsInManifest;
    private final boolean isDangerous;
    private boolean granted = false;

    /**
     * @param name                 permission name.
     * @param isContainsInManifest <code>true</code> if required permission is contains in manifest.
     * @param isDangerous          <code>true</code> if required permission is dangerous.
     */
    public PermissionResult(String name, boolean isDangerous, boolean isContainsInManifest) {
        this.name = name;
        this.isDangerous = isDangerous;
        this.isContainsInManifest = isContainsInManifest;
    }

    /**
     * @param name                 permission name.
     * @param isContainsInManifest <code>true</code> if required permission is contains in manifest.
     * @param isDangerous          <code>true</code> if required permission is dangerous.
     * @param granted              <code>true</code> if required permission is already granted.
     */
    public PermissionResult(
            String name, boolean isContainsInManifest, boolean isDangerous, boolean granted) {
        // Passes the two flags back in the three-argument constructor's order.
        this(name, isDangerous, isContainsInManifest);
        this.granted = granted;
    }

    /**
     * @return permission name
     */
    public String getName() {
        return name;
    }

    /**
     * @return is contains in manifest
     */
    public boolean isContainsInManifest() {
        return isContainsInManifest;
    }

    /**
     * @return  is Granted
     */
    public boolean isGranted() {
        // Only a dangerous permission depends on the runtime grant. A normal one counts as granted
        // when declared in the manifest, e.g. dangerous=false, manifest=true, granted=false
        // reports true.
        return isDangerous ? granted : isContainsInManifest;
    }

    /**
     * @return is Dangerous
     */
    public boolean isDangerous() {
        return isDangerous;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PermissionResult that = (PermissionResult) o;

        // Compares the stored grant flag, not isGranted(), so two non-dangerous results that
        // differ only in that flag are unequal.
        if (granted != that.granted) return false;
        if (isDangerous != that.isDangerous) return false;
        if (isContainsInManifest != that.isContainsInManifest) return false;
        return name.equals(that.name);

    }

    @Override
    public int hashCode() {
        // Must stay in step with equals. A null name throws here and in equals.
        int result = name.hashCode();
        result = 31 * result + (granted ? 1 : 0);
        result = 31 * result + (isDangerous ? 1 : 0);
        result = 31 * result + (isContainsInManifest ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Permission{" +
                "name = " + name + '\'' +
                ", is contains in manifest = " + isContainsInManifest + '\'' +
                ", is dangerous = " + isDangerous + '\'' +
                ", granted = " + granted +
                '}';
    }
}
