/*
 * Marshals FieldInfo_t arrays as a length-prefixed sequence and describes them with a TypeCode
 * aliasing that sequence, so the arrays can be sent directly or packed into an Any.
 */
package VellaLin.DbUtilsModule;

import org.omg.CORBA.TypeCode;

abstract public class FieldsInfo_tHelper {
    private static TypeCode __typeCode = null;
    private static String _id = "IDL:VellaLin/DbUtilsModule/FieldsInfo_t:1.0";

    public FieldsInfo_tHelper() {
    }
    public static void insert(org.omg.CORBA.Any any, FieldInfo_t[] s)
    {
        org.omg.CORBA.portable.OutputStream out = any.create_output_stream();
        any.type(type());
        write(out, s);
        // The array is written to a scratch stream and read back, so the Any ends up holding the
        // encoded value under the alias TypeCode.
        any.read_value(out.create_input_stream(), type());
    }
    public static FieldInfo_t[] extract(org.omg.CORBA.Any any)
    {
        return read(any.create_input_stream());
    }
    synchronized public static TypeCode type()
    {
        // Built on first use and cached; synchronized stops two threads from building it at once,
        // and a bound of 0 makes the sequence unbounded.
        if (__typeCode == null) {
            __typeCode = FieldInfo_tHelper.type();
            __typeCode = org.omg.CORBA.ORB.init().create_sequence_tc(0, __typeCode);
            __typeCode = org.omg.CORBA.ORB.init().create_alias_tc(id(), "FieldsInfo_t", __typeCode);
        }
        return __typeCode;
    }
    public static String id()
    {
        return _id;
    }

    public static FieldInfo_t[] read(org.omg.CORBA.portable.InputStream in)
    {
        FieldInfo_t _result[];
        // The count comes first: a count of 0 yields an empty array, and a negative count fails
        // when the array is allocated.
        int _l_result0 = in.read_long();
        _result = new FieldInfo_t[_l_result0];
        for (int _o2 = 0; _o2 < _result.length; ++_o2) {
            _result[_o2] = FieldInfo_tHelper.read(in);
        }
        return _result;
    }

    public static void write(org.omg.CORBA.portable.OutputStream out, FieldInfo_t s[])
    {
        // Passing null for s fails here on s.length before anything is written.
        out.write_long(s.length);
        for (int _i0 = 0; _i0 < s.length; ++_i0) {
            FieldInfo_tHelper.write(out, s[_i0]);
        }
    }
}
