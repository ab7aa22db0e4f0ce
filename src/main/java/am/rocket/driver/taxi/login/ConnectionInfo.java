/*
 * Holds one connection profile: ID, credentials, two server addresses, a reactive host and port,
 * per-field edit modes and a settings password. It is stored as bytes with a version number first,
 * and write and read(DataReaderLevel) must keep the same field order. New profiles get a random ID
 * with every mode enabled; stored ones come from create(byte[]) or read(byte[]). getName and
 * toString build the display label.
 */
package am.rocket.driver.taxi.login;

import am.rocket.driver.common.data.BinaryRWHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReader;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedObject;
import ru.cylevel.cx.crossplatform.exception.CxException;
import ru.cylevel.cx.exception.CxInvalidOperationException;

public class ConnectionInfo implements BinarySerializable, NamedObject
{
	/**
	 * Written first by write; read rejects any other value.
	 */
	public static final int CURRENT_VERSION = 1;
	/**
	 * Random in the no-argument constructor, but read can leave it null when null was stored.
	 */
	public UUID ID;
	public String Name;
	public String Login;
	public String Password;
	public String Server1;
	public String Server2;
	public String ReactiveHost1;
	public int ReactivePort1;
	public boolean UseAllServersForReconnect;
	
	public String SettingsPassword;
	
	/**
	 * Codes for LoginMode, PasswordMode and AddressMode. isEditable accepts only EDIT_MODE_ENABLE,
	 * and toString leaves out login and server values whose mode is EDIT_MODE_HIDDEN.
	 */
	public static final int EDIT_MODE_ENABLE = 0;
	public static final int EDIT_MODE_DISABLE = 1;
	public static final int EDIT_MODE_HIDDEN = 2;
	public static final int EDIT_MODE_SHADOW = 3;
	
	public int LoginMode;
	public int PasswordMode;
	public int AddressMode;

	
	/**
	 * Fills every field from the stream and throws on an unsupported version.
	 */
	public ConnectionInfo(DataReaderLevel level) throws IOException
	{
		read(level);
	}
	
	public ConnectionInfo()
	{
		
		ID = UUID.randomUUID();
		
		LoginMode = EDIT_MODE_ENABLE;
		PasswordMode = EDIT_MODE_ENABLE;
		AddressMode = EDIT_MODE_ENABLE;
	}
	
	public String getName()
	{
		return toString();	
	}

	/**
	 * Uses Name if it is not blank. Otherwise it uses a shown server (Server1 before Server2),
	 * then a shown login, each with a trailing space, and else a fixed fallback label. For
	 * example, Login "bob" with Server2 "s2" gives "s2 ", while "bob" with hidden addresses gives
	 * "bob ".
	 */
	public String toString()
	{
		if(isNotEmpty(Name))
			return Name;
		
		String name = null;
		if(isNotEmpty(Login) && LoginMode != EDIT_MODE_HIDDEN)
			name =  Login + " ";
		
		if(isNotEmpty(Server1) && AddressMode != EDIT_MODE_HIDDEN)
			name = Server1 + " ";
		else if(isNotEmpty(Server2) && AddressMode != EDIT_MODE_HIDDEN)
			name = Server2 + " ";
				
		return (name != null ? name : "Подключение");
	}
	
	private boolean isNotEmpty(String value)
	{
		// Whitespace-only strings count as empty.
		return value != null && value.trim().length() > 0;
	}
	
	public void read(DataReaderLevel level) throws IOException
	{
		int version = level.readInt();
		
		// Only the layout version CURRENT_VERSION is accepted. Changing the field order or adding a
		// field needs a new CURRENT_VERSION.
		if(version != CURRENT_VERSION)
			throw new CxInvalidOperationException("ConnectionInfo version {0} is not supported", version);
		
		{
			// The ID is stored as text, and a null string reads back as a null ID.
			String id = level.readString();
			ID = (id == null ? null : UUID.fromString(id));
		}
		Name = level.readString();
		Login = level.readString();
		Password = level.readString();
		Server1 = level.readString();
		Server2 = level.readString();
		ReactiveHost1 = level.readString();
		ReactivePort1 = level.readInt();
		LoginMode = level.readInt();
		PasswordMode = level.readInt();
		AddressMode = level.readInt();
		UseAllServersForReconnect = level.readBool();
		SettingsPassword = level.readString();
	}
	
	/**
	 * Overwrites this instance from a byte buffer; the reader is reset and the stream closed even
	 * when reading throws.
	 */
	public void read(byte[] data) throws IOException
	{	
		ByteArrayInputStream stream = null;
		DataReader reader = null;
		try
		{
			stream = new ByteArrayInputStream(data);
			reader = new DataReader();
			reader.setStream(stream);
			read(reader.get());
		}
		finally
		{
			if(reader != null)
			{
				reader.reset();
			}
			if(stream != null)
			{
				stream.close();
			}
		}
	}
	
	public byte[] toByteArray()
	{
		try
		{
			// An IOException is wrapped in the unchecked CxException, so callers need no
			// checked-exception handling.
			return BinaryRWHelper.write(this);
		}
		catch(IOException e)
		{
			throw new CxException(e, "Error while writing ConnectionInfo data");
		}
	}

	@Override
	public boolean write(DataWriterLevel level) throws IOException
	{
		// Each field is written in exactly the order read expects.
		level.putInt(CURRENT_VERSION);
		level.putString(ID == null ? null : ID.toString());
		level.putString(Name);
		level.putString(Login);
		level.putString(Password);
		level.putString(Server1);
		level.putString(Server2);
		level.putString(ReactiveHost1);
		level.putInt(ReactivePort1);
		level.putInt(LoginMode);
		level.putInt(PasswordMode);
		level.putInt(AddressMode);
		level.putBool(UseAllServersForReconnect);
		level.putString(SettingsPassword);
		return true;
	}

	/**
	 * Factory that create hands to BinaryRWHelper to build an instance from the reader level.
	 */
	private static BinaryRWHelper.ReadAction<ConnectionInfo> _readerCreate = new BinaryRWHelper.ReadAction<ConnectionInfo>() { 
		@Override
		public ConnectionInfo read(DataReaderLevel level) throws IOException
		{
			return new ConnectionInfo(level);
		}
	};
	
	public static ConnectionInfo create(byte[] data)
	{
		try
		{
			return BinaryRWHelper.read(data, _readerCreate);
		}
		catch(IOException e)
		{
			throw new CxException(e, "Error while creating ConnectionInfo from buffer");
		}
	}

	/**
	 * copyTo overwrites the random ID made by the constructor, so the copy keeps the same ID as
	 * the source.
	 */
	public ConnectionInfo copy()
	{
		ConnectionInfo value = new ConnectionInfo();
		copyTo(value);
		return value;
	}
	
	public void copyTo(ConnectionInfo value)
	{
		// Strings and the UUID are assigned by reference.
		value.ID = ID;
		value.Name = Name;
		value.Login = Login;
		value.Password = Password;
		value.Server1 = Server1;
		value.Server2 = Server2;
		value.ReactiveHost1 = ReactiveHost1;
		value.ReactivePort1 = ReactivePort1;
		value.LoginMode = LoginMode;
		value.PasswordMode = PasswordMode;
		value.AddressMode = AddressMode;
		value.SettingsPassword = SettingsPassword;
		value.UseAllServersForReconnect = UseAllServersForReconnect;
	}
	
	/**
	 * Checks the mode passed in rather than any field, and is true only for EDIT_MODE_ENABLE.
	 */
	public boolean isEditable(int mode)
	{
		return mode == ConnectionInfo.EDIT_MODE_ENABLE;
	}

}
