/*
 * Ten value-type codes held as single shared instances; from_int maps a received integer back to
 * its instance and value() gives the integer to send.
 */
package VellaLin.ConfigurationModule;

import org.omg.CORBA.portable.IDLEntity;

public class ValueType_t implements IDLEntity {
    public int value() {
        return (__value);
    }
    public static ValueType_t from_int(int value) {
        // The valid range is 0 to 9: from_int(5) returns vtDouble, while from_int(10) or any
        // negative code throws BAD_PARAM.
        if (value >= 0 && value < __size)
            return __array[value];
        else
            throw new org.omg.CORBA.BAD_PARAM();
    }
    final public static int _vtNone = 0;
    final public static int _vtInt32 = 1;
    final public static int _vtUInt32 = 2;
    final public static int _vtInt64 = 3;
    final public static int _vtUInt64 = 4;
    final public static int _vtDouble = 5;
    final public static int _vtTimeStamp = 6;
    final public static int _vtString = 7;
    final public static int _vtBool = 8;
    final public static int _vtDataSet = 9;

    /**
     * Must equal the number of constants below and stay above them, because each constructor
     * writes into __array during static initialization.
     */
    private static int __size = 10;
    private static ValueType_t[] __array = new ValueType_t[__size];

    final public static ValueType_t vtNone = new ValueType_t(_vtNone);
    final public static ValueType_t vtInt32 = new ValueType_t(_vtInt32);
    final public static ValueType_t vtUInt32 = new ValueType_t(_vtUInt32);
    final public static ValueType_t vtInt64 = new ValueType_t(_vtInt64);
    final public static ValueType_t vtUInt64 = new ValueType_t(_vtUInt64);
    final public static ValueType_t vtDouble = new ValueType_t(_vtDouble);
    final public static ValueType_t vtTimeStamp = new ValueType_t(_vtTimeStamp);
    final public static ValueType_t vtString = new ValueType_t(_vtString);
    final public static ValueType_t vtBool = new ValueType_t(_vtBool);
    final public static ValueType_t vtDataSet = new ValueType_t(_vtDataSet);

    private int __value;

    protected ValueType_t(int value) {
        __value = value;
        // Registering by code keeps one instance per value; a second instance built with the same
        // code would replace the entry from_int returns.
        __array[__value] = this;
    }
}
