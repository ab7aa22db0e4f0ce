/*
 * Four parameter type codes, ptUnknown through ptInOut, as single shared instances; value() and
 * from_int convert between instance and integer code.
 */
package VellaLin.DbUtilsModule;

import org.omg.CORBA.portable.IDLEntity;

public class ParamType_t implements IDLEntity {
    public int value() {
        return (__value);
    }
    public static ParamType_t from_int(int value) {
        // from_int(3) gives ptInOut; codes outside 0 to 3 throw BAD_PARAM.
        if (value >= 0 && value < __size)
            return __array[value];
        else
            throw new org.omg.CORBA.BAD_PARAM();
    }
    final public static int _ptUnknown = 0;
    final public static int _ptIn = 1;
    final public static int _ptOut = 2;
    final public static int _ptInOut = 3;

    private static int __size = 4;
    /**
     * Declared before the constants because each constructor stores its instance here during
     * static initialization.
     */
    private static ParamType_t[] __array = new ParamType_t[__size];

    final public static ParamType_t ptUnknown = new ParamType_t(_ptUnknown);
    final public static ParamType_t ptIn = new ParamType_t(_ptIn);
    final public static ParamType_t ptOut = new ParamType_t(_ptOut);
    final public static ParamType_t ptInOut = new ParamType_t(_ptInOut);

    private int __value;

    protected ParamType_t(int value) {
        __value = value;
        __array[__value] = this;
    }
}
