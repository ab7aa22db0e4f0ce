/*
 * Converts between generic CORBA object references and the typed AdministrationExt interface. It
 * inserts into and extracts from Any values, reads and writes references on streams, builds the
 * interface TypeCode on demand, and turns plain references into typed stubs. read and extract both
 * end in narrow, so references they produce get the same type check.
 */
package org.syrimex.tao_imr.ImplementationRepository;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

public abstract class AdministrationExtHelper
{
  private static String  _id = "IDL:ImplementationRepository/AdministrationExt:1.0";

  public static void insert (Any a, AdministrationExt that)
  {
    a.insert_Object (that);
  }

  public static AdministrationExt extract (Any a)
  {
    return narrow (a.extract_Object ());
  }

  private static TypeCode __typeCode = null;
  /**
   * Builds the TypeCode on the first call and caches it; synchronized so concurrent first calls do
   * not each create one.
   */
  synchronized public static TypeCode type ()
  {
    if (__typeCode == null)
    {
      __typeCode = ORB.init ().create_interface_tc (AdministrationExtHelper.id (), "AdministrationExt");
    }
    return __typeCode;
  }

  public static String id ()
  {
    return _id;
  }

  public static AdministrationExt read (InputStream istream)
  {
      // Passes the stub class as the type to create, and narrow then returns the result unchanged
      // when it already implements the interface.
      return narrow (istream.read_Object (_AdministrationExtStub.class));
  }

  public static void write (OutputStream ostream, AdministrationExt value)
  {
      ostream.write_Object ((org.omg.CORBA.Object) value);
  }

  public static AdministrationExt narrow (org.omg.CORBA.Object obj)
  {
    if (obj == null)
      return null;
    else if (obj instanceof AdministrationExt)
      return (AdministrationExt)obj;
    else if (!obj._is_a (id ()))
      throw new BAD_PARAM ("Narrow failed");
    else
    {
      // The new stub shares the original reference's delegate, so calls through it go to the same
      // target.
      org.omg.CORBA.portable.Delegate delegate = ((ObjectImpl) obj)._get_delegate ();
      _AdministrationExtStub stub = new _AdministrationExtStub ();
      stub._set_delegate(delegate);
      return stub;
    }
  }

  /**
   * Unlike narrow, makes no _is_a check, so a reference of another type is not rejected here.
   */
  public static AdministrationExt unchecked_narrow (org.omg.CORBA.Object obj)
  {
    if (obj == null)
      return null;
    else if (obj instanceof AdministrationExt)
      return (AdministrationExt)obj;
    else
    {
      org.omg.CORBA.portable.Delegate delegate = ((ObjectImpl) obj)._get_delegate ();
      _AdministrationExtStub stub = new _AdministrationExtStub ();
      stub._set_delegate(delegate);
      return stub;
    }
  }

}
