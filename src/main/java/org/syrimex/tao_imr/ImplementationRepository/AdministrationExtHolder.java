/*
 * Carries an AdministrationExt reference as an out or inout parameter, reading and writing it
 * through AdministrationExtHelper, whose read narrows the reference to the typed interface.
 */
package org.syrimex.tao_imr.ImplementationRepository;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class AdministrationExtHolder implements Streamable
{
  /**
   * Null until set by the constructor or by _read; _write passes whatever is held to the helper.
   */
  public AdministrationExt value = null;

  public AdministrationExtHolder ()
  {
  }

  public AdministrationExtHolder (AdministrationExt initialValue)
  {
    value = initialValue;
  }

  public void _read (InputStream i)
  {
    value = AdministrationExtHelper.read (i);
  }

  public void _write (OutputStream o)
  {
    AdministrationExtHelper.write (o, value);
  }

  public TypeCode _type ()
  {
    return AdministrationExtHelper.type ();
  }

}
