/*
 * Converts Java values into CORBA Any values for the data server. One static method picks the Any
 * insert operation from the value's runtime class.
 */
package ru.cylevel.cx.corba;

import CxServerDT.DateTime_t;
import CxServerDT.DateTime_tHelper;

import java.util.Calendar;
import java.util.Date;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.OctetSeqHelper;

import ru.cylevel.cx.crossplatform.utils.DataUtils;
import ru.cylevel.cx.exception.CxInvalidArgumentException;

/**
 * Java values as CORBA values, in the forms the data server reads.
 */
public class ServerControllerCorba {
	/**
	 * An Any holding value; null gives an Any with no value (tk_null).
	 */
	public static Any createAnyFromValue(ORB orb, Object value) {
		Any result = orb.create_any();
		if (value == null)
			return result;
		// The CORBA type names differ from Java's: Integer goes in as a 32-bit long, Long as
		// longlong, Byte as octet and String as wstring.
		if (value instanceof Byte)
			result.insert_octet((Byte)value);
		else if (value instanceof Short)
			result.insert_short((Short)value);
		else if (value instanceof Integer)
			result.insert_long((Integer)value);
		else if (value instanceof Long)
			result.insert_longlong((Long)value);
		else if (value instanceof Float)
			result.insert_float((Float)value);
		else if (value instanceof Double)
			result.insert_double((Double)value);
		else if (value instanceof Boolean)
			result.insert_boolean((Boolean)value);
		else if (value instanceof String)
			result.insert_wstring((String)value);
		else if (value instanceof byte[])
			OctetSeqHelper.insert(result, (byte[])value);
		else if (value instanceof Date) {
			// A Date goes through a Calendar in the default time zone. DataUtils.getDateTimeAsLong
			// packs it into a long, which is then wrapped in DateTime_t.
			Calendar cal = Calendar.getInstance();
			cal.setTime((Date)value);
			DateTime_tHelper.insert(result, new DateTime_t(DataUtils.getDateTimeAsLong(cal)));
		}
		else
			throw new CxInvalidArgumentException("value_", "Unsupported value type {0}", value.getClass().getName());
		return result;
	}
}
