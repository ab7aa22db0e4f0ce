/*
 * Wraps an ActivationMode value so it can be passed as an out or inout CORBA parameter, with
 * _read, _write and _type all handing off to ActivationModeHelper.
 */
package org.syrimex.tao_imr.ImplementationRepository;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class ActivationModeHolder implements Streamable
{
  /**
   * Null until set by the constructor or by _read, which replaces it.
   */
  public ActivationMode value = null;

  public ActivationModeHolder ()
  {
  }

  public ActivationModeHolder (ActivationMode initialValue)
  {
    value = initialValue;
  }

  public void _read (InputStream i)
  {
    value = ActivationModeHelper.read (i);
  }

  public void _write (OutputStream o)
  {
    ActivationModeHelper.write (o, value);
  }

  public TypeCode _type ()
  {
    return ActivationModeHelper.type ();
  }

}
