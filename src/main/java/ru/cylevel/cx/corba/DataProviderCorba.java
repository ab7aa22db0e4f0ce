/*
 * Adapts a remote CORBA DbProvider to the DataProvider and DBDeltaReader contracts. The
 * constructor activates a DbProviderCallbackImpl servant in the POA and registers its reference
 * with the remote provider, and close undoes this. getRecords runs the query with the parameters
 * converted to Anys, then refreshes the field list, the name-to-index map and the primary key. It
 * then feeds the binary flags and values to a BinaryDataReaderCorba, which can pull further
 * packets through readNextData. applyUpdates builds a DeltaInfo_t while the DBDeltaSource calls
 * back putChangedValue and putOriginalValue. Deltas coming from the server are queued by
 * appendDeltaQueue and drained one at a time by a ProcessDeltaTask.
 */
package ru.cylevel.cx.corba;

import CxServerDT.DateTime_t;
import CxServerDT.DateTime_tHelper;

import VellaLin.DbUtilsModule.ApplyUpdateResult_t;
import VellaLin.DbUtilsModule.ApplyUpdateResults_t;
import VellaLin.DbUtilsModule.ApplyUpdateResults_tHolder;
import VellaLin.DbUtilsModule.CxServerException;
import VellaLin.DbUtilsModule.DbProvider;
import VellaLin.DbUtilsModule.DbProviderCallback;
import VellaLin.DbUtilsModule.DbProviderCallbackHelper;
import VellaLin.DbUtilsModule.DeltaInfo_t;
import VellaLin.DbUtilsModule.DeltaRecInfo_t;
import VellaLin.DbUtilsModule.FieldInfo_t;
import VellaLin.DbUtilsModule.FieldValueInfo_t;
import VellaLin.DbUtilsModule.FieldsValues_t;
import VellaLin.DbUtilsModule.FieldsValues_tHelper;
import VellaLin.DbUtilsModule.GetFieldsValuesCallback;
import VellaLin.DbUtilsModule.GetFieldsValuesCallbackHelper;
import VellaLin.DbUtilsModule.ParamInfo_t;
import VellaLin.DbUtilsModule.ParamValueInfo_t;
import VellaLin.DbUtilsModule.ParamsValues_t;
import VellaLin.DbUtilsModule.Records_t;
import VellaLin.DbUtilsModule.UpdateKind_t;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Queue;

import org.omg.CORBA.Any;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.ORB;
import org.omg.CORBA.OctetSeqHelper;
import org.omg.CORBA.OctetSeqHolder;
import org.omg.CORBA.TCKind;
import org.omg.PortableServer.POA;

import ru.cylevel.cx.crossplatform.utils.DataUtils;
import ru.cylevel.cx.data.DataChangeType;
import ru.cylevel.cx.data.DataParameter;
import ru.cylevel.cx.data.DataStorage;
import ru.cylevel.cx.data.FieldType;
import ru.cylevel.cx.data.RWLock;
import ru.cylevel.cx.data.provider.DBDeltaReader;
import ru.cylevel.cx.data.provider.DBDeltaSource;
import ru.cylevel.cx.data.provider.DataProvider;
import ru.cylevel.cx.exception.CxException;
import ru.cylevel.cx.exception.CxInvalidArgumentException;
import ru.cylevel.cx.exception.CxInvalidOperationException;
import ru.cylevel.cx.exception.CxNullArgumentException;
import ru.cylevel.cx.utils.CxArrays;
import ru.cylevel.cx.utils.CxCollections;
import ru.cylevel.cx.utils.CxComparer;
import ru.cylevel.cx.utils.CxConvert;
import ru.cylevel.cx.utils.CxLog;
import ru.cylevel.cx.utils.ItemSelector;

public class DataProviderCorba extends DataProvider implements DBDeltaReader {
	private final DBUtilsControllerCorba _owner;
	private String _providerName;
	private final ORB _orb;
	private final POA _poa;
	private HashMap<String, DataParameter> _params;
	private DbProvider _dbProvider;
	private GetFieldsValuesCallback _getDataCB;
	private BinaryDataReaderCorba _reader;
	/**
	 * Declared parameter order; initParameters builds the parameter map from it and
	 * getParamsAsCorbaTypes sends values in this order.
	 */
	private ParamInfo_t[] _paramsInfo;
	/**
	 * Column list whose positions are the field indexes used by the index map, the delta source
	 * callbacks and the receiver; getRecords replaces it with the server's list.
	 */
	private FieldInfo_t[] _fieldsInfo;
	/**
	 * Maps a column name to its position in _fieldsInfo; it must be rebuilt whenever _fieldsInfo
	 * changes.
	 */
	private HashMap<String, Integer> _fieldsIndexMap;
	private boolean _canChangeParams;
	private final DbProviderCallbackImpl _dbProviderCallbackImpl;
	/**
	 * Non-null only while the callback servant is active; close clears it after deactivating.
	 */
	private byte[] _dbProviderCallbackImplOID;
	private RWLock _lock;
	/**
	 * True from the moment a ProcessDeltaTask is handed over until that task finds the queue
	 * empty; it is changed only while holding the _deltaQueue monitor.
	 */
	private volatile boolean _hasDeltaProcessingThread = false;
	private final Queue<DeltaInfo_t> _deltaQueue = new ArrayDeque<>();
	/**
	 * Key columns in _fieldsInfo order; it stays null until getRecords has run, so applyUpdates
	 * and delta processing need a completed fetch first.
	 */
	private FieldInfo_t[] _primaryKey;
	/**
	 * Scratch state for the single item that createDeltaItem is building; putChangedValue and
	 * putOriginalValue write into it during the source callbacks.
	 */
	private DataChangeType _itemChangeType;
	private ArrayList<FieldValueInfo_t> _itemChangedValues;
	private FieldValueInfo_t[] _itemOriginalValues;
	private FieldValueInfo_t[] _itemKeyValues;
	private DeltaRecInfo_t _currentDeltaRecord;
	
	private static final String EXCEPTION_MESSAGE_NO_VALUES_SPECIFIED = "Update kind equal DataChangeType.Insert, but no values specified";
	
	/**
	 * Order matters: the field map and parameters are built first, then the servant is activated,
	 * turned into a reference and registered. A failure at any of these steps throws CxException
	 * and ends construction.
	 */
	public DataProviderCorba(DBUtilsControllerCorba owner, String providerName, ORB orb, POA poa, DbProvider dbProvider, ParamInfo_t[] paramsInfo, FieldInfo_t[] fieldsInfo) {
		_owner = owner;
		_providerName = providerName;
		_orb = orb;
		_poa = poa;
		_dbProvider = dbProvider;
		_paramsInfo = paramsInfo;
		_fieldsInfo = fieldsInfo;
		_fieldsIndexMap = new HashMap<>();
		updateFieldsIndexMap();
		initParameters();
		_canChangeParams = true;
		
		_dbProviderCallbackImpl = new DbProviderCallbackImpl(owner, this);
		try {
			_dbProviderCallbackImplOID = poa.activate_object(_dbProviderCallbackImpl);
		}
		catch (Exception e) {
			throw new CxException(e, "Unable to activate DbProviderCallbackImpl");
		}
		
		DbProviderCallback dbProviderCallback;
		try {
			dbProviderCallback = DbProviderCallbackHelper.narrow(poa.servant_to_reference(_dbProviderCallbackImpl));
		}
		catch (Exception e) {
			throw new CxException(e, "Unable to create DbProviderCallback");
		}
		
		try {
			_dbProvider.RegisterCallback(dbProviderCallback);
		}
		catch (CxServerException e) {
			throw new CxException(e, "Unable to register DbProviderCallback");
		}
	}
	
	@Override
	public void close() {
		try {
			super.close();
		}
		finally {
			setCanChangeParams(false);
			try {
				_dbProvider.Close();
			}
			catch (CxServerException e) {
				CxLog.log(e, "Error while closing provider");
			}
			try {
				_dbProvider.Deactivate();
			}
			catch (Exception e) {
				CxLog.log(e, "Error while deactivating provider");
			}
			
			if (_dbProviderCallbackImplOID != null) {
				try {
					_poa.deactivate_object(_dbProviderCallbackImplOID);
				}
				catch (Exception e) {
					throw new CxException(e, "Unable to deactivate DbProviderCallbackImpl");
				}
				
				_dbProviderCallbackImplOID = null;
			}
			_owner.providerClosed(this);
		}
	}
	
	@Override
	public int getParamsCount() { return _params.size(); }
	
	@Override
	public Iterable<DataParameter> getParams() {
		return _params.values();
	}
	
	@Override
	public DataParameter getParam(String name) {
		return _params.get(name);
	}
	
	@Override
	public Object getParamValue(String paramName) throws CxInvalidArgumentException {
		DataParameter param = _params.get(paramName);
		if (param == null)
			throw newParamNotFound(paramName);
		return param.getValue();
	}
	
	@Override
	public DataParameter setParamValue(String paramName, Object value) throws CxInvalidArgumentException {
		DataParameter result = _params.get(paramName);
		if (result == null)
			throw newParamNotFound(paramName);
		result.setValue(value);
		return result;
	}
	
	@Override
	public boolean canChangeParams() {
		return _canChangeParams;
	}
	
	@Override
	public void setCanChangeParams(boolean value) {
		_canChangeParams = value;
	}
	
	private CxInvalidArgumentException newParamNotFound(String paramName) {
		return new CxInvalidArgumentException("paramName_", "Parameter {0} not found", paramName);
	}
	
	/**
	 * Every declared parameter gets a DataParameter keyed by its name, so getParam and
	 * setParamValue accept only those names.
	 */
	private void initParameters() {
		_params = new HashMap<>();
		for (ParamInfo_t pi : _paramsInfo)
			_params.put(pi.Name, new DataParameter(this, pi.Name));
	}
	
	public String getProviderName() { return _providerName; }
	
	DBUtilsControllerCorba getOwner() { return _owner; }
	
	@Override
	public void setInitStructure(final DataStorage destination) {
		initReader(destination);
		destination.beginLoading();
		try {
			_reader.setColumns();
		}
		finally {
			destination.endLoading();
		}
	}
	
	@Override
	public void getRecords(final DataStorage destination, final int recordsCount) {
		initReader(destination);
		destination.beginLoading();
		try {
			Records_t records = _dbProvider.Execute(recordsCount, 0, new ParamsValues_t(getParamsAsCorbaTypes()));
			FieldsValues_t values = FieldsValues_tHelper.extract(records.ValuesArr);
			// The server's column list can differ from the one given at construction, so the map
			// is cleared and rebuilt; otherwise name lookups in delta processing would return
			// stale indexes.
			_fieldsInfo = records.FieldsInfo;
			_fieldsIndexMap.clear();
			updateFieldsIndexMap();
			
			// Collects the columns flagged bInKey, keeping their column order, for use by
			// createDeltaItem and processQueue.
			ArrayList<FieldInfo_t> primaryKey = new ArrayList<>();
			CxCollections.copy(_fieldsInfo, primaryKey, new ItemSelector<FieldInfo_t>() {
				@Override
				public boolean allow(FieldInfo_t item) { return item.bInKey; }
			});
			
			_primaryKey = primaryKey.toArray(new FieldInfo_t[primaryKey.size()]);
			
			// Cleared first so that a callback from an earlier fetch is never reused. An Any of
			// kind void or null means there is no callback, and readNextData then returns false.
			_getDataCB = null;
			if (records.GetFieldsValuesCB != null && records.GetFieldsValuesCB.type().kind() != TCKind.tk_void && records.GetFieldsValuesCB.type().kind() != TCKind.tk_null) {
				try {
					_getDataCB = GetFieldsValuesCallbackHelper.extract(records.GetFieldsValuesCB);
				}
				catch (Exception e) {
					throw new CxException(e, "Unable to get GetFieldsValuesCallback object");
				}
			}
			
			byte[] values_arr, flags_arr;
			try {
				// Empty arrays are passed to the reader as null.
				values_arr = values.ValuesArr == null || values.ValuesArr.length <= 0 ? null : values.ValuesArr;
				flags_arr = values.FlagsArr == null || values.FlagsArr.length <= 0 ? null : values.FlagsArr;
			}
			catch (CxException e) {
				throw new CxException(e, "Unable to create BinaryDataReader");
			}
			
			try {
				_reader.setColumns();
				// A non-positive recordsCount reads every record the server returned; otherwise
				// the smaller count is used. For example, asking for 50 when RecordCount is 20
				// reads 20.
				_reader.read(values.Flags, flags_arr, values_arr, recordsCount <= 0 ? records.RecordCount : Math.min(recordsCount, records.RecordCount));
			}
			catch (CxException e) {
				throw new CxException(e, "Error while reading data");
			}
		}
		catch (Exception e) {
			try {
				_dbProvider.FetchFinished();
			}
			catch (Throwable ce) {
				CxLog.log(ce, "Error while closing provider read session");
			}
			CxLog.log(e, "Unable to read data");
			throw new CxException(e, "Unable to read data");
		}
		finally {
			destination.endLoading();
		}
	}
	
	
	/**
	 * Fetches the next binary packet from the GetFieldsValuesCallback and hands it to destReader.
	 * The callback's boolean result goes to setHasNextData, and null or empty arrays are not
	 * forwarded. It returns true whenever a callback exists, even if the server reports no more
	 * data, and false only when there is no callback.
	 */
	protected boolean readNextData(BinaryDataReaderCorba destReader) {
		CxLog.trace(CxLog.TraceLevel.Full, "DataProviderCorba.readNextData BEGIN");
		if (_getDataCB != null) {
			OctetSeqHolder Flags_arr = new OctetSeqHolder();
			OctetSeqHolder Values_arr = new OctetSeqHolder();
			OctetSeqHolder FieldsKeys_arr = new OctetSeqHolder();
			IntHolder FlagCount = new IntHolder();
			IntHolder KeysCount = new IntHolder();
			IntHolder ValuesCount = new IntHolder();
			boolean Result;
			try {
				Result = _getDataCB.GetBinaryData(Flags_arr, FlagCount, FieldsKeys_arr, KeysCount, Values_arr, ValuesCount);
				destReader.setHasNextData(Result);
				if (Flags_arr.value != null && Flags_arr.value.length > 0)
					destReader.setNextFlagsArr(Flags_arr.value);
				if (Values_arr.value != null && Values_arr.value.length > 0)
					destReader.setNextValuesArr(Values_arr.value);
				CxLog.trace(CxLog.TraceLevel.Full, "DataProviderCorba.readNextData END, Flags count:{0} Values count:{1}", Flags_arr.value != null ? Flags_arr.value.length : "null", Values_arr.value != null ? Values_arr.value.length : "null");
				return true;
			}
			catch (Exception e) {
				throw new CxException(e, "Error while getting fields data packet");
			}
		}
		return false;
	}
	
	/**
	 * Builds one ParamValueInfo_t per declared parameter in _paramsInfo order. A parameter missing
	 * from the map is sent with the Any made from a null value.
	 */
	private ParamValueInfo_t[] getParamsAsCorbaTypes() {
		ParamValueInfo_t[] result = new ParamValueInfo_t[_params.size()];
		int idx = 0;
		for (ParamInfo_t pi : _paramsInfo) {
			ParamValueInfo_t pvi = new ParamValueInfo_t();
			pvi.ParamName = pi.Name;
			pvi.Type = pi.ParamType;
			DataParameter dataParam = _params.get(pi.Name);
			pvi.Value = ServerControllerCorba.createAnyFromValue(_orb, dataParam != null ? dataParam.getValue() : null);
			result[idx] = pvi;
			++idx;
		}
		return result;
	}
	
	/**
	 * The reader is created once, with the column list current at that moment. It stays tied to
	 * the first destination, so a call with another storage object throws.
	 */
	private void initReader(DataStorage destination) {
		if (_reader == null)
			_reader = new BinaryDataReaderCorba(this, destination, _fieldsInfo);
		else if (_reader.getDestination() != destination)
			throw new CxInvalidOperationException("The BinaryDataReaderCorba was already initialized for another destination object");
	}
	
	@Override
	public int applyUpdates(DBDeltaSource source) {
		if (source == null)
			throw new CxNullArgumentException("source_");
		
		int result;
		final int itemCount = source.startReading();
		if (itemCount <= 0) {
			source.endReading();
			return 0;
		}
		
		try {
			result = itemCount;
			DeltaInfo_t delta = new DeltaInfo_t();
			delta.Records = new DeltaRecInfo_t[itemCount];
			for (int idx = 0; idx < itemCount; ++idx)
				try {
					if (!createDeltaItem(source, delta, idx))
						--result;
				}
				catch (Throwable e) {
					throw new CxException(e, "Failed to build packet of changes");
				}
			
			// Result i in results.value.Values is assumed to belong to delta.Records[i], and is
			// matched by index both when reverting and when applying.
			ApplyUpdateResults_tHolder results = new ApplyUpdateResults_tHolder();
			boolean bResult;
			try {
				// A false result with no per-item results is treated as a total failure.
				bResult = _dbProvider.ApplyUpdates(delta, results);
				if (!bResult && results.value == null)
					throw new CxException("Apply updates result is null");
			}
			catch (CxServerException e) {
				throw new CxException(e, "Unable to apply updates, server message:\n{0}", e.Message);
			}
			
			ApplyUpdateResult_t[] vals = results.value.Values;
			// On partial failure the failed items are cancelled in the source, grouped by kind.
			// The items that succeeded are still applied, and only then is the exception with the
			// failure count thrown.
			if (!bResult) {
				StringBuilder sb = new StringBuilder();
				int fails = 0;
				
				//1.Откатываем все неудачные вставки
				fails += revertByUpdateKind(results.value, delta, UpdateKind_t.ukInsert, source, sb);
				//2.Откатываем все неудачные обновления
				fails += revertByUpdateKind(results.value, delta, UpdateKind_t.ukUpdate, source, sb);
				//3.Откатываем все неудачные удаления
				fails += revertByUpdateKind(results.value, delta, UpdateKind_t.ukDelete, source, sb);
				
				for (int idx = 0; idx < vals.length; ++idx)
					if (vals[idx].bResult)
						source.applyChanges(idx);
				
				throw new CxException("Failed to apply {0} changes of items:{1}", fails, sb.toString());
			}
			else {
				// Full success applies every index, including items sent as ukUnknown.
				for (int idx = 0; idx < delta.Records.length; ++idx)
					source.applyChanges(idx);
			}
		}
		finally {
			source.endReading();
		}
		
		return result;
	}
	
	/**
	 * Counts and cancels the failed results whose record has the given kind, matching result i to
	 * delta.Records[i]. For each one it appends the index, the numeric kind and the server's
	 * message to sbMessages.
	 */
	private int revertByUpdateKind(ApplyUpdateResults_t results, DeltaInfo_t delta, UpdateKind_t uk, DBDeltaSource source, StringBuilder sbMessages) {
		int result = 0;
		for (int idx = 0; idx < results.Values.length; ++idx) {
			ApplyUpdateResult_t r = results.Values[idx];
			if (r.bResult)
				continue;
			if (delta.Records[idx].UpdateKind != uk)
				continue;
			++result;
			source.cancelChanges(idx);
			sbMessages.append("\n\u0432\u201e\u2013");
			sbMessages.append(idx);
			sbMessages.append(' ');
			sbMessages.append(delta.Records[idx].UpdateKind.value());
			sbMessages.append(" ErrorMessage: ");
			sbMessages.append(r.ErrorMessage == null ? "<No message>" : r.ErrorMessage);
		}
		return result;
	}
	
	/**
	 * Focuses the source on item idx and allocates key slots for every key column and original
	 * slots for every column, except that inserts get none. For non-deletes, getChanges calls back
	 * putChangedValue. For non-inserts, every column still unfilled then has its original value
	 * requested, so MiscValues ends up covering all columns. Returns false only for an Update with
	 * no changed values.
	 */
	private boolean createDeltaItem(DBDeltaSource source, DeltaInfo_t delta, int idx) throws CxInvalidOperationException {
		boolean result = true;
		_itemChangeType = source.focus(idx);
		final boolean isInsert = _itemChangeType == DataChangeType.Insert;
		final boolean isDelete = _itemChangeType == DataChangeType.Delete;
		_itemChangedValues = new ArrayList<>();
		_itemKeyValues = new FieldValueInfo_t[_primaryKey.length];
		_itemOriginalValues = new FieldValueInfo_t[isInsert ? 0 : _fieldsInfo.length];
		if (!isDelete)
			source.getChanges(this);
		if (!isInsert) {
			for (int idxField = 0; idxField < _fieldsInfo.length; ++idxField)
				if (_itemOriginalValues[idxField] == null)
					source.getOriginalValue(this, idxField);
		}
		
		_currentDeltaRecord = new DeltaRecInfo_t();
		// The callback members get empty Anys so that no struct member is null when the record is
		// marshalled.
		_currentDeltaRecord.GetKeyValuesCB = createNullAny();
		_currentDeltaRecord.GetMiscValuesCB = createNullAny();
		_currentDeltaRecord.GetValuesCB = createNullAny();
		switch (_itemChangeType)
		{
			case Insert:
				if (_itemChangedValues.isEmpty())
					throw new CxInvalidOperationException(EXCEPTION_MESSAGE_NO_VALUES_SPECIFIED);
				_currentDeltaRecord.UpdateKind = UpdateKind_t.ukInsert;
				break;
			case Update:
				if (_itemChangedValues.isEmpty())
					_currentDeltaRecord.UpdateKind = UpdateKind_t.ukUnknown;
				else
					_currentDeltaRecord.UpdateKind = UpdateKind_t.ukUpdate;
				break;
			case Delete:
				_currentDeltaRecord.UpdateKind = UpdateKind_t.ukDelete;
				break;
		}
		_currentDeltaRecord.KeyValues = _itemKeyValues;
		_currentDeltaRecord.MiscValues = _itemOriginalValues;
		_currentDeltaRecord.Values = _itemChangedValues.toArray(new FieldValueInfo_t[_itemChangedValues.size()]);
		delta.Records[idx] = _currentDeltaRecord;
		if (_currentDeltaRecord.UpdateKind == UpdateKind_t.ukUnknown)
			result = false;
		
		return result;
	}
	
	@Override
	public void putChangedValue(int fieldIndex, FieldType type, Object oldValue, Object value) {
		boolean isInsert = _itemChangeType == DataChangeType.Insert;
		if ((isInsert || !CxComparer.isEqual(oldValue, value, false)) && (_itemChangeType == DataChangeType.Update || isInsert && value != null))
			_itemChangedValues.add(createFieldValueInfo(value, type, fieldIndex));
		putOriginalValue(fieldIndex, type, oldValue);
	}
	
	@Override
	public void putOriginalValue(int fieldIndex, FieldType type, Object oldValue) {
		if (_itemChangeType != DataChangeType.Insert) {
			_itemOriginalValues[fieldIndex] = createFieldValueInfo(oldValue, type, fieldIndex);
		}
		
		FieldInfo_t fieldInfo = _fieldsInfo[fieldIndex];
		if (fieldInfo.bInKey) {
			_itemKeyValues[CxArrays.indexOfOrException(_primaryKey, fieldInfo)] = createFieldValueInfo(oldValue, type, fieldIndex);
		}
	}
	
	private FieldValueInfo_t createFieldValueInfo(Object value, FieldType type, int fieldIndex) {
		return new FieldValueInfo_t(getValueAsAny(value, type), _fieldsInfo[fieldIndex].FieldName);
	}
	
	/**
	 * A null value leaves the fresh Any with nothing inserted, which extractValueFromAny reads
	 * back as null. Date types expect a java.util.Date, converted through Calendar to the long
	 * form used by DataUtils. Currency travels as a double, and strings as wide strings.
	 */
	private Any getValueAsAny(Object value, FieldType type) {
		Any result = _orb.create_any();
		if (value != null) {
			switch (type) {
				case Int8:
					result.insert_octet(CxConvert.castByte(value, true));
					break;
				case Int16:
					result.insert_short(CxConvert.castShort(value, true));
					break;
				case Int32:
					result.insert_long(CxConvert.castInt(value, true));
					break;
				case Int64:
					result.insert_longlong(CxConvert.castLong(value, true));
					break;
				case Float:
					result.insert_float(CxConvert.castFloat(value, true));
					break;
				case Double:
				case Currency:
					result.insert_double(CxConvert.castDouble(value));
					break;
				case Date:
				case Time:
				case DateTime:
					Calendar cal = Calendar.getInstance();
					cal.setTime((Date)value);
					DateTime_tHelper.insert(result, new DateTime_t(DataUtils.getDateTimeAsLong(cal)));
					break;
				case String:
					result.insert_wstring((String)value);
					break;
				case Blob:
					OctetSeqHelper.insert(result, (byte[])value);
					break;
				case Boolean:
					result.insert_boolean(CxConvert.castBool(value, true));
					break;
				default:
					throw new CxException("Unsupported field type {0}", type);
			}
		}
		
		return result;
	}
	
	private Any createNullAny() {
		return _orb.create_any();
	}
	
	@Override
	public void setLockObject(RWLock lockObject) {
		if (lockObject == null)
			throw new CxNullArgumentException("lock_");
		_lock = lockObject;
	}
	
	/**
	 * Adds entries without clearing; if two columns share a name, the later index wins.
	 */
	private void updateFieldsIndexMap() {
		for (int i = 0; i < _fieldsInfo.length; i++) {
			FieldInfo_t fi = _fieldsInfo[i];
			_fieldsIndexMap.put(fi.FieldName, i);
		}
	}
	
	/**
	 * The flag is tested and set under the queue monitor, the same monitor under which the task
	 * clears it when it finds the queue empty. So a delta added at any time is either polled by
	 * the running task or starts a new one, and at most one task drains the queue.
	 */
	void appendDeltaQueue(DeltaInfo_t delta) {
		CxLog.trace(CxLog.TraceLevel.Communications, "ProcessRelation {0}", _providerName);
		synchronized (_deltaQueue) {
			_deltaQueue.add(delta);
			if (!_hasDeltaProcessingThread) {
				_hasDeltaProcessingThread = true;
				startDeltaProcessing(new DataProviderCorba.ProcessDeltaTask(this));
			}
		}
	}
	
	/**
	 * Applies one server delta to the receiver while holding its write lock, between
	 * startProcessingDelta and endProcessingDelta. For each record it computes the key, calls
	 * nextChange with the kind, and puts the values. A record that throws is logged and the loop
	 * continues. Subscribers are notified only if at least one item was counted as updated.
	 */
	private void processQueue(DeltaInfo_t delta) {
		CxLog.trace(CxLog.TraceLevel.Communications, "processQueue.BeforeLock {0}", _providerName);
		RWLock lock = _deltaReceiver.getLockObject();
		lock.lockWrite();
		int updatedItemCount = 0;
		try {
			CxLog.trace(CxLog.TraceLevel.Communications, "processQueue.InLock {0}", _providerName);
			_deltaReceiver.startProcessingDelta();
			try {
				// Deltas cannot be matched to rows without a key, so the whole delta is rejected
				// before any record is processed.
				if (_primaryKey.length == 0)
					throw new CxInvalidOperationException("Unable to process delta: Primary is not supported");
				
				final DeltaRecInfo_t[] deltaRecords = delta.Records;
				final Object[] keys = new Object[deltaRecords.length];
				final String[] valuesTexts = new String[deltaRecords.length];
				final boolean[] processed = new boolean[deltaRecords.length];
				final UpdateKind_t[] updateKinds = new UpdateKind_t[deltaRecords.length];
				StringBuffer sb = new StringBuffer();
				int idx = 0;
				for (DeltaRecInfo_t record : deltaRecords) {
					// a failed item is logged and the remaining items are still processed
					try {
						updateKinds[idx] = record.UpdateKind;
						
						// A single key column is passed as a scalar; composite keys go as an
						// Object[] in _primaryKey order.
						if (_primaryKey.length == 1) {
							final Object keyValueSingle = getKeyValue(record);
							keys[idx] = keyValueSingle;
							
							switch (record.UpdateKind.value()) {
								case UpdateKind_t._ukInsert:
									final DataChangeType insertChange = _deltaReceiver.nextChange(DataChangeType.Insert, sb, keyValueSingle);
									// Counted when the receiver accepted the change and either
									// some value matched a known column or the change it chose is
									// not Update. For example, an Update answer with no matching
									// columns is not counted.
									if (insertChange != null)
										if (putDeltaValuesToReceiver(record, sb) || insertChange != DataChangeType.Update) {
											++updatedItemCount;
											processed[idx] = true;
										}
										else
											processed[idx] = false;
									break;
								case UpdateKind_t._ukUpdate:
									final DataChangeType updateChange = _deltaReceiver.nextChange(DataChangeType.Update, sb, keyValueSingle);
									// Not counted only when no value matched a known column and
									// the receiver chose Update.
									if (!putDeltaValuesToReceiver(record, sb) && updateChange == DataChangeType.Update)
										processed[idx] = false;
									else {
										++updatedItemCount;
										processed[idx] = true;
									}
									break;
								case UpdateKind_t._ukDelete:
									final DataChangeType deleteChange = _deltaReceiver.nextChange(DataChangeType.Delete, sb, keyValueSingle);
									if (deleteChange != null) {
										++updatedItemCount;
										processed[idx] = true;
									}
									else
										processed[idx] = false;
									break;
							}
						}
						else {
							final Object[] keyValues = getKeyValues(record);
							keys[idx] = keyValues;
							switch (record.UpdateKind.value()) {
								case UpdateKind_t._ukInsert:
									final DataChangeType insertChange = _deltaReceiver.nextChange(DataChangeType.Insert, sb, keyValues);
									if (insertChange != null)
										if (putDeltaValuesToReceiver(record, sb) || insertChange != DataChangeType.Update) {
											++updatedItemCount;
											processed[idx] = true;
										}
										else
											processed[idx] = false;
									break;
								case UpdateKind_t._ukUpdate:
									final DataChangeType updateChange = _deltaReceiver.nextChange(DataChangeType.Update, sb, keyValues);
									if (!putDeltaValuesToReceiver(record, sb) && updateChange == DataChangeType.Update)
										processed[idx] = false;
									else {
										++updatedItemCount;
										processed[idx] = true;
									}
									break;
								case UpdateKind_t._ukDelete:
									final DataChangeType deleteChange = _deltaReceiver.nextChange(DataChangeType.Delete, sb, keyValues);
									if (deleteChange != null) {
										++updatedItemCount;
										processed[idx] = true;
									}
									else
										processed[idx] = false;
									break;
							}
						}
						
						// Each item's trace text is kept by index and the buffer is renewed, so
						// the text does not run into the next item.
						if (sb.length() > 0) {
							valuesTexts[idx] = sb.toString();
							sb = new StringBuffer();
						}
					}
					catch (Exception e) {
						if (sb.length() > 0) {
							valuesTexts[idx] = sb.toString();
							sb = new StringBuffer();
						}
						StringBuffer sbLog = new StringBuffer();
						// The log lists every item up to and including the failing one, with its
						// kind, processed flag and trace.
						for (int i = 0; i < keys.length; ++i) {
							if (i > idx)
								break;
							
							sbLog.append("Row: ").append(i).append(" Type: ");
							switch (updateKinds[i].value()) {
								case UpdateKind_t._ukInsert:
									sbLog.append("Insert");
									break;
								case UpdateKind_t._ukUpdate:
									sbLog.append("Update");
									break;
								case UpdateKind_t._ukDelete:
									sbLog.append("Delete");
									break;
								default:
									sbLog.append("Unknown(").append(updateKinds[i].value()).append(')');
									break;
							}
							sbLog.append(" Processed: ").append(processed[i]).append(" Values: ").append(valuesTexts[i]).append('\n');
						}
						CxLog.log(e, "Error while processing delta item (Failed on: {0} Total count: {1}) Delta:\n{2}", idx, valuesTexts.length, sbLog.toString());
					}
					++idx;
				}
			}
			finally {
				_deltaReceiver.endProcessingDelta();
			}
		}
		finally {
			Object subscribersInfo = null;
			boolean lockReceiver = false;
			try {
				// The read lock is taken while the write lock is still held, and the write lock is
				// released afterwards, so the data is not left unlocked between the update and the
				// notification. If fetching the subscribers fails, the write lock is released
				// before rethrowing.
				if (updatedItemCount > 0) {
					try {
						subscribersInfo = _deltaReceiver.getSubscribersInfo();
						if (subscribersInfo != null) {
							lock.lockRead();
							lockReceiver = true;
						}
					}
					catch (Throwable e) {
						lock.unlockWrite();
						throw e;
					}
				}
				lock.unlockWrite();
				if (lockReceiver)
					try {
						_deltaReceiver.notifySubscribers(subscribersInfo);
					}
					catch (Exception e) {
						CxLog.log(e, "Error while notifying subscribers about data source changes");
					}
			}
			finally {
				// The read lock is released only if it was taken, after notification whether it
				// succeeded or failed.
				if (lockReceiver)
					lock.unlockRead();
				CxLog.trace(CxLog.TraceLevel.Communications, "processQueue END {0}", _providerName);
			}
		}
	}
	
	private FieldType getFieldType(int fieldIndex) {
		return getFieldType(_fieldsInfo[fieldIndex]);
	}
	
	/**
	 * For the QPSQL driver the type comes from the native PostgreSQL type id; otherwise from the
	 * generic type code. _reader must already exist, so this works only after initReader.
	 */
	private FieldType getFieldType(FieldInfo_t fieldInfo) {
		switch (_reader.getDBDriver()) {
			case QPSQL:
				return FieldType.getByPGTypeID(fieldInfo.SQLTypeNative);
			default:
				return FieldType.getByInt(fieldInfo.FieldType.value());
		}
	}
	
	/**
	 * Pushes each value whose column name is known to the receiver and skips unknown names,
	 * tracing them as <FieldNotFound>. Returns true if at least one value reached the receiver.
	 */
	private boolean putDeltaValuesToReceiver(DeltaRecInfo_t record, StringBuffer traceInfo) {
		boolean result = false;
		if (traceInfo != null)
			traceInfo.append(" New { ");
		for (FieldValueInfo_t item : record.Values) {
			int fieldIndex = tryGetFieldIndex(item.FieldName);
			if (traceInfo != null && result)
				traceInfo.append(", ");
			Object fieldValue;
			if (fieldIndex >= 0) {
				fieldValue = extractValueFromAny(item.Value, getFieldType(fieldIndex));
				_deltaReceiver.putValue(fieldIndex, fieldValue);
				result = true;
			}
			else
				fieldValue = "<FieldNotFound>";
			if (traceInfo != null)
				traceInfo.append(item.FieldName).append("(").append(fieldIndex).append("): ").append(fieldValue);
		}
		if (traceInfo != null)
			traceInfo.append(" }");
		return result;
	}
	
	private int getFieldIndex(String fieldName) {
		Integer result = _fieldsIndexMap.get(fieldName);
		if (result == null)
			throw new CxException("Column {0} not found", fieldName);
		return result;
	}
	
	/**
	 * Returns -1 for an unknown name instead of throwing like getFieldIndex.
	 */
	private int tryGetFieldIndex(String fieldName) {
		Integer result = _fieldsIndexMap.get(fieldName);
		if (result == null)
			return -1;
		return result;
	}
	
	/**
	 * Reads the composite key from KeyValues, or from Values when KeyValues is null or empty.
	 * Names match case-insensitively, and a null or absent key value throws, so every slot is
	 * non-null on return.
	 */
	private Object[] getKeyValues(DeltaRecInfo_t record) {
		Object[] result = new Object[_primaryKey.length];
		FieldValueInfo_t[] fields = record.KeyValues == null || record.KeyValues.length <= 0 ? record.Values : record.KeyValues;
		for (int i = 0; i < _primaryKey.length; ++i) {
			FieldInfo_t keyFieldInfo = _primaryKey[i];
			Object foundKeyValue = null;
			for (FieldValueInfo_t fieldKeyValue : fields) {
				if (fieldKeyValue.FieldName.equalsIgnoreCase(keyFieldInfo.FieldName)) {
					foundKeyValue = extractValueFromAny(fieldKeyValue.Value, getFieldType(keyFieldInfo));
					result[i] = foundKeyValue;
					if (foundKeyValue == null)
						throw new CxException("Value of key field {0} equals null. Key values cannot be null", fieldKeyValue.FieldName);
				}
			}
			
			if (foundKeyValue == null)
				throw new CxException("Value of key field {0} is not presented in delta", keyFieldInfo.FieldName);
		}
		return result;
	}
	
	/**
	 * Takes the first KeyValues entry without checking its name. If that value is null, an Insert
	 * falls back to searching Values, while other kinds throw.
	 */
	private Object getKeyValue(DeltaRecInfo_t record) {
		if (record.KeyValues != null && record.KeyValues.length > 0) {
			Object result = extractValueFromAny(record.KeyValues[0].Value, getFieldType(_primaryKey[0]));
			if (result == null) {
				if (record.UpdateKind == UpdateKind_t.ukInsert)
					result = getKeyValueFromValuesArray(record);
				else
					throw new CxException("Value of key field {0} is not presented in delta", record.KeyValues[0].FieldName);
			}
			return result;
		}
		else
			return getKeyValueFromValuesArray(record);
	}
	
	/**
	 * Uses the first case-insensitive name match in Values. A null value throws CxException, and
	 * no match throws CxInvalidOperationException.
	 */
	protected Object getKeyValueFromValuesArray(DeltaRecInfo_t record) throws CxInvalidOperationException, CxException
	{
		FieldInfo_t keyFieldInfo = _primaryKey[0];
		for (FieldValueInfo_t itemValue : record.Values) {
			if (itemValue.FieldName.equalsIgnoreCase(keyFieldInfo.FieldName)) {
				Object result = extractValueFromAny(itemValue.Value, getFieldType(keyFieldInfo));
				if (result == null)
					throw new CxException("Value of key field {0} is not presented in delta", keyFieldInfo.FieldName);
				return result;
			}
		}
		
		throw new CxInvalidOperationException("Unable to find key value in the Values array");
		
	}
	
	/**
	 * An Any of kind tk_null means null. The extract call must match the Any's actual type, or the
	 * ORB raises BAD_OPERATION; strings accept both wide and narrow forms.
	 */
	private Object extractValueFromAny(Any value, FieldType dataType) {
		if (value.type().kind() == TCKind.tk_null)
			return null;
		
		switch (dataType) {
			case Int8:
				return value.extract_octet();
			case Int16:
				return value.extract_short();
			case Int32:
				return value.extract_long();
			case Int64:
				return value.extract_longlong();
			case Float:
				return value.extract_float();
			case Double:
			case Currency:
				return value.extract_double();
			case Date:
			case Time:
			case DateTime:
				return DataUtils.getDateTimeFromLong(DateTime_tHelper.extract(value).D);
			case String:
				if (value.type().kind() == TCKind.tk_wstring)
					return value.extract_wstring();
				else
					return value.extract_string();
			case Blob:
				return OctetSeqHelper.extract(value);
			case Boolean:
				return value.extract_boolean();
		}
		throw new CxException("Unsupported field type {0}", dataType);
	}
	
	/**
	 * Drains the provider's queue one delta at a time. The poll and the flag update happen in one
	 * synchronized block, so the flag goes false only when the queue was seen empty. Each delta's
	 * failure is logged with the task's creation time and the provider name, and draining
	 * continues.
	 */
	class ProcessDeltaTask implements Runnable {
		private final DataProviderCorba _provider;
		private final Date _createDate;
		
		public ProcessDeltaTask(DataProviderCorba provider) {
			super();
			if (provider == null)
				throw new CxNullArgumentException("provider_");
			_provider = provider;
			_createDate = new Date();
		}
		
		
		@Override
		public void run() {
			Queue<DeltaInfo_t> queue = _provider._deltaQueue;
			boolean hasWork = true;
			while (hasWork) {
				DeltaInfo_t delta;
				synchronized (queue) {
					delta = queue.poll();
					hasWork = delta != null;
					_provider._hasDeltaProcessingThread = hasWork;
				}
				if (hasWork)
					try {
						_provider.processQueue(delta);
					}
					catch (Exception e) {
						CxLog.log(e, "Error while processing delta queue (TaskCreated:{0} ProviderName:{1})", CxLog.getDateFormat().format(_createDate), _provider.getProviderName());
					}
			}
		}
		
		public Date getCreateDate() {
			return _createDate;
		}
		
		public DataProviderCorba getProvider()
		{
			return _provider;
		}
	}
}
