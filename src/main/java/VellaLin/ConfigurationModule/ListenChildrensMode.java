/*
 * Fixed set of three mode values, each one shared instance, so modes compare by identity and
 * convert to and from their integer codes.
 */
package VellaLin.ConfigurationModule;

import org.omg.CORBA.portable.IDLEntity;

public class ListenChildrensMode implements IDLEntity {
    public int value() {
        return (__value);
    }
    public static ListenChildrensMode from_int(int value) {
        // Codes 0 to 2 return the registered instances, e.g. from_int(1) gives
        // ListenChildrensOneLevel; -1 or 3 throws BAD_PARAM.
        if (value >= 0 && value < __size)
            return __array[value];
        else
            throw new org.omg.CORBA.BAD_PARAM();
    }
    final public static int _ListenChildrensNone = 0;
    final public static int _ListenChildrensOneLevel = 1;
    final public static int _ListenChildrensAll = 2;

    /**
     * __size and __array must stay above the constants, since static fields initialize top to
     * bottom and each constructor stores itself into __array.
     */
    private static int __size = 3;
    private static ListenChildrensMode[] __array = new ListenChildrensMode[__size];

    final public static ListenChildrensMode ListenChildrensNone = new ListenChildrensMode(_ListenChildrensNone);
    final public static ListenChildrensMode ListenChildrensOneLevel = new ListenChildrensMode(_ListenChildrensOneLevel);
    final public static ListenChildrensMode ListenChildrensAll = new ListenChildrensMode(_ListenChildrensAll);

    private int __value;

    protected ListenChildrensMode(int value) {
        __value = value;
        __array[__value] = this;
    }
}
