/*
 * Four item state codes, 0 to 3, held as shared instances with conversion between instance and
 * integer in both directions.
 */
package VellaLin.DbUtilsModule;

import org.omg.CORBA.portable.IDLEntity;

public class ItemState_t implements IDLEntity {
    public int value() {
        return (__value);
    }
    public static ItemState_t from_int(int value) {
        // from_int(3) returns isEnd; 4 or any negative code throws BAD_PARAM.
        if (value >= 0 && value < __size)
            return __array[value];
        else
            throw new org.omg.CORBA.BAD_PARAM();
    }
    final public static int _isFull = 0;
    final public static int _isBegin = 1;
    final public static int _isMid = 2;
    final public static int _isEnd = 3;

    /**
     * Declared above the constants so __array exists when their constructors register them.
     */
    private static int __size = 4;
    private static ItemState_t[] __array = new ItemState_t[__size];

    final public static ItemState_t isFull = new ItemState_t(_isFull);
    final public static ItemState_t isBegin = new ItemState_t(_isBegin);
    final public static ItemState_t isMid = new ItemState_t(_isMid);
    final public static ItemState_t isEnd = new ItemState_t(_isEnd);

    private int __value;

    protected ItemState_t(int value) {
        __value = value;
        __array[__value] = this;
    }
}
