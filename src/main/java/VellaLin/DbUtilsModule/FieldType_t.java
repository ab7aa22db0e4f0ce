/*
 * Twenty-two field type codes, from 0 for ftUnknown to 21 for ftArray, each held as one shared
 * instance registered in __array under its code. from_int turns a received integer back into that
 * instance and value() yields the integer to marshal, so the two round-trip for every code in
 * range.
 */
package VellaLin.DbUtilsModule;

import org.omg.CORBA.portable.IDLEntity;

public class FieldType_t implements IDLEntity {
    public int value() {
        return (__value);
    }
    public static FieldType_t from_int(int value) {
        // The bounds check guards __array: from_int(16) returns ftString, while from_int(22) or a
        // negative value throws BAD_PARAM rather than an index error.
        if (value >= 0 && value < __size)
            return __array[value];
        else
            throw new org.omg.CORBA.BAD_PARAM();
    }
    final public static int _ftUnknown = 0;
    final public static int _ftInt8 = 1;
    final public static int _ftInt16 = 2;
    final public static int _ftInt32 = 3;
    final public static int _ftInt64 = 4;
    final public static int _ftUInt8 = 5;
    final public static int _ftUInt16 = 6;
    final public static int _ftUInt32 = 7;
    final public static int _ftUInt64 = 8;
    final public static int _ftFloat = 9;
    final public static int _ftDouble = 10;
    final public static int _ftNumeric = 11;
    final public static int _ftDecimal = 12;
    final public static int _ftDate = 13;
    final public static int _ftTime = 14;
    final public static int _ftDateTime = 15;
    final public static int _ftString = 16;
    final public static int _ftBlob = 17;
    final public static int _ftBoolean = 18;
    final public static int _ftCurrency = 19;
    final public static int _ftADT = 20;
    final public static int _ftArray = 21;

    /**
     * Must equal the count of constants, 22, so every code fits the array; adding a type means
     * raising it and appending a constant with the next code.
     */
    private static int __size = 22;
    private static FieldType_t[] __array = new FieldType_t[__size];

    /**
     * These come after __size and __array because static fields initialize top to bottom and each
     * constructor writes into __array.
     */
    final public static FieldType_t ftUnknown = new FieldType_t(_ftUnknown);
    final public static FieldType_t ftInt8 = new FieldType_t(_ftInt8);
    final public static FieldType_t ftInt16 = new FieldType_t(_ftInt16);
    final public static FieldType_t ftInt32 = new FieldType_t(_ftInt32);
    final public static FieldType_t ftInt64 = new FieldType_t(_ftInt64);
    final public static FieldType_t ftUInt8 = new FieldType_t(_ftUInt8);
    final public static FieldType_t ftUInt16 = new FieldType_t(_ftUInt16);
    final public static FieldType_t ftUInt32 = new FieldType_t(_ftUInt32);
    final public static FieldType_t ftUInt64 = new FieldType_t(_ftUInt64);
    final public static FieldType_t ftFloat = new FieldType_t(_ftFloat);
    final public static FieldType_t ftDouble = new FieldType_t(_ftDouble);
    final public static FieldType_t ftNumeric = new FieldType_t(_ftNumeric);
    final public static FieldType_t ftDecimal = new FieldType_t(_ftDecimal);
    final public static FieldType_t ftDate = new FieldType_t(_ftDate);
    final public static FieldType_t ftTime = new FieldType_t(_ftTime);
    final public static FieldType_t ftDateTime = new FieldType_t(_ftDateTime);
    final public static FieldType_t ftString = new FieldType_t(_ftString);
    final public static FieldType_t ftBlob = new FieldType_t(_ftBlob);
    final public static FieldType_t ftBoolean = new FieldType_t(_ftBoolean);
    final public static FieldType_t ftCurrency = new FieldType_t(_ftCurrency);
    final public static FieldType_t ftADT = new FieldType_t(_ftADT);
    final public static FieldType_t ftArray = new FieldType_t(_ftArray);

    private int __value;

    protected FieldType_t(int value) {
        __value = value;
        // Storing this under its own code makes from_int(ftBlob.value()) return the same ftBlob
        // instance.
        __array[__value] = this;
    }
}
