package norranex.store2phone.com.permissiondispatcher;

/**
 * Simple object containing information about a permission request result.
 */
public class Permission {
    /**
     * The name of the permission that was requested.
     */
    public final String name;

    /**
     * Is the permission granted or not.
     */
    public final boolean granted;

    /**
     * <code>true</code> if should show request permission rationale.
     */
    public final boolean shouldShowRequestPermissionRationale;

    /**
     * Constructor.
     *
     * @param name                            The name of the requested permission.
     * @param granted                         Is permission granted.
     * @param shouldShowRequestPermissionRationale <code>true</code> if should show request permission rationale.
     */
    Permission(String name, boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.name = name;
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }

    @Override
    public String toString() {
        return "Permission{" +
                "name='" + name + '\'' +
                ", granted=" + granted +
                ", shouldShowRequestPermissionRationale=" + shouldShowRequestPermissionRationale +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Permission that = (Permission) o;

        if (granted != that.granted) return false;
        if (shouldShowRequestPermissionRationale != that.shouldShowRequestPermissionRationale)
            return false;
        return name.equals(that.name);

    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + (granted ? 1 : 0);
        result = 31 * result + (shouldShowRequestPermissionRationale ? 1 : 0);
        return result;
    }
}
