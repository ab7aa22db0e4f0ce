/*
 * Four update kind codes, from ukUnknown at 0 to ukDelete at 3, each one shared instance that
 * from_int finds again by its code.
 */
package VellaLin.DbUtilsModule;

import org.omg.CORBA.portable.IDLEntity;

public class UpdateKind_t implements IDLEntity {
    public int value() {
        return (__value);
    }
    public static UpdateKind_t from_int(int value) {
        // from_int(1) returns ukInsert; 4 or -1 throws BAD_PARAM.
        if (value >= 0 && value < __size)
            return __array[value];
        else
            throw new org.omg.CORBA.BAD_PARAM();
    }
    final public static int _ukUnknown = 0;
    final public static int _ukInsert = 1;
    final public static int _ukUpdate = 2;
    final public static int _ukDelete = 3;

    private static int __size = 4;
    private static UpdateKind_t[] __array = new UpdateKind_t[__size];

    final public static UpdateKind_t ukUnknown = new UpdateKind_t(_ukUnknown);
    final public static UpdateKind_t ukInsert = new UpdateKind_t(_ukInsert);
    final public static UpdateKind_t ukUpdate = new UpdateKind_t(_ukUpdate);
    final public static UpdateKind_t ukDelete = new UpdateKind_t(_ukDelete);

    private int __value;

    protected UpdateKind_t(int value) {
        __value = value;
        // Registering under the code keeps from_int and value() inverse for 0 to 3, so instances
        // compare by identity.
        __array[__value] = this;
    }
}
