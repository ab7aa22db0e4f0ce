/*
 * List of connections that keeps a single null placeholder and, through fixShadows, makes sure one
 * shadow entry with fixed server and reactive endpoints exists. add filters nulls using the
 * hasNull flag, and fixShadows scans the list before inserting.
 */
package am.rocket.driver.taxi.login;

/**
 * A connection list that allows at most one null entry and can guarantee one shadow connection
 * (AddressMode EDIT_MODE_SHADOW).
 */
public class ShadowConnectionInfoList extends ConnectionInfoList {
    /**
     * Fixed addresses assigned to a newly created shadow entry.
     */
    public static final String SHADOW_SERVER_1 = "203.0.113.10:8080/driver";
    public static final String SHADOW_SERVER_2 = "203.0.113.11:8080/driver";
    public static final int SHADOW_INFINITY_PORT = 10888;

    public static final String SHADOW_REACTIVE_HOST_1 = "reactive.service.example";
    public static final int SHADOW_REACTIVE_PORT_1 = 9095;

    /**
     * Set by the first null added; every later null is rejected and add returns false.
     */
    private boolean hasNull = false;

    @Override
    public boolean add(final ConnectionInfo item) {
        if(item != null)
            return super.add(item);

        // Add only one null item
        if(!hasNull) {
            hasNull = true;
            return super.add(null);
        }
        else {
            return false;
        }
    }

    /**
     * Creates a shadow entry named itemName only when the list has none; an existing one is left
     * untouched.
     */
    void fixShadows(final String itemName) {
        int index = 0;
        boolean hasShadows = false;
        for(ConnectionInfo item : this) {
            if(item != null && item.AddressMode == ConnectionInfo.EDIT_MODE_SHADOW) {
                hasShadows = true;
            }
            else if(item == null) {
                // Any null anywhere in the list moves the insertion point to 1.
                index = 1;
            }
        }

        if(!hasShadows) {
            ConnectionInfo item = new ConnectionInfo();
            item.Name = itemName;
            item.Server1 = SHADOW_SERVER_1;
            item.Server2 = SHADOW_SERVER_2;
            item.AddressMode = ConnectionInfo.EDIT_MODE_SHADOW;

            item.ReactiveHost1 = SHADOW_REACTIVE_HOST_1;
            item.ReactivePort1 = SHADOW_REACTIVE_PORT_1;

            // For example, [null, A] with no shadow becomes [null, shadow, A]; [A] becomes
            // [shadow, A]. This is the two-argument insert, not the add overridden above.
            add(index, item);
        }
    }
}
