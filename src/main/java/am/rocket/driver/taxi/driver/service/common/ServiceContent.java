/*
 * Holds a taxi driver's session after logon, driven by the server's after-logon data. The
 * constructor reads that data, picks the current car and builds the observable session properties.
 * When the owner's previous content counts as the same session, it carries over the current
 * order's values. It builds the modules, loads the settings, and restores cached order and GPS
 * data from a file on a fresh start. After that, SaveDataTask rewrites the cache every five
 * seconds until close clears the task. GPS coordinates from the location listener are sent to the
 * server with callback requests at most once per 30 seconds. Sync methods expose settings, session
 * info and module failures to clients.
 */
package am.rocket.driver.taxi.driver.service.common;

import am.rocket.driver.common.data.BinaryRWHelper;
import am.rocket.driver.common.data.BinarySerializableArgs;
import am.rocket.driver.common.data.ParameterValuesParcelable;
import am.rocket.driver.common.http.RequestHelper;
import am.rocket.driver.common.service.ApplicationServiceContent;
import am.rocket.driver.common.service.AsyncCallMethod;
import am.rocket.driver.common.service.CachedDataUtils;
import am.rocket.driver.common.service.CxInvalidPostLogonRequestResult;
import am.rocket.driver.common.service.CxMainService;
import am.rocket.driver.common.service.CxServiceContentInitializeException;
import am.rocket.driver.common.service.ServiceContentBase;
import am.rocket.driver.common.service.ServiceModule;
import am.rocket.driver.common.service.ServiceModuleBase;
import am.rocket.driver.common.service.SyncCallMethod;
import am.rocket.driver.common.utils.CxLog;
import am.rocket.driver.common.utils.PropertyWithEventSynchronized;
import am.rocket.driver.gpsservice.GpsService;
import am.rocket.driver.taxi.driver.data.TaxiDataProxyFactory;
import am.rocket.driver.taxi.driver.service.rocket.Credentials;
import am.rocket.driver.taxi.driver.service.rocket.Endpoint;
import am.rocket.driver.taxi.driver.service.rocket.RocketServiceContent;
import am.rocket.driver.taxi.driver.utils.Notifications;
import am.rocket.driver.taxi.driver.utils.Params;
import am.rocket.driver.taxi.driver.utils.Sounds;
import am.rocket.driver.taxi.login.IDDriver;

import android.content.Context;
import android.location.Location;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedDefaultItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.data.communication.CallbackRequestData;
import ru.cylevel.cx.crossplatform.taxi.data.CallbackRequestDataExtra;
import ru.cylevel.cx.crossplatform.taxi.data.DataFactory;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.AfterLogonInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.TerminalParams;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.AddressesInfo;
import ru.cylevel.cx.crossplatform.utils.CxDate;
import ru.cylevel.cx.crossplatform.utils.InternalClock;
import ru.cylevel.cx.exception.CxException;
import ru.cylevel.cx.utils.CxCollections;
import ru.cylevel.cx.utils.CxComparer;
import ru.cylevel.cx.utils.ItemSelector;
import ru.cylevel.cx.utils.PropertyChangedEventListener;

public abstract class ServiceContent<TAfterLogonInfo extends AfterLogonInfo, TTerminalParams extends TerminalParams>
	extends ServiceContentBase implements BinarySerializable, BinaryDeserializable
{
	/**
	 * Outer-instance reference passed to the cache reader and writer so they serialize or fill
	 * this object through its read and write methods.
	 */
	private ServiceContent<TAfterLogonInfo, TTerminalParams> _me = this;
	/**
	 * Set by reconnectRequiresUpdate and read by Common.GetModuleFailure; nothing in this class
	 * resets it.
	 */
	private boolean _reconnectRequiresUpdate = false;
	/**
	 * Set by reconnectRequiresPassword; when both reconnect flags are set, Common.GetModuleFailure
	 * reports the password message first.
	 */
	private boolean _reconnectRequiresPassword = false;
	
	
	public Params getSettings() 
	{
		return _settings;
	}
	private Params _settings;
	
	/**
	 * Deletes the companion bad-data file of a cache file once that cache has been read back, and
	 * logs only when a file was actually removed.
	 */
	private void removeBadDataFile(String fileName)
	{
        if(_owner.deleteFile(CachedDataUtils.getBadDataFileName(fileName)))
        	CxLog.w("ServiceContent: Removing \"bad data file\": " + CachedDataUtils.getBadDataFileName(fileName));
	}
	
	/**
	 * Builds the prefix shared by every cache file of this terminal and point; saveData appends a
	 * timestamp and deleteFile uses the prefix to find old copies.
	 */
	private String getCachedFileName(String terminalName, String pointName)
	{
		return CachedDataUtils.getFileNameStart(pointName, terminalName);
	}
	
	/**
	 * Restores cached state into this instance through read(); the helper's return value is
	 * unused, so the action returns null.
	 */
	private void readFromFile(String fileName)
	{
		CachedDataUtils.readFromFile(_owner, fileName, new BinaryRWHelper.ReadAction<Object>()
		{
			@Override
			public Object read(DataReaderLevel level) throws IOException
			{
				_me.read(level);
				return null;
			}
		});
	}
	
	/**
	 * Keeps the newest fix in _lat, _lon and _speed; a null location clears all three. Speed is
	 * taken from GpsService at the moment of the change, not from the Location object.
	 * getCallbackRequestExtraData consumes and clears these fields.
	 */
	PropertyChangedEventListener<Location> _locationChanged = new PropertyChangedEventListener<Location>()
	{
		@Override
		public void onPropertyChanged(Location oldValue, Location newValue)
		{
			if(newValue == null)
			{
				_lat = null;
				_lon = null;
				_speed = null;
			}else
			{
				_lat = newValue.getLatitude();
				_lon = newValue.getLongitude();
				_speed = GpsService.getInstance().LastSpeed.get();
			}
		}
	};
	
		
	/**
	 * Pending coordinates written by the location listener; read and reset together by
	 * getCallbackRequestExtraData.
	 */
	private Double _lat;
	private Double _lon;
	private Double _speed;
	
	/**
	 * Time of the last GPS packet actually attached to a request; it stays null until the first
	 * one, so the first eligible request always qualifies.
	 */
	private Date _lastGPSInfoTime;

	/**
	 * Parsed from the logon reply in the constructor; its IDDriver, current car, state, order and
	 * car list seed the properties below.
	 */
	private final TAfterLogonInfo _afterLogonInfo;
	protected final CxMainService _owner;
	private long _idDriver;
	/**
	 * Observable session properties; each is created exactly once in the constructor, and several
	 * of them trigger refreshUI through the listeners registered there.
	 */
	public final PropertyWithEventSynchronized<Integer> CurrentOrderState;
	public final PropertyWithEventSynchronized<Long> IDCurrentCar;
	public final PropertyWithEventSynchronized<Long> IDCurrentParking;
	public final PropertyWithEventSynchronized<String> CurrentParkingInfo;
	public final PropertyWithEventSynchronized<Integer> CurrentState;
	public final PropertyWithEventSynchronized<Long> IDCurrentOrder;
	public final PropertyWithEventSynchronized<UUID> CurrentOrderUUID;
	public final PropertyWithEventSynchronized<String> CurrentOrderInfo;
	public final PropertyWithEventSynchronized<Date> CurrentOrderStateChangeTime;
	public final PropertyWithEventSynchronized<Double> CurrentOrderCost;
	public final PropertyWithEventSynchronized<Integer> CurrentOrderNotifyResult;
	public final PropertyWithEventSynchronized<Long> CurrentOrderIDDiscountCard;
	public final PropertyWithEventSynchronized<String> CurrentOrderDiscountCardName;
	public final PropertyWithEventSynchronized<Double> CurrentOrderDiscountCardValue;
	public final PropertyWithEventSynchronized<Double> CurrentOrderDiscountMaxPercent;
	public final PropertyWithEventSynchronized<Double> CurrentOrderDiscountMaxSummWriteOff;
	public final PropertyWithEventSynchronized<AddressesInfo> CurrentOrderAddresses;
	public final PropertyWithEventSynchronized<Date> CurrentOrderDeliveryTime;
	public final PropertyWithEventSynchronized<TTerminalParams> Params;
	
	private TaxiDataProxyFactory _proxyFactory = new TaxiDataProxyFactory();
	
	public TAfterLogonInfo getAfterLogonInfo() 
	{
		return _afterLogonInfo;
	}
	@SuppressWarnings("unused")
	public long getIDDriver() 
	{
		return _idDriver;
	}
	
	public String getLogin() {return Login;}
    private String Login;
    
    public String getPassword() {return _Password;}
    private String _Password;
	    
	/**
	 * Periodic cache writer. Setting it to null in close makes any already-posted run return
	 * without saving or rescheduling.
	 */
	private ServiceContent<TAfterLogonInfo, TTerminalParams>.SaveDataTask _taskSaveData;
	/**
	 * Regular cache-save period, 5000 ms; INTERVAL_SOON_SAVE_DATA is the 500 ms delay used when a
	 * save is requested early.
	 */
	private static final int INTERVAL_SAVE_DATA = 5 * 1000;
	private static final int INTERVAL_SOON_SAVE_DATA = 500;
	/**
	 * Expected time of the next regular save, used by speedUpSaveData to decide whether an early
	 * save is worth posting.
	 */
	private Date _saveDataTime;

	public ServiceContent(int driverVersion, String gpsPrefix, String terminalName, String pointName, String title, String password, long idDriver, int cpVersion, 
			DataReaderLevel level, CxMainService owner) throws CxInvalidPostLogonRequestResult 
	{
		_owner = owner;
		Login = terminalName;
		_Password = password;
		try
		{
			// The after-logon data must be read first, because the driver ID, car, state and order
			// below all come from it; a read error is rethrown as CxException.
			_afterLogonInfo = readAfterLogonInfo(cpVersion, level);
		}catch(IOException e)
		{
			throw new CxException(e, "Unable to read AfterLogonData");
		}
		_idDriver = _afterLogonInfo.IDDriver;
		Credentials.writeIDDriver(new IDDriver(Long.valueOf(_idDriver)));
		if(Endpoint.isReactive()) {
			// In reactive mode, announces a successful logon on the shared pub-sub stream with a
			// Retry(false) event.
			RocketServiceContent.SERVICE_PUB_SUB.onNext(new RocketServiceContent.Retry(false));
		}
		Long idCar = _afterLogonInfo.CurrentCar;
		NamedDefaultItem[] cars = _afterLogonInfo.Cars;
		
		// Без текущей машины берётся машина по умолчанию, иначе первая в списке
		if(idCar == null && cars != null && cars.length > 0)
		{
			// Walks from the end and stops at the first default. Example: cars [A, B(default), C]
			// checks C, then B, and stops with B. With no default, the loop ends at index 0 and
			// takes A.
			for(int i = cars.length - 1; i >= 0; i--)
			{
				NamedDefaultItem curItem = cars[i];
				idCar = curItem.ID;
				if(curItem.IsDefault) break;
			}
		}
		
		
		
		CxLog.w("Creating {0}, parameters: {1}", getClass().getSimpleName(), _afterLogonInfo);
		
		_settings = new Params(_owner);
		// Settings are read before the feature-index and after-read hooks run, so subclass
		// overrides of those hooks see loaded parameters.
		_settings.readParameters();
		setParamsFeaturesIndex();
		afterReadParameters();
		
		try
		{
			// Failure here aborts construction, while a GpsService failure just below is only
			// logged and leaves GPS features inactive.
			Notifications.setEnvironment(_settings, _owner);
		}catch(Throwable t)
		{
			throw new CxServiceContentInitializeException(t, "Не удалось инициализировать уведомления");
		}
	
		try
		{
			GpsService.initialize(_owner);
		}
		catch(Throwable e)
		{
			CxLog.w(e, "Error while GpsService initialization");
		}
		
		boolean sameSession = false;
		ServiceContent<TAfterLogonInfo, TTerminalParams> oldContent = null;
		try
		{
            // IDCurrentCar and CurrentState are registered immediately, unlike the order
            // properties, which get their listeners only after the branch below has created them.
            IDCurrentCar = new PropertyWithEventSynchronized<Long>("IDCurrentCar", idCar);
			IDCurrentCar.register(_listenerIDCurrentCar);
			IDCurrentParking = new PropertyWithEventSynchronized<Long>("IDCurrentParking");
			IDCurrentParking.register(_listenerIDCurrentParking);
			CurrentParkingInfo = new PropertyWithEventSynchronized<String>("CurrentParkingInfo");
			CurrentState = new PropertyWithEventSynchronized<Integer>("CurrentState", Integer.valueOf(_afterLogonInfo.CurrentState));
			CurrentState.register(_listenerCurrentState);
			
			// Определяю, не переподключается ли старый ServiceContent
			ApplicationServiceContent cx = _owner.getContent();

			try
			{
				@SuppressWarnings("unchecked")
				ServiceContent<TAfterLogonInfo, TTerminalParams> cast = (ServiceContent<TAfterLogonInfo, TTerminalParams>) cx;
				oldContent = cast;
			}	
			catch(Exception e)
			{
				CxLog.w("ВНИМАНИЕ!!! В процессе восстановления связи изменилась версия системы. Из-за несоответствия версий мог быть утерян рассчет таксометра");
				CxLog.w(e, "Unable to cast old ServiceContent type");
			}
			
			IDCurrentOrder = new PropertyWithEventSynchronized<Long>("IDCurrentOrder", _afterLogonInfo.CurrentOrder);
			
			// Если ServiceContent уже был, то запоминаю значения свойств заказа (нужно для сохранения таксометра и тп)
			if(oldContent != null)
			{
				// The session counts as continued when either the order ID or the order UUID
				// matches the new logon data, compared with CxComparer.isEqual.
				sameSession = CxComparer.isEqual(oldContent.IDCurrentOrder.get(), _afterLogonInfo.CurrentOrder) || CxComparer.isEqual(oldContent.CurrentOrderUUID.get(), _afterLogonInfo.CurrentOrderUUID);
			}else
			{
				sameSession = false;
			}
			
			if(sameSession)
			{
				// In a continued session, every order property is seeded from the old content's
				// values so that cost, discounts and addresses survive the reconnect; otherwise
				// they all start empty.
				CurrentOrderUUID = new PropertyWithEventSynchronized<UUID>("CurrentOrderUUID", oldContent.CurrentOrderUUID.get());
				CurrentOrderState = new PropertyWithEventSynchronized<Integer>("CurrentOrderState", oldContent.CurrentOrderState.get());
				CurrentOrderInfo = new PropertyWithEventSynchronized<String>("CurrentOrderInfo", oldContent.CurrentOrderInfo.get());
				CurrentOrderStateChangeTime = new PropertyWithEventSynchronized<Date>("CurrentOrderStateChangeTime", oldContent.CurrentOrderStateChangeTime.get());
				CurrentOrderDeliveryTime = new PropertyWithEventSynchronized<Date>("CurrentOrderDeliveryTime", oldContent.CurrentOrderDeliveryTime.get());
				CurrentOrderCost = new PropertyWithEventSynchronized<Double>("CurrentOrderCost", 30, oldContent.CurrentOrderCost.get());
				CurrentOrderNotifyResult = new PropertyWithEventSynchronized<Integer>("CurrentOrderNotifyResult", oldContent.CurrentOrderNotifyResult.get());
				CurrentOrderIDDiscountCard = new PropertyWithEventSynchronized<Long>("CurrentOrderIDDiscountCard", oldContent.CurrentOrderIDDiscountCard.get());
				CurrentOrderDiscountCardName = new PropertyWithEventSynchronized<String>("CurrentOrderDiscountCardName", oldContent.CurrentOrderDiscountCardName.get());
				CurrentOrderDiscountCardValue = new PropertyWithEventSynchronized<Double>("CurrentOrderDiscountCardValue", oldContent.CurrentOrderDiscountCardValue.get());
				CurrentOrderDiscountMaxPercent = new PropertyWithEventSynchronized<Double>("CurrentOrderDiscountMaxPercent", oldContent.CurrentOrderDiscountMaxPercent.get());
				CurrentOrderDiscountMaxSummWriteOff = new PropertyWithEventSynchronized<Double>("CurrentOrderDiscountMaxSummWriteOff", oldContent.CurrentOrderDiscountMaxSummWriteOff.get());
				CurrentOrderAddresses = new PropertyWithEventSynchronized<AddressesInfo>("CurrentOrderAddresses", oldContent.CurrentOrderAddresses.get());
			}
			else
			{
				CurrentOrderUUID = new PropertyWithEventSynchronized<UUID>("CurrentOrderUUID");
				CurrentOrderState = new PropertyWithEventSynchronized<Integer>("CurrentOrderState");
				CurrentOrderInfo = new PropertyWithEventSynchronized<String>("CurrentOrderInfo");
				CurrentOrderStateChangeTime = new PropertyWithEventSynchronized<Date>("CurrentOrderStateChangeTime");
				CurrentOrderDeliveryTime = new PropertyWithEventSynchronized<Date>("CurrentOrderDeliveryTime");
				CurrentOrderCost = new PropertyWithEventSynchronized<Double>("CurrentOrderCost", 30, null);
				CurrentOrderNotifyResult = new PropertyWithEventSynchronized<Integer>("CurrentOrderNotifyResult");
				CurrentOrderIDDiscountCard = new PropertyWithEventSynchronized<Long>("CurrentOrderIDDiscountCard");
				CurrentOrderDiscountCardName = new PropertyWithEventSynchronized<String>("CurrentOrderDiscountCardName");
				CurrentOrderDiscountCardValue = new PropertyWithEventSynchronized<Double>("CurrentOrderDiscountCardValue");
				CurrentOrderDiscountMaxPercent = new PropertyWithEventSynchronized<Double>("CurrentOrderDiscountMaxPercent");
				CurrentOrderDiscountMaxSummWriteOff = new PropertyWithEventSynchronized<Double>("CurrentOrderDiscountMaxSummWriteOff");
				CurrentOrderAddresses = new PropertyWithEventSynchronized<AddressesInfo>("CurrentOrderAddresses");
			}
			// Listeners are attached only after construction, so seeding the initial values does
			// not fire refreshUI.
			CurrentParkingInfo.register(_listenerParkingChanged);
			IDCurrentOrder.register(_listenerIDCurrentOrder);
			CurrentOrderState.register(_listenerCurrentOrderState);
			CurrentOrderInfo.register(_listenerCurrentOrderInfo);
			CurrentOrderStateChangeTime.register(_listenerCurrentOrderStateChangeTime);
			CurrentOrderDiscountCardValue.register(_listenerCurrentOrderDiscountCardValue);
			CurrentOrderAddresses.register(_listenerCurrentOrderAddresses);
			CurrentOrderDeliveryTime.register(_listenerCurrentOrderDeliveryTime);
			
			
			Params = new PropertyWithEventSynchronized<TTerminalParams>("Params", getTerminalParams()); 
			// The orders module is created first because the car module takes its roadside-order
			// tariff property; both receive the session decision and the old content so that state
			// carries over.
			_moduleOrders = createOrdersModule(owner, oldContent, sameSession, _afterLogonInfo);
			_moduleCar = createCarModule(owner, cars, _moduleOrders.getIDRoadsideOrderTaxTariffProperty());
			_modulePublicProperties = createPropertiesModule(_afterLogonInfo, getTerminalParams());
			_moduleExtraFunctions = createExtraFunctionsModule(oldContent == null ? null : oldContent.getExtraFunctionsModule(), owner);
			// The location listener is attached only if GpsService initialized; close detaches it
			// under the same check.
			if(GpsService.hasInstance())
				GpsService.getInstance().LastLocation.register(_locationChanged);
		}catch(Throwable e)
		{
			// Any failure while building properties or modules is wrapped so the caller gets a
			// single initialization exception type.
			throw new CxServiceContentInitializeException(e, "Внутренняя ошибка");
		}
		
		if(oldContent == null)
		{
			try
			{
				// Sounds are loaded only for a fresh session; a reconnect only signals through
				// Notifications that the connection is back.
				Sounds.initialize(owner);
			}catch(Throwable e)
			{
				throw new CxServiceContentInitializeException(e, "Ошибка при загрузке звуков");
			}
		}
		else
			Notifications.onConnectionEstablished();
		
		RequestHelper.setCanRepeatRequest(false);
		
		// The task and the cache prefix must exist before saveData and scheduleSaveData run below,
		// because both depend on them.
		_taskSaveData = new SaveDataTask();
		_cacheFileNameStart = getCachedFileName(terminalName, pointName);
		
		if(oldContent == null)
		{
			// Cached data is restored only on a fresh session; a continued session already holds
			// its state through the old content.
			String fileName = CachedDataUtils.getCachedDataFileName(_owner, pointName, title, terminalName, true);
			if(fileName != null)
			{
				readFromFile(fileName);
				// Writing right after reading replaces the restored file with a new timestamped
				// copy, since saveData first deletes every file with this prefix.
				saveData();
				removeBadDataFile(fileName);
			}
		}
		scheduleSaveData();
	}

	/**
	 * Posts the save task after 5000 ms and records that time; it copies the field to a local
	 * first, so after close nothing is posted.
	 */
	private void scheduleSaveData() 
	{
		ServiceContent<TAfterLogonInfo, TTerminalParams>.SaveDataTask taskSaveData = _taskSaveData;
		if(taskSaveData == null) return;
		_owner.postDelayed(taskSaveData, INTERVAL_SAVE_DATA);
		_saveDataTime = new Date(new Date().getTime() + INTERVAL_SAVE_DATA);
	}
	
	/**
	 * Brings the next save forward. Example: if the next save is due 4000 ms from now, which is
	 * beyond the 1000 ms margin, the task is posted to run in 500 ms; if it is due within 1000 ms,
	 * nothing is done.
	 */
	public void speedUpSaveData()
	{
		if(_taskSaveData == null) return;
		
		Date saveTime = _saveDataTime;
		if(saveTime != null && saveTime.getTime() <= (new Date().getTime() + 1000))	return;
		_owner.postDelayed(_taskSaveData, INTERVAL_SOON_SAVE_DATA);
	}

	/**
	 * Fixes the module order as car, orders, extra functions, public properties. Storing them in
	 * _modules before the hooks run matters, because the register methods iterate that field.
	 */
	@Override
	public ServiceModule[] createModules()
	{
		ServiceModule[] result = {_moduleCar, _moduleOrders, _moduleExtraFunctions, _modulePublicProperties};
		_modules = result;
		onCreateModules(result);
		initHandlers();
		return result;
	}

	protected abstract int getCPVersion();

	@Override
	public void close(boolean isExit)
	{
		_taskSaveData = null;
		if(isExit)
		{
			CxLog.w("ServiceContent.close(IsExit)");
			_isClosed = true;
			refreshUIEmergency(isOnline(), isModulesReady());
		}
		else
			CxLog.w("ServiceContent.close()");
		
		if(GpsService.hasInstance())
		{
			GpsService.getInstance().LastLocation.unregister(_locationChanged);
			if(isExit)
				GpsService.deinitialize();
		}
		// The field is swapped to null before the stops, so a second close finds nothing to stop;
		// each stop failure is logged and the remaining modules still stop.
		ServiceModule[] modules = _modules;
		_modules = null;
		
		if(modules != null)
		{
			for(ServiceModule item : modules)
			{
				try
				{
					item.stop();
				}
				catch(Throwable e)
				{
	        		CxLog.w(e, "Error while module stop (Module class: {0})", item.getClass().getName());
				}
			}
		}
	}

	/**
	 * Shows the offline state while keeping the current modules-ready flag, and lets Notifications
	 * signal the loss.
	 */
	@Override
	public void connectionLost()
	{
		refreshUIEmergency(false, isModulesReady());
		Notifications.onConnectionLost();
	}	
	
	@Override
	public void reconnectRequiresPassword()
	{
		_reconnectRequiresPassword = true;
		this.refreshUIEmergency(false, false);
	}

	@Override
	public void reconnectRequiresUpdate()
	{
		_reconnectRequiresUpdate = true;
		this.refreshUIEmergency(false, false);
	}

	@Override
	public byte[] getCallbackRequestExtraData()
	{
			Date lastTime = _lastGPSInfoTime;
			if(lastTime == null || CxDate.getSecondSince(lastTime) >= 30)
			{
				Double lat = _lat;
				Double lon = _lon;
				Double speed = _speed;
				_lat = null;
				_lon = null;
				_speed = null;
	
				Long idCar = IDCurrentCar.get();
				
				// In state 1 the coordinates are dropped without sending; outside it, a packet is
				// built only when latitude, longitude and car ID are all present, and only then is
				// the 30 s timer restarted.
				if(CurrentState.get().intValue() != 1)
				{
					CxLog.w("Sending GPSInfo to the server (IDCar: {0} Lat: {1} Lon: {2} Speed: {3})", idCar, lat, lon, speed);
					
					if(lat != null && lon != null && idCar != null)
					{
						_lastGPSInfoTime = InternalClock.now();
						BinarySerializableArgs bsArgs = new BinarySerializableArgs(idCar, lat, lon, speed);
						
						try 
						{
							// The payload is car ID, latitude, longitude and speed in that order;
							// a serialization error is logged and the request goes out without
							// extra data.
							return BinaryRWHelper.write(bsArgs);
						} catch (IOException e) {
							CxLog.w(e, "Error while serializing GPS info");
							return null;
						}
					}
				}
			}
			return null;
	}

	
	public CarModuleBase getCarsModule()
	{
		return _moduleCar;
	}
	
	public OrdersModuleBase getModuleOrders()
	{
		return _moduleOrders;
	}
	
	/**
	 * Subclass factories for the modules; they are called in the constructor, so implementations
	 * must not rely on fields that are set later, such as the save task or the cache prefix.
	 */
	protected abstract CarModuleBase createCarModule(CxMainService owner, NamedDefaultItem[] cars, PropertyWithEventSynchronized<Long> idRoadsideOrderTaxTariff);
	protected abstract OrdersModuleBase createOrdersModule(CxMainService owner,
			ServiceContent<TAfterLogonInfo, TTerminalParams> oldContent, boolean sameSession, TAfterLogonInfo afterLogonInfo);
	protected abstract PublicPropertiesModule<TAfterLogonInfo, TTerminalParams> createPropertiesModule(
			TAfterLogonInfo afterLogonInfo, TTerminalParams terminalParams);
	private ServiceModuleBase _modulePublicProperties;
	private ServiceModule _moduleExtraFunctions;
	/**
	 * Default extra-functions module; the previous content's module is passed for overrides to
	 * reuse, and this version ignores it.
	 */
	protected ExtraFunctionsModule<TAfterLogonInfo, TTerminalParams, ServiceContent<TAfterLogonInfo, TTerminalParams>> createExtraFunctionsModule(
			ServiceModule oldExtraFunctions, CxMainService owner)
	{
		return new ExtraFunctionsModule<>(this);
	}
	
	/**
	 * Hooks run right after the settings are read: the first picks the feature index, 0 by
	 * default, and the second is empty by default.
	 */
	protected void setParamsFeaturesIndex()
	{
		_settings.setFeaturesIndex(0);
	}
	
	protected void afterReadParameters() 
	{
		
	}
		
	public ServiceModule getExtraFunctionsModule() 
	{
		return _moduleExtraFunctions;
	}
	
	private final String _cacheFileNameStart;	
	private CarModuleBase _moduleCar;
	private OrdersModuleBase _moduleOrders;
	
	@Override
	public CallbackRequestData create() 
	{
		return new CallbackRequestDataExtra();
	}
	
	@Override
	public DataFactory getFactory()
	{
		return _proxyFactory;
	}
	
	/**
	 * Iterates _modules, so createModules must already have run; each module adds its own async
	 * handlers to the shared map.
	 */
	@Override
	protected void registerAsyncMethods(Map<String, AsyncCallMethod> methods) 
	{
		for(ServiceModule module : _modules)
		{
			module.registerAsyncMethods(methods);
		}
	}
	
	
	@Override
    protected void registerSyncMethods(Map<String, SyncCallMethod> list)
    {
		CxLog.w("registerSyncMethods");
	    // Parameter access delegates to handlers owned by the Params settings object.
	    list.put("Common.GetParam", _settings.methodGetParam);
        list.put("Common.SetParam", _settings.methodSetParam);
	    list.put("Common.CanSetParam", _settings.methodCanSetParam);
	    list.put("Common.IsModulesReady", new SyncCallMethod()
		{
			@Override
			public void perform(ParamValue[] params, ParameterValuesParcelable result)
			{
				result.getValues().add(new ParamValue("Result", isModulesReady()));
			}
		});
	    list.put("Common.IsOnline", new SyncCallMethod()
		{
			@Override
			public void perform(ParamValue[] params, ParameterValuesParcelable result)
			{
				result.getValues().add(new ParamValue("Result", isOnline()));
			}
		});
	    list.put("Taxi.GetCPVersion", new SyncCallMethod()
		{
			@Override
			public void perform(ParamValue[] params, ParameterValuesParcelable result)
			{
				result.getValues().add(new ParamValue("Result", getCPVersion()));
			}
		});
	    list.put("Common.GetTime", new SyncCallMethod()
		{
			@Override
			public void perform(ParamValue[] params, ParameterValuesParcelable result)
			{
				result.getValues().add(new ParamValue("Result", InternalClock.now()));
			}
		});
	    
	    list.put("Common.KeepAlive", new SyncCallMethod()
		{
			@Override
			public void perform(ParamValue[] params, ParameterValuesParcelable result)
			{
				result.getValues().add(new ParamValue("Result", true));
			}
		});
	    // Reports, by priority, a password requirement, then an update requirement, then a failed
	    // module with its cause, or "Нет информации" when the cause is null; with no failure it
	    // returns null.
	    list.put("Common.GetModuleFailure", new SyncCallMethod()
		{
			@Override
			public void perform(ParamValue[] params, ParameterValuesParcelable result)
			{
				String str = null;
				if(_reconnectRequiresPassword)
					str = "Подключение к серверу восстановлено, но требует ввода пароля. Произведите вход в систему";
				else if(_reconnectRequiresUpdate)
					str = "Подключение к серверу восстановлено, но требует обновления. Обновите приложение и повторите вход в систему";
				else
				{
					String failureInfo = getModuleFailureCause();
					str = getFailedModule() == null ? null : "Приложение будет перезапущено из-за ошибки:\n" + (failureInfo == null ? "Нет информации" : failureInfo);
				}
				
				result.getValues().add(new ParamValue("Result", str));
			}
		});
	    
	    list.put("Common.GetModuleProcessingInfo", _methodGetModuleProcessingInfo);
	    
	    // Only triggers the new-order notification and adds no result value.
	    list.put("Taxi.NotifyNewOrder", new SyncCallMethod()
		{
			@Override
			public void perform(ParamValue[] params, ParameterValuesParcelable result) 
			{
				Notifications.onOrderNew();
			}
		});
	    list.put("Taxi.GetIDDriver", new SyncCallMethod()
		{
			@Override
			public void perform(ParamValue[] params, ParameterValuesParcelable result)
			{
				result.getValues().add(new ParamValue("Result", getIDDriver()));
			}
		});
	    
	    list.put("Taxi.GetLogin", new SyncCallMethod()
		{
			@Override
			public void perform(ParamValue[] params, ParameterValuesParcelable result)
			{
				result.getValues().add(new ParamValue("Result", getLogin()));
			}
		});
	    
	    list.put("Taxi.GetPassword", new SyncCallMethod()
		{
			@Override
			public void perform(ParamValue[] params, ParameterValuesParcelable result)
			{
				result.getValues().add(new ParamValue("Result", getPassword()));
			}
		});
	    
	    list.put("Taxi.GetGPSInfo", new SyncCallMethod()
		{
			@Override
			public void perform(ParamValue[] params,	ParameterValuesParcelable result)
			{
				// Without GpsService or a GPS provider, the three names are still returned, just
				// without values, so clients always receive the same keys.
				GpsService gps = GpsService.tryGetInstance();
				if(gps == null || !gps.hasGpsProvider())
				{
					result.getValues().add(new ParamValue("SAT_IN_USE"));
					result.getValues().add(new ParamValue("SAT_TOTAL"));
					result.getValues().add(new ParamValue("SPEED"));
				}else
				{
					
					result.getValues().add(new ParamValue("SAT_IN_USE", gps.getSatellitesInUse()));
					result.getValues().add(new ParamValue("SAT_TOTAL", gps.getSatellitesTotal()));
					result.getValues().add(new ParamValue("SPEED", gps.LastSpeed.get()));
				}
			}
		});
	    
		// Modules register last; because Map.put replaces, a module using one of the names above
		// would override the common handler.
		for(ServiceModule module : _modules)
		{
			module.registerSyncMethods(list);
		}
    }
	
	// --------------------------------- СОХРАНЕНИЕ СЕРЕИАЛИЗАЦИЯ---------------------------------------
	
	private void saveData()
	{
		// Old cache files with this prefix are deleted even when the orders module then declines
		// to write, so a skipped save leaves no cache behind.
		deletePriorCacheFile();
		if(_moduleOrders.shouldWriteToCache())
		{
			// The file name is the prefix, the current epoch milliseconds and ".cxcache";
			// deletePriorCacheFile matches on that prefix and suffix.
			String name = _cacheFileNameStart + new Date().getTime() + ".cxcache";
			CxLog.w("ServiceContent: Writing to cache " + name);
	 	    try
		    {
		    	FileOutputStream fos = _owner.openFileOutput(name, Context.MODE_PRIVATE);
		    	try
		    	{
		    		// Serializes this object through write(); a FileNotFoundException or
		    		// IOException is logged and never propagated, so the periodic cycle continues.
		    		BinaryRWHelper.write(fos, _me);
		    	}finally
		    	{
			    	try {fos.close();} catch (IOException e) {CxLog.w(e, "Error while closing FileOutputStream");}
		    	}
		    } catch (FileNotFoundException e)
		    {	    	
		    	CxLog.w(e, "Unable to save service data. File not found");
		    } catch (IOException ioe)
		    {
		    	CxLog.w(ioe, "Unable to save service data. IO error.");
		    } 
		}
		else
		{
			CxLog.w("ServiceContent: Skipping write to cache");
		}
	}
	

	/**
	 * Lists the app's private files and removes every one that starts with the cache prefix and
	 * ends in ".cxcache"; an empty or null listing deletes nothing.
	 */
	private void deletePriorCacheFile()
	{
		String[] fileNames = _owner.fileList();
		List<String> list = null;

		if(fileNames != null && fileNames.length != 0)
		{
			list = CxCollections.select(fileNames, new ItemSelector<String>()
			{
				@Override public boolean allow(String fileName)
				{
					return fileName != null && fileName.startsWith(_cacheFileNameStart) && fileName.endsWith(".cxcache");
				}
			});
		}
		
		if(list != null)
			for(String curFileName : list)
			{
				CxLog.w("ServiceContent: Deleting old cache file " + curFileName);
				_owner.deleteFile(curFileName);
			}
	}
	
	@Override
	public byte[] getOfflineData()
	{
		return _moduleOrders.getOfflineData();
	}
	
	/**
	 * Writes orders data at the current level, then GPS data into a level obtained from the
	 * writer. read must consume them in the same order; any module failure returns false instead
	 * of throwing.
	 */
	@Override
	public boolean write(DataWriterLevel level) throws IOException
	{
		try
		{
			_moduleOrders.write(level);
		}catch(Throwable t)
		{
			CxLog.w(t, "Unable to save OrdersModule data");
			return false;
		}
		// GPS data goes into a separate level, which is released after writing even when
		// GpsService has no instance and the level stays empty.
		level =  level.getWriter().get();
		if(GpsService.hasInstance())
		{
			try
			{
				GpsService.getInstance().write(level);
			}catch(Throwable t)
			{
				CxLog.w(t, "Unable to save GpsService data");
				return false;
			}
		}
		
        level.release();
		
		return true;
	}
		
	@Override
	public boolean read(DataReaderLevel level) throws IOException
	{
		try
		{
			_moduleOrders.read(level);
		}catch(Throwable t)
		{
			CxLog.w(t, "Unable to load OrdersModule data");
			return false;
		}

		// A null nested reader means the data carries no GPS section; the orders data alone is
		// then accepted and true is returned.
		level = level.getReader().get();
		if(level != null)
		{
			if(GpsService.hasInstance())
			{
				try
				{
					GpsService.getInstance().read(level);
				}catch(Throwable t)
				{
					CxLog.w(t, "Unable to load GpsService data");
					return false;
				}
			}
	        level.release();
		}		
		return true;
	}
	
	protected abstract TAfterLogonInfo readAfterLogonInfo(int cpVersion, DataReaderLevel level) throws IOException;
	protected abstract TTerminalParams getTerminalParams();
	
	private PropertyChangedEventListener<Long> _listenerIDCurrentCar = new PropertyChangedEventListener<Long>() 
	{
		@Override
		public void onPropertyChanged(Long oldValue, Long newValue) 
		{
			refreshUI();
		}
	};
	/**
	 * Refreshes only while CurrentState is 2, 4, 5, 7 or 8; parking changes in other states are
	 * ignored.
	 */
	private PropertyChangedEventListener<Long> _listenerIDCurrentParking = new PropertyChangedEventListener<Long>() 
	{
		@Override
		public void onPropertyChanged(Long oldValue, Long newValue) 
		{	
			Integer state = CurrentState.get();
			switch (state)
			{
				case 2:
				case 7:
				case 8:
				case 5:
				case 4:
					refreshUI();
			}
		}
	};
	
	private PropertyChangedEventListener<Integer> _listenerCurrentState = new PropertyChangedEventListener<Integer>() 
	{
		@Override
		public void onPropertyChanged(Integer oldValue, Integer newValue) 
		{
			// For states 7 and 3, the refresh is skipped while there is no current order; every
			// other state refreshes at once.
			if(newValue == 7 || newValue == 3)
			{
				if(IDCurrentOrder.isNull()) return;
			}
			refreshUI();
		}
	};
	
	private PropertyChangedEventListener<Long> _listenerIDCurrentOrder = new PropertyChangedEventListener<Long>() 
	{
		@Override
		public void onPropertyChanged(Long oldValue, Long newValue) 
		{
			refreshUI();
		}
	};
	
	private PropertyChangedEventListener<Integer> _listenerCurrentOrderState = new PropertyChangedEventListener<Integer>() 
	{
		@Override
		public void onPropertyChanged(Integer oldValue, Integer newValue) 
		{
			refreshUI();
		}
	};
	
	private PropertyChangedEventListener<String> _listenerCurrentOrderInfo = new PropertyChangedEventListener<String>() 
	{
		@Override
		public void onPropertyChanged(String oldValue, String newValue) 
		{
			refreshUI();
		}
	};
	
	private PropertyChangedEventListener<Date> _listenerCurrentOrderStateChangeTime = new PropertyChangedEventListener<Date>() 
	{
		@Override
		public void onPropertyChanged(Date oldValue, Date newValue) 
		{
			refreshUI();
		}
	};
	
	private PropertyChangedEventListener<Double> _listenerCurrentOrderDiscountCardValue = new PropertyChangedEventListener<Double>() 
	{
		@Override
		public void onPropertyChanged(Double oldValue, Double newValue) 
		{
			refreshUI();
		}
	};
	
	private PropertyChangedEventListener<String> _listenerParkingChanged = new PropertyChangedEventListener<String>()
	{
		@Override
		public void onPropertyChanged(String oldValue, String newValue)
		{
			refreshUI();
		}
	};
	
	
	private PropertyChangedEventListener<AddressesInfo> _listenerCurrentOrderAddresses = new PropertyChangedEventListener<AddressesInfo>() 
	{
		@Override
		public void onPropertyChanged(AddressesInfo oldValue, AddressesInfo newValue) 
		{
			refreshUI();
		}
	};
	
	private PropertyChangedEventListener<Date> _listenerCurrentOrderDeliveryTime = new PropertyChangedEventListener<Date>() 
	{
		@Override
		public void onPropertyChanged(Date oldValue, Date newValue) 
		{
			refreshUI();
		}
	};
	
	/**
	 * Runs one save and then always reschedules from the finally block, so an error in saveData
	 * does not stop the five-second cycle; it stops only after close sets the task field to null.
	 */
	class SaveDataTask implements Runnable
	{
		@Override
		public void run() 
		{
			ServiceContent<TAfterLogonInfo, TTerminalParams>.SaveDataTask taskSaveData = _taskSaveData;
			if(taskSaveData == null) return;
			try
			{
				saveData();
			}finally
			{
				scheduleSaveData();
			}
		}
	}
}
