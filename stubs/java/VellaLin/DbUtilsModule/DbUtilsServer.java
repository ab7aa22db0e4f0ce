package VellaLin.DbUtilsModule;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.CORBA.Any;
import org.omg.CORBA.AnySeqHolder;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.ORB;
import org.omg.CORBA.OctetSeqHolder;
import org.omg.CORBA.TCKind;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

/**
 * Stands in for the DbUtils data server (a CORBA server outside this project, in front of a
 * PostgreSQL database, driver QPSQL). It runs on its own ORB on loopback and keeps one in-memory
 * table for each provider. Execute packs the rows in the flags-and-values format of
 * BinaryDataReader (little-endian, UTF-16 strings), at most packetRows rows a packet, the next
 * packets through a GetFieldsValuesCallback. ApplyUpdates changes the table (refusing a duplicate
 * key, a missing row and a null in a not-null field) and pushes the applied records to the
 * callbacks of the table's other providers. Supported field types: Int32, Int64, Double, Boolean,
 * String.
 */
public class DbUtilsServer extends DbUtilsPOA {
	public static class Table {
		final FieldInfo_t[] _fields;
		final List<String> _notNull;
		public final List<Object[]> _rows = new ArrayList<>();
		final List<Provider> _providers = new ArrayList<>();

		public Table(FieldInfo_t[] fields, String... notNull) {
			_fields = fields;
			_notNull = Arrays.asList(notNull);
		}

		int indexOf(String fieldName) {
			for (int i = 0; i < _fields.length; i++)
				if (_fields[i].FieldName.equalsIgnoreCase(fieldName))
					return i;
			return -1;
		}

		Object[] find(Object[] row) {
			for (Object[] item : _rows) {
				boolean same = true;
				for (int i = 0; i < _fields.length; i++)
					same &= !_fields[i].bInKey || Objects.equals(item[i], row[i]);
				if (same)
					return item;
			}
			return null;
		}
	}

	/** Provider "Drivers": id (key), name (not null), balance. */
	public static Table drivers() {
		Table result = new Table(new FieldInfo_t[] {
				new FieldInfo_t("id", FieldType_t.ftInt32, 23, true),
				new FieldInfo_t("name", FieldType_t.ftString, 1043, false),
				new FieldInfo_t("balance", FieldType_t.ftDouble, 701, false) }, "name");
		result._rows.add(new Object[] { 1, "Иванов", 10.5 });
		result._rows.add(new Object[] { 2, "Петров", null });
		result._rows.add(new Object[] { 3, "Сидоров", -2.25 });
		return result;
	}

	private final ORB _orb;
	private final POA _poa;
	private final int _packetRows;
	private final ConcurrentHashMap<String, Table> _tables = new ConcurrentHashMap<>();
	private int _providersCount;
	private long _nextId = 1;

	public DbUtilsServer(int packetRows) throws Exception {
		Properties props = new Properties();
		props.setProperty("com.sun.corba.ee.ORBServerHost", "localhost");
		_orb = ORB.init(new String[0], props);
		_poa = POAHelper.narrow(_orb.resolve_initial_references("RootPOA"));
		_poa.the_POAManager().activate();
		_packetRows = packetRows;
	}

	public void addTable(String providerName, Table table) {
		_tables.put(providerName, table);
	}

	public String getReference() throws Exception {
		return _orb.object_to_string(_poa.servant_to_reference(this));
	}

	public void stop() {
		_orb.destroy();
	}

	private void deactivate(Servant servant) {
		try {
			_poa.deactivate_object(_poa.servant_to_id(servant));
		}
		catch (Exception e) {
			// not active any more
		}
	}

	@Override
	public int GetDbProvider(Any providerProps, org.omg.CORBA.AnyHolder dbProviderObj) throws CxServerException {
		Table table = _tables.get(providerProps.extract_wstring());
		if (table == null)
			throw new CxServerException("No provider " + providerProps.extract_wstring());
		try {
			dbProviderObj.value = _orb.create_any();
			DbProviderHelper.insert(dbProviderObj.value, DbProviderHelper.narrow(_poa.servant_to_reference(new Provider(table))));
		}
		catch (Exception e) {
			throw new CxServerException(e.toString());
		}
		synchronized (this) {
			return ++_providersCount;
		}
	}

	@Override
	public synchronized long GenID(int vFactor) {
		long result = _nextId;
		_nextId += Math.max(1, vFactor & 0xFFFFFFFFL);
		return result;
	}

	@Override
	public boolean GetDbProviderDescription(String providerName, org.omg.CORBA.AnyHolder description) {
		Table table = _tables.get(providerName);
		description.value = _orb.create_any();
		if (table == null)
			return false;
		DbProviderDescription_tHelper.insert(description.value, new DbProviderDescription_t("QPSQL", new ParamInfo_t[0], table._fields));
		return true;
	}

	@Override
	public void Deactivate() {
		deactivate(this);
	}

	/** Values of the Any as the field's Java type; null for an Any without value. */
	static Object fromAny(Any value, FieldType_t type) {
		if (value.type().kind() == TCKind.tk_null)
			return null;
		switch (type.value()) {
			case FieldType_t._ftInt32:
				return value.extract_long();
			case FieldType_t._ftInt64:
				return value.extract_longlong();
			case FieldType_t._ftDouble:
				return value.extract_double();
			case FieldType_t._ftBoolean:
				return value.extract_boolean();
			default:
				return value.type().kind() == TCKind.tk_wstring ? value.extract_wstring() : value.extract_string();
		}
	}

	/**
	 * rows from..to as one packet: two flag bits a value (0 data, 1 null), lowest bits first. The
	 * flags of all the rows are one stream, as the reader takes them: a flag byte goes with the
	 * packet of its first flag.
	 */
	FieldsValues_t pack(Table table, List<Object[]> rows, int from, int to) {
		int fields = table._fields.length;
		byte[] flags = new byte[(rows.size() * fields + 3) / 4];
		ByteArrayOutputStream values = new ByteArrayOutputStream();
		for (int r = 0; r < rows.size(); r++)
			for (int i = 0; i < fields; i++) {
				Object value = rows.get(r)[i];
				if (value == null)
					flags[(r * fields + i) / 4] |= 1 << (2 * ((r * fields + i) % 4));
				else if (r >= from && r < to)
					writeValue(values, value, table._fields[i].FieldType);
			}
		return new FieldsValues_t(0, Arrays.copyOfRange(flags, (from * fields + 3) / 4, (to * fields + 3) / 4), values.toByteArray());
	}

	private static void writeValue(ByteArrayOutputStream out, Object value, FieldType_t type) {
		switch (type.value()) {
			case FieldType_t._ftInt32:
				writeInteger(out, (Integer)value, 4);
				break;
			case FieldType_t._ftInt64:
				writeInteger(out, (Long)value, 8);
				break;
			case FieldType_t._ftDouble:
				writeInteger(out, Double.doubleToLongBits((Double)value), 8);
				break;
			case FieldType_t._ftBoolean:
				out.write((Boolean)value ? 1 : 0);
				break;
			default:
				String text = (String)value;
				writeInteger(out, text.length(), 4);
				out.writeBytes(text.getBytes(java.nio.charset.StandardCharsets.UTF_16LE));
		}
	}

	private static void writeInteger(ByteArrayOutputStream out, long value, int size) {
		for (int i = 0; i < size; i++)
			out.write((int)(value >> (8 * i)));
	}

	/** The packets after the first of one Execute. */
	class Fetch extends GetFieldsValuesCallbackPOA {
		private final Table _table;
		private final List<Object[]> _rows;
		private int _next;

		Fetch(Table table, List<Object[]> rows, int next) {
			_table = table;
			_rows = rows;
			_next = next;
		}

		@Override
		public synchronized boolean GetBinaryData(OctetSeqHolder buffer1, IntHolder blobSize1, OctetSeqHolder buffer2, IntHolder blobSize2, OctetSeqHolder buffer3, IntHolder blobSize3) {
			int to = Math.min(_rows.size(), _next + _packetRows);
			FieldsValues_t packet = pack(_table, _rows, _next, to);
			_next = to;
			buffer1.value = packet.FlagsArr;
			blobSize1.value = packet.FlagsArr.length;
			buffer2.value = new byte[0];
			blobSize2.value = 0;
			buffer3.value = packet.ValuesArr;
			blobSize3.value = packet.ValuesArr.length;
			return _next < _rows.size();
		}

		@Override
		public boolean GetArrayData(AnySeqHolder buffer, ItemState_tHolder bufferStatus) throws CxServerException {
			throw new CxServerException("GetArrayData is not supported");
		}

		@Override
		public void Deactivate() {
			deactivate(this);
		}
	}

	class Provider extends DbProviderPOA {
		private final Table _table;
		private DbProviderCallback _callback;
		private Fetch _fetch;

		Provider(Table table) {
			_table = table;
		}

		@Override
		public void RegisterCallback(DbProviderCallback callback) {
			synchronized (_table) {
				_callback = callback;
				_table._providers.add(this);
			}
		}

		@Override
		public Records_t Execute(int recordsCount, int offset, ParamsValues_t params) throws CxServerException {
			List<Object[]> rows;
			synchronized (_table) {
				rows = new ArrayList<>();
				for (Object[] row : _table._rows.subList(Math.min(offset, _table._rows.size()), _table._rows.size()))
					if (recordsCount <= 0 || rows.size() < recordsCount)
						rows.add(row.clone());
			}
			FetchFinished();
			Any values = _orb.create_any();
			FieldsValues_tHelper.insert(values, pack(_table, rows, 0, Math.min(rows.size(), _packetRows)));
			Any callback = _orb.create_any();
			if (rows.size() > _packetRows)
				try {
					_fetch = new Fetch(_table, rows, _packetRows);
					GetFieldsValuesCallbackHelper.insert(callback, GetFieldsValuesCallbackHelper.narrow(_poa.servant_to_reference(_fetch)));
				}
				catch (Exception e) {
					throw new CxServerException(e.toString());
				}
			return new Records_t(_table._fields, rows.size(), values, callback);
		}

		@Override
		public synchronized void FetchFinished() {
			if (_fetch != null)
				deactivate(_fetch);
			_fetch = null;
		}

		@Override
		public boolean ApplyUpdates(DeltaInfo_t delta, ApplyUpdateResults_tHolder results) {
			ApplyUpdateResult_t[] values = new ApplyUpdateResult_t[delta.Records.length];
			ArrayList<DeltaRecInfo_t> applied = new ArrayList<>();
			List<Provider> others;
			synchronized (_table) {
				for (int i = 0; i < values.length; i++) {
					String error = apply(delta.Records[i]);
					values[i] = new ApplyUpdateResult_t(error == null, error == null ? "" : error);
					if (error == null && delta.Records[i].UpdateKind != UpdateKind_t.ukUnknown) {
						// an insert is pushed without key values: its keys are in its values
						if (delta.Records[i].UpdateKind == UpdateKind_t.ukInsert)
							delta.Records[i].KeyValues = new FieldValueInfo_t[0];
						applied.add(delta.Records[i]);
					}
				}
				others = new ArrayList<>(_table._providers);
			}
			results.value = new ApplyUpdateResults_t(values);
			if (!applied.isEmpty())
				for (Provider other : others)
					if (other != this && other._callback != null)
						try {
							other._callback.ProcessRelation(new DeltaInfo_t(applied.toArray(new DeltaRecInfo_t[0])));
						}
						catch (Exception e) {
							System.err.println("DbUtilsServer: callback failed: " + e);
						}
			for (ApplyUpdateResult_t value : values)
				if (!value.bResult)
					return false;
			return true;
		}

		/** null, or why the record was refused. */
		private String apply(DeltaRecInfo_t record) {
			if (record.UpdateKind == UpdateKind_t.ukUnknown)
				return null;
			Object[] key = new Object[_table._fields.length];
			Object[] row = new Object[_table._fields.length];
			put(key, record.UpdateKind == UpdateKind_t.ukInsert ? record.Values : record.KeyValues);
			Object[] current = _table.find(key);
			if (record.UpdateKind == UpdateKind_t.ukInsert) {
				if (current != null)
					return "duplicate key value violates unique constraint";
			}
			else if (current == null)
				return "row not found";
			else
				row = current.clone();
			if (record.UpdateKind == UpdateKind_t.ukDelete) {
				_table._rows.remove(current);
				return null;
			}
			put(row, record.Values);
			for (String name : _table._notNull)
				if (row[_table.indexOf(name)] == null)
					return "null value in column \"" + name + "\" violates not-null constraint";
			Object[] other = _table.find(row);
			if (other != null && other != current)
				return "duplicate key value violates unique constraint";
			if (current != null)
				_table._rows.set(_table._rows.indexOf(current), row);
			else
				_table._rows.add(row);
			return null;
		}

		private void put(Object[] row, FieldValueInfo_t[] values) {
			for (FieldValueInfo_t value : values) {
				int index = _table.indexOf(value.FieldName);
				if (index >= 0)
					row[index] = fromAny(value.Value, _table._fields[index].FieldType);
			}
		}

		@Override
		public void Close() {
			synchronized (_table) {
				_table._providers.remove(this);
			}
			FetchFinished();
		}

		@Override
		public void Deactivate() {
			deactivate(this);
		}
	}
}
