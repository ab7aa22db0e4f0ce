/*
 * Defines the column data types with fixed integer codes and maps both those codes and PostgreSQL
 * type OIDs onto them. tryConvertValue coerces a value to the Java form for a type, using
 * CxConvert for numbers, strings and booleans and plain casts for dates and binary data. getByInt
 * reverses getValue, so codes must stay unique and match their switch cases.
 */
package ru.cylevel.cx.data;

import java.util.Date;

import ru.cylevel.cx.exception.CxException;
import ru.cylevel.cx.exception.CxInvalidArgumentException;
import ru.cylevel.cx.exception.CxInvalidCastException;
import ru.cylevel.cx.utils.CxConvert;

public enum FieldType {
  Unknown(0),
  Int8(1),
  Int16(2),
  Int32(3),
  Int64(4),
  UInt8(5),
  UInt16(6),
  UInt32(7),
  UInt64(8),
  Float(9),
  Double(10),
  Numeric(11),
  Decimal(12),
  Date(13),
  Time(14),
  DateTime(15),
  String(16),
  Blob(17),
  Boolean(18),
  Currency(19),

  /**
   * Abstract data type
   */
  ADT(20),
  Array(21);

  /**
   * PostgreSQL built-in type OIDs used as switch labels in getByPGTypeID; an OID with no matching
   * case falls to its default and throws.
   */
  private static final int NAMEOID = 19;
  private static final int INT8OID = 20;
  private static final int INT2OID = 21;
  private static final int INT4OID = 23;
  private static final int TEXTOID = 25;
  private static final int OIDOID = 26;
  private static final int TIDOID = 27;
  private static final int XIDOID = 28;
  private static final int CIDOID = 29;
  private static final int FLOAT4OID = 700;
  private static final int FLOAT8OID = 701;
  private static final int ABSTIMEOID = 702;
  private static final int RELTIMEOID = 703;
  private static final int TINTERVALOID = 704;
  private static final int MACADDROID = 829;
  private static final int CASHOID = 790;
  private static final int BPCHAROID = 1042;
  private static final int VARCHAROID = 1043;
  private static final int DATEOID = 1082;
  private static final int TIMEOID = 1083;
  private static final int TIMESTAMPOID = 1114;
  private static final int TIMESTAMPTZOID = 1184;
  private static final int INTERVALOID = 1186;
  private static final int TIMETZOID = 1266;
  private static final int BITOID = 1560;
  private static final int VARBITOID = 1562;
  private static final int NUMERICOID = 1700;
  private static final int REFCURSOROID = 1790;
  private static final int RECORDOID = 2249;
  private static final int VOIDOID = 2278;
  private static final int UUIDOID = 2950;
  private static final int BOOLOID = 16;
  private static final int BYTEAOID = 17;
  private static final int XMLOID = 142;

  public int getValue() {
    return _value;
  }

  /**
   * Stable numeric code for the constant; getByInt maps it back, e.g. getByInt(Blob.getValue()) is
   * getByInt(17), which returns Blob.
   */
  private int _value;

  FieldType(int value) {
    this._value = value;
  }

  /**
   * Any value outside 0..21, such as 22 or -1, throws CxInvalidArgumentException.
   */
  public static FieldType getByInt(int value) throws CxInvalidArgumentException {
    switch (value) {
      case 0:
        return Unknown;
      case 1:
        return Int8;
      case 2:
        return Int16;
      case 3:
        return Int32;
      case 4:
        return Int64;
      case 5:
        return UInt8;
      case 6:
        return UInt16;
      case 7:
        return UInt32;
      case 8:
        return UInt64;
      case 9:
        return Float;
      case 10:
        return Double;
      case 11:
        return Numeric;
      case 12:
        return Decimal;
      case 13:
        return Date;
      case 14:
        return Time;
      case 15:
        return DateTime;
      case 16:
        return String;
      case 17:
        return Blob;
      case 18:
        return Boolean;
      case 19:
        return Currency;
      case 20:
        return ADT;
      case 21:
        return Array;
      default:
        throw new CxInvalidArgumentException("value_", "Enumeration element with value {0} no found", value);
    }
  }

  /**
   * Maps a PostgreSQL type OID to a field type
   */
  public static FieldType getByPGTypeID(int oidNum) throws CxInvalidArgumentException {
    // Several OIDs collapse onto one type, so the mapping cannot be reversed: both timestamp OIDs
    // (1114, 1184) give DateTime and both time OIDs (1083, 1266) give Time. For example, 1043
    // (varchar) yields String, while an unlisted OID such as 2950 throws.
    switch (oidNum) {
      case INT2OID: // 21
        return Int16;

      case INT4OID: // 23
      case VOIDOID: // 2278
      case OIDOID: // 26
      case XIDOID: // 28
      case CIDOID: // 29
        return Int32;

      case INT8OID: // 20
        return Int64;

      case FLOAT4OID: // 700
        return Float;

      case FLOAT8OID: // 701
        return Double;

      case CASHOID: // 790
        return Currency;

      case BOOLOID: // 16
        return Boolean;

      case TIMESTAMPOID: // 1114
      case TIMESTAMPTZOID: // 1184
        return DateTime;

      case DATEOID: // 1082
        return Date;

      case ABSTIMEOID: // 702
      case RELTIMEOID: // 703
        return DateTime;

      case TIMETZOID: // 1266
        return Time;

      case TIMEOID: // 1083
        return Time;

      // Binary data and XML (142) are both exposed as Blob.
      case BYTEAOID:
        return Blob;

      case XMLOID:
        return Blob;

      case NAMEOID: // 19
      case TEXTOID: // 25
      case BPCHAROID: // 1042 char(x), где x - это длина
      case VARCHAROID: // 1043 varchar(x), где x - это длина
      case REFCURSOROID: // 1790
        return String;

      default:
        throw new CxInvalidArgumentException("value_", "Invalid PG native type: {0}", oidNum);
    }
  }

  public Object tryConvertValue(Object value) {
    return tryConvertValue(this, value);
  }

  /**
   * Null passes through for every type, even unsupported ones: tryConvertValue(Unknown, null)
   * returns null but tryConvertValue(Unknown, 5) throws. Unknown, the unsigned types, Numeric,
   * Decimal, ADT and Array all reach the default branch.
   */
  public static Object tryConvertValue(FieldType fieldType, Object value) {
    if (value == null) {
      return null;
    }
    switch (fieldType) {
      case Int8:
        return CxConvert.castByte(value, false);
      case Int16:
        return CxConvert.castShort(value, false);
      case Int32:
        return CxConvert.castInt(value, false);
      case Int64:
        return CxConvert.castLong(value, false);
      case Float:
        return CxConvert.castFloat(value, false);
      case Double:
        return CxConvert.castDouble(value);
      case Date:
      case Time:
      case DateTime:
        // The cast only checks the type and returns the same object; a non-Date value raises
        // ClassCastException, which is rethrown as CxInvalidCastException naming the expected
        // class.
        try {
          return (Date) value;
        } catch (Exception ex) {
          throw new CxInvalidCastException(ex, value, Date.class);
        }
      case Blob:
        try {
          // As with dates, nothing is converted: only an existing byte[] passes.
          return (byte[]) value;
        } catch (Exception ex) {
          throw new CxInvalidCastException(ex, value, byte[].class);
        }
      case Boolean:
        return CxConvert.castBool(value, true);
      case Currency:
        // Currency values are handled as doubles, the same as Double.
        return CxConvert.castDouble(value);
      case String:
        return CxConvert.castStringNullable(value);
      default:
        throw new CxException("Unsupported field type {0}", fieldType);
    }
  }
}
