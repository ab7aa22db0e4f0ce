/*
 * Keeps the session's current-order properties in step with the server's orders view and drives a
 * taximeter for that order from the GPS. Every data source (the orders view, the markups catalogue
 * and the order's active markups) reports through delta listeners into onOrdersChanged. That
 * method picks the driver's active order, copies its row into the content, and starts at most one
 * info request and one active-markups load per order ID; replies for an order that is no longer
 * current are dropped by comparing stored IDs. The sync methods read this shared state for the UI,
 * FixOrder stops the taximeter and sends its fare, and write/read/getOfflineData carry the state
 * across restarts. load must run once a connection exists, and stop detaches the listeners.
 */
package am.rocket.driver.taxi.driver.service.v1_2;

import am.rocket.driver.common.data.BinaryRWHelper;
import am.rocket.driver.common.data.DataActionCallback;
import am.rocket.driver.common.data.ParameterValuesParcelable;
import am.rocket.driver.common.service.AsyncCallMethod;
import am.rocket.driver.common.service.CxMainService;
import am.rocket.driver.common.service.CxServerConnection;
import am.rocket.driver.common.service.SyncCallMethod;
import am.rocket.driver.common.utils.CxLog;
import am.rocket.driver.gpsservice.GpsService;
import am.rocket.driver.taxi.driver.data.ActiveMarkupsSet;
import am.rocket.driver.taxi.driver.data.MarkupsSet;
import am.rocket.driver.taxi.driver.data.OrdersSet;
import am.rocket.driver.taxi.driver.service.common.OrdersModuleBase;
import am.rocket.driver.taxi.driver.service.common.ServiceContent;

import android.location.Location;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.DataProxy;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.data.binary.OnReceiveDeltaListener;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.data.communication.RemoteCall;
import ru.cylevel.cx.crossplatform.taxi.data.AcceptedOrderInfo;
import ru.cylevel.cx.crossplatform.taxi.data.ActiveMarkup;
import ru.cylevel.cx.crossplatform.taxi.data.AfterLogonInfo;
import ru.cylevel.cx.crossplatform.taxi.data.Markup;
import ru.cylevel.cx.crossplatform.taxi.data.Order;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ITaximeter;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaxDiscount;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaximetrFactory;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ZonesManager;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.AddressesInfo;
import ru.cylevel.cx.crossplatform.utils.ArraySerializer;
import ru.cylevel.cx.crossplatform.utils.InternalClock;
import ru.cylevel.cx.utils.CxComparer;
import ru.cylevel.cx.utils.PropertyChangedEventListener;

/**
 * The orders of a 1.2 session: the current order's ID and state are its cached state. On a
 * reconnect with the same order, it takes the previous module's state over.
 * The orders view (Taxi.Terminal.Orders) gives the orders in distribution and the driver's current
 * order, whose row the session's CurrentOrder... properties follow. With the current order the
 * server gives its tariff, the client's phone and the driver's rights on it (GetAcceptedOrderInfo);
 * the tariff's taximeter counts the waiting from state Waiting and the trip from state Running with
 * the GPS distance, speed and zone, and the order's active markups, until the order is fixed
 * (FixOrder sends its fare).
 */
public class OrdersModule_1_2<TContent extends ServiceContent<?, ?>> extends OrdersModuleBase {

	/** Above this speed (km/h) while waiting for the client, the driver is warned once. */
	private static final double SPEED_WARNING_KMH = 20;
	/** A planned order is told once when its delivery is this near (minutes). */
	private static final int PLANNED_WARNING_MINUTES = 30;

	protected final TContent _content;
	protected final CxMainService _owner;
	/**
	 * Passed in as given and returned Base64-encoded as ArrivalTimes by GetPlanningParams.
	 */
	protected final NamedItem[] _runOrArrivalTimes;
	/**
	 * Set by _setLoaded when the orders view arrives; while it is null, onOrdersChanged does
	 * nothing.
	 */
	private OrdersSet _orders;
	/** The markups there are, and the active ones of the order _idMarkupsOrder: the taximeter counts them. */
	private MarkupsSet _markups;
	/**
	 * Kept only when its load reply matches _idMarkupsOrder; released and nulled when the current
	 * order goes.
	 */
	private ActiveMarkupsSet _activeMarkups;
	/**
	 * Set before the load starts, so a reply for an older order can be recognised and released.
	 */
	private Long _idMarkupsOrder;
	/**
	 * Filled asynchronously by GetDefaultGroupID; stays null until the reply arrives, or if the
	 * call fails.
	 */
	private Long _idDefaultGroup;
	/** The order the server's info (_orderInfo) is of, and the values of that info by name. */
	private Long _idInfoOrder;
	private final Map<String, Object> _orderInfo = new HashMap<String, Object>();
	/** The taximeter of the order _idTaximeterOrder, made from its tariff (version _tariffVersion). */
	private ITaximeter _taximeter;
	/**
	 * Also guards requestOrderInfo: a taximeter is built only when this differs from the order, so
	 * one carried over or read from the cache is not replaced.
	 */
	private Long _idTaximeterOrder;
	/**
	 * Written to the cache so read can rebuild the taximeter with the same tariff version.
	 */
	private int _tariffVersion;
	/**
	 * True between start and stop; distance updates reach the taximeter only while it is true.
	 */
	private boolean _taximeterRunning;
	/** The area of the taximeter chosen last, by its ID. */
	private Long _currentArea;
	/**
	 * Each warning flag makes its sync method answer true at most once. The speed flag re-arms on
	 * a state change and the planned flag on an order change.
	 */
	private boolean _speedWarningShown;
	private boolean _plannedWarningShown;

	/**
	 * Any insert, update or delete in the orders, markups or active-markups set triggers the same
	 * full recompute.
	 */
	private final OnReceiveDeltaListener _ordersChanged = new OnReceiveDeltaListener() {
		@Override
		public void onDeltaInsert(DataProxy proxy, DataItem item) {
			onOrdersChanged();
		}

		@Override
		public void onDeltaUpdate(DataProxy proxy, DataItem item) {
			onOrdersChanged();
		}

		@Override
		public void onDeltaDelete(DataProxy proxy, DataItem item) {
			onOrdersChanged();
		}
	};
	/** The orders or the markups: their changes are those of the orders. */
	private final DataActionCallback<DataProxy> _setLoaded = new DataActionCallback<DataProxy>() {
		@Override
		public void onSuccess(DataProxy result) {
			// Both main loads share this callback, so the result's type decides which field it
			// fills; anything that is not an OrdersSet is cast to MarkupsSet.
			if (result instanceof OrdersSet)
				_orders = (OrdersSet) result;
			else
				_markups = (MarkupsSet) result;
			// The listener is added before the first recompute, so changes arriving after the load
			// are not missed.
			result.addOnReceiveDelta(_ordersChanged);
			onOrdersChanged();
		}
	};
	private final PropertyChangedEventListener<Double> _distanceChanged = new PropertyChangedEventListener<Double>() {
		@Override
		public void onPropertyChanged(Double oldValue, Double newValue) {
			// Distance reaches the taximeter only while it runs, so GPS distance between trips is
			// not counted.
			if (_taximeter != null && _taximeterRunning && newValue != null)
				_taximeter.setCurrDistance(newValue);
		}
	};
	private final PropertyChangedEventListener<Double> _speedChanged = new PropertyChangedEventListener<Double>() {
		@Override
		public void onPropertyChanged(Double oldValue, Double newValue) {
			// Speed is passed even while stopped, truncated by intValue; for example, 19.8 becomes
			// 19.
			if (_taximeter != null && newValue != null)
				_taximeter.setCurrSpeed(newValue.intValue());
		}
	};
	private final PropertyChangedEventListener<Location> _locationChanged = new PropertyChangedEventListener<Location>() {
		@Override
		public void onPropertyChanged(Location oldValue, Location newValue) {
			// The zone manager gets every location fix, whether or not a taximeter exists.
			if (newValue != null)
				ZonesManager.getInstance().setCurrentPosition(newValue.getLatitude(), newValue.getLongitude());
		}
	};

	/**
	 * The roadside tariff is carried over from any previous module. The taximeter is carried over
	 * only from a 1.2 module whose taximeter belongs to the content's current order; otherwise
	 * this module starts without one.
	 */
	public OrdersModule_1_2(TContent content, OrdersModuleBase previous, CxMainService owner, NamedItem[] runOrArrivalTimes) {
		_content = content;
		_owner = owner;
		_runOrArrivalTimes = runOrArrivalTimes;
		if (previous != null)
			getIDRoadsideOrderTaxTariffProperty().set(previous.getIDRoadsideOrderTaxTariffProperty().get());
		if (previous instanceof OrdersModule_1_2) {
			OrdersModule_1_2<?> module = (OrdersModule_1_2<?>) previous;
			// For example, a previous taximeter of order 42 with IDCurrentOrder 42 is kept. With
			// current order 43 it is dropped, and a new one comes from GetAcceptedOrderInfo.
			if (module._taximeter != null && CxComparer.isEqual(module._idTaximeterOrder, content.IDCurrentOrder.get())) {
				_taximeter = module._taximeter;
				_idTaximeterOrder = module._idTaximeterOrder;
				_tariffVersion = module._tariffVersion;
				_taximeterRunning = module._taximeterRunning;
				_currentArea = module._currentArea;
			}
		}
	}

	/**
	 * Once the session's connection exists: the orders view is loaded, the default group asked
	 * for, and the taximeter follows the GPS.
	 */
	public void load() {
		CxServerConnection connection = _owner.getConnection();
		// Both loads report through _setLoaded and may arrive in either order; onOrdersChanged
		// runs after each of them.
		connection.getDataProxyRepository().load("Taxi.Order", "Taxi.Terminal.Orders", false, null, _setLoaded);
		connection.getDataProxyRepository().load("Taxi.Markup", "Taxi.Markups", false, null, _setLoaded);
		_content.startRemoteCall(new RemoteCall(UUID.randomUUID(), "Taxi.GetDefaultGroupID") {
			@Override
			public void processResult(ParamValue[] values, byte[] rawData) {
				// The first returned value is taken as the group ID and is expected to be a Long.
				_idDefaultGroup = (Long) values[0].getValue();
				_content.refreshUI();
			}

			@Override
			public void processError(String message, boolean isConnectionError) {
				CxLog.w("OrdersModule: unable to get the default group ({0})", message);
			}
		});
		// Without a GPS service instance, nothing is registered and the taximeter gets no distance
		// or speed updates from here.
		GpsService gps = GpsService.tryGetInstance();
		if (gps != null) {
			gps.TrackedDistance.register(_distanceChanged);
			gps.LastSpeed.register(_speedChanged);
			gps.LastLocation.register(_locationChanged);
		}
	}

	@Override
	public void stop() {
		// Removes the same listener objects that load and the set callbacks added, so no further
		// deltas or GPS changes reach this module.
		OrdersSet orders = _orders;
		if (orders != null)
			orders.removeOnReceiveDelta(_ordersChanged);
		if (_markups != null)
			_markups.removeOnReceiveDelta(_ordersChanged);
		if (_activeMarkups != null)
			_activeMarkups.removeOnReceiveDelta(_ordersChanged);
		GpsService gps = GpsService.tryGetInstance();
		if (gps != null) {
			gps.TrackedDistance.unregister(_distanceChanged);
			gps.LastSpeed.unregister(_speedChanged);
			gps.LastLocation.unregister(_locationChanged);
		}
	}

	/**
	 * The driver's order in the view (the one in a state a driver works on), or null.
	 */
	private Order findCurrentOrder() {
		// Works on a local copy of the field. The first order whose driver is this session's
		// driver and whose state counts as active wins, so if several match, the view's order
		// decides.
		OrdersSet orders = _orders;
		if (orders == null)
			return null;
		for (Order order : orders.getItems())
			if (CxComparer.isEqual(order.IDDriver, _content.getIDDriver()) && Order.States.isActive(order.State))
				return order;
		return null;
	}

	/**
	 * The session's current order follows the view; the list of orders is shown anew.
	 */
	private void onOrdersChanged() {
		// Nothing is decided before the orders view loads, so a current order restored from the
		// cache is kept until then.
		if (_orders == null)
			return;
		Order order = findCurrentOrder();
		// With no active order for the driver, the current order and everything tied to it are
		// cleared, and only when one is set.
		if (order == null) {
			if (!_content.IDCurrentOrder.isNull())
				clearCurrentOrder();
		} else {
			// Another order: what was of the previous one goes.
			if (!CxComparer.isEqual(_content.IDCurrentOrder.get(), order.ID)) {
				// Clearing first drops the old taximeter, info and markups, so none of them
				// carries over into the new order.
				if (!_content.IDCurrentOrder.isNull())
					clearCurrentOrder();
				// A new order may raise the planned-delivery warning again.
				_plannedWarningShown = false;
			}
			// Compared before CurrentOrderState is overwritten below; any state change re-arms the
			// speed warning.
			if (!CxComparer.isEqual(_content.CurrentOrderState.get(), order.State))
				_speedWarningShown = false;
			_content.CurrentOrderUUID.set(order.getUUID());
			_content.CurrentOrderInfo.set(order.Info);
			_content.CurrentOrderStateChangeTime.set(order.StateChangeTime);
			_content.CurrentOrderDeliveryTime.set(order.DeliveryTime);
			_content.CurrentOrderAddresses.set(order.Addresses);
			_content.CurrentOrderNotifyResult.set(order.NotifyResult);
			_content.CurrentOrderIDDiscountCard.set(order.IDDiscountCard);
			_content.CurrentOrderDiscountCardName.set(order.DiscountCardName);
			_content.CurrentOrderDiscountMaxPercent.set(order.DiscountPercent);
			_content.CurrentOrderDiscountMaxSummWriteOff.set(order.DiscountMaxSum);
			// A running order's cost is the taximeter's until the server has one.
			if (order.Cost != null)
				_content.CurrentOrderCost.set(order.Cost);
			// applyStateToTaximeter below reads the state from the content, so it must be set
			// before that call.
			_content.CurrentOrderState.set(order.State);
			_content.IDCurrentOrder.set(order.ID);
			// Each request runs once per order ID: the stored ID is set when the request starts,
			// so repeated deltas do not resend it.
			if (!CxComparer.isEqual(_idInfoOrder, order.ID))
				requestOrderInfo(order.ID);
			if (!CxComparer.isEqual(_idMarkupsOrder, order.ID))
				loadActiveMarkups(order.ID);
			// Runs on every change, so the taximeter follows state moves such as Waiting to
			// Running.
			applyStateToTaximeter();
		}
		// Refreshes the UI in both branches, so a change only in the orders in distribution is
		// shown too.
		_content.refreshUI();
	}

	private void clearCurrentOrder() {
		// Stopped before it is dropped, so GPS tracking is turned off as well.
		stopTaximeter();
		_taximeter = null;
		_idTaximeterOrder = null;
		_currentArea = null;
		_idInfoOrder = null;
		_orderInfo.clear();
		_idMarkupsOrder = null;
		// The order's active-markups set is detached and released, because the next order loads
		// its own.
		if (_activeMarkups != null) {
			_activeMarkups.removeOnReceiveDelta(_ordersChanged);
			_activeMarkups.release();
			_activeMarkups = null;
		}
		_content.IDCurrentOrder.set(null);
		_content.CurrentOrderUUID.set(null);
		_content.CurrentOrderState.set(null);
		_content.CurrentOrderInfo.set(null);
		_content.CurrentOrderStateChangeTime.set(null);
		_content.CurrentOrderDeliveryTime.set(null);
		_content.CurrentOrderAddresses.set(null);
		_content.CurrentOrderCost.set(null);
		_content.CurrentOrderNotifyResult.set(null);
		_content.CurrentOrderIDDiscountCard.set(null);
		_content.CurrentOrderDiscountCardName.set(null);
		_content.CurrentOrderDiscountMaxPercent.set(null);
		_content.CurrentOrderDiscountMaxSummWriteOff.set(null);
	}

	/**
	 * The server's info of the order: its tariff (a taximeter is made of it unless the order has one
	 * already), the client's phone and the rights.
	 */
	private void requestOrderInfo(final long idOrder) {
		// Set before the call. The reply and error handlers compare against it, so a late reply
		// for an earlier order is ignored.
		_idInfoOrder = idOrder;
		_content.startRemoteCall(new RemoteCall(UUID.randomUUID(), "Taxi.GetAcceptedOrderInfo", new ParamValue("IDOrder", idOrder)) {
			@Override
			public void processResult(ParamValue[] values, byte[] rawData) {
				if (!CxComparer.isEqual(_idInfoOrder, idOrder))
					return;
				// Every returned value is stored by name, replacing the previous info entirely.
				_orderInfo.clear();
				for (ParamValue value : values)
					_orderInfo.put(value.getName(), value.getValue());
				byte[] data = (byte[]) _orderInfo.get("Data");
				Integer version = (Integer) _orderInfo.get("TariffVersion");
				// A taximeter is built only when there are tariff data and a version and none
				// exists for this order yet, for example one carried over or read from the cache.
				if (data != null && version != null && !CxComparer.isEqual(_idTaximeterOrder, idOrder)) {
					try {
						AcceptedOrderInfo info = new AcceptedOrderInfo(true, version);
						BinaryRWHelper.read(data, info);
						// If the data hold no tariff, the taximeter and _idTaximeterOrder both
						// become null and the order runs without one.
						_taximeter = info.getTaxTariff() == null ? null : TaximetrFactory.CreateTaximetr(version, info.getTaxTariff());
						_tariffVersion = version;
						_idTaximeterOrder = _taximeter == null ? null : idOrder;
						_taximeterRunning = false;
						// The new taximeter catches up with the order's state at once; for
						// example, it starts if the order is already Running.
						applyStateToTaximeter();
					} catch (IOException e) {
						CxLog.w(e, "OrdersModule: unable to read the tariff of the order {0}", idOrder);
					}
				}
				_content.refreshUI();
			}

			@Override
			public void processError(String message, boolean isConnectionError) {
				CxLog.w("OrdersModule: unable to get the info of the order {0} ({1})", idOrder, message);
				// Clearing the ID lets the next orders change ask again. If another order became
				// current meanwhile, its ID is left untouched.
				if (CxComparer.isEqual(_idInfoOrder, idOrder))
					_idInfoOrder = null;
			}
		});
	}

	/**
	 * The active markups of the order; their changes are those of the orders.
	 */
	private void loadActiveMarkups(final long idOrder) {
		// Same stale-reply guard as in requestOrderInfo; the order is passed to the view as
		// inIDOrder.
		_idMarkupsOrder = idOrder;
		_owner.getConnection().getDataProxyRepository().load("Taxi.ActiveMarkup", "Taxi.Markups.Active", true,
				new ParameterValuesParcelable(new ParamValue("inIDOrder", idOrder)), new DataActionCallback<ActiveMarkupsSet>() {
			@Override
			public void onSuccess(ActiveMarkupsSet result) {
				// A set that arrives for an order that is no longer current is released instead of
				// kept.
				if (!CxComparer.isEqual(_idMarkupsOrder, idOrder)) {
					result.release();
					return;
				}
				_activeMarkups = result;
				result.addOnReceiveDelta(_ordersChanged);
				// Recomputes so the taximeter picks up the newly loaded markups.
				onOrdersChanged();
			}
		});
	}

	/**
	 * The taximeter counts the order's active markups, once both sets are there.
	 */
	private void applyMarkups() {
		// Needs both the markups catalogue and the order's active set; it is reached only from
		// applyStateToTaximeter, which has already checked for a taximeter.
		if (_markups == null || _activeMarkups == null)
			return;
		List<Markup> markups = new ArrayList<Markup>();
		for (ActiveMarkup active : _activeMarkups.getInnerList()) {
			// Active markups whose ID is missing from the catalogue are skipped.
			Markup markup = (Markup) _markups.getDataItemByID(active.IDMarkup);
			if (markup != null)
				markups.add(markup);
		}
		// The whole list is replaced each time, so a markup removed from the active set also drops
		// out of the taximeter.
		_taximeter.SetMarkups(markups.toArray(new Markup[0]));
	}

	/**
	 * The taximeter counts the waiting in state Waiting and the trip in states Running and Standby;
	 * it stops once the order is fixed (Payment).
	 */
	private void applyStateToTaximeter() {
		// Reads the state from the content, so callers must set it first.
		Integer state = _content.CurrentOrderState.get();
		if (_taximeter == null || state == null)
			return;
		// waitingStart is called on every change while the order is Waiting, not only when it
		// enters that state.
		if (state == Order.States.Waiting)
			_taximeter.waitingStart();
		else if (state == Order.States.Running || state == Order.States.Standby) {
			// Also for a taximeter restored running: its cache has no discount.
			Double discount = _content.CurrentOrderDiscountMaxPercent.get();
			if (discount != null) {
				Double maxSum = _content.CurrentOrderDiscountMaxSummWriteOff.get();
				// A missing maximum write-off counts as 0 in the discount.
				_taximeter.SetDiscount(new TaxDiscount(discount, maxSum == null ? 0 : maxSum));
			}
			// Discount and markups are reapplied on every change in Running or Standby, even when
			// the taximeter already runs.
			applyMarkups();
			// An already running taximeter skips the start steps below, so its distance is not
			// reset.
			if (_taximeterRunning)
				return;
			GpsService gps = GpsService.tryGetInstance();
			if (gps != null) {
				// Tracking restarts for a fresh trip distance, and the taximeter is seeded with
				// the tracked distance, or 0 if there is none.
				gps.restartTracking();
				Double distance = gps.TrackedDistance.get();
				_taximeter.setCurrDistance(distance == null ? 0 : distance);
			}
			_taximeter.start();
			_taximeterRunning = true;
		} else if (state == Order.States.Payment)
			stopTaximeter();
	}

	private void stopTaximeter() {
		// Does nothing unless the taximeter runs, so repeated Payment deltas stop GPS tracking
		// only once.
		if (_taximeter != null && _taximeterRunning) {
			_taximeter.stop();
			_taximeterRunning = false;
			GpsService gps = GpsService.tryGetInstance();
			if (gps != null)
				gps.stopTracking();
		}
	}

	private Object getOrderInfo(String name) {
		// Info of another order counts as absent; for example, info of order 42 gives null once
		// the current order is 43.
		return CxComparer.isEqual(_idInfoOrder, _content.IDCurrentOrder.get()) ? _orderInfo.get(name) : null;
	}

	private static String toBase64(final BinarySerializable[] items) {
		try {
			// Serialises the array into bytes with ArraySerializer and encodes them as standard
			// Base64; a write failure is logged and gives null.
			return Base64.getEncoder().encodeToString(BinaryRWHelper.write(level -> {
				ArraySerializer.write(items, level);
				return true;
			}));
		} catch (IOException e) {
			CxLog.w(e, "OrdersModule: unable to write items");
			return null;
		}
	}

	/**
	 * The fare: the server's cost once the order is fixed, else the taximeter's.
	 */
	private Double getCost() {
		Double cost = _content.CurrentOrderCost.get();
		// For example, while running with a server cost of 500, this returns the taximeter's fare.
		// Once stopped with 500 from the server, it returns 500. With no server cost yet, the
		// taximeter's fare is returned.
		if (_taximeter != null && (_taximeterRunning || cost == null))
			return _taximeter.getCost();
		return cost;
	}

	private static void result(ParameterValuesParcelable result, Object value) {
		// Adds the single value under the name Result, the shape most sync methods answer with.
		result.getValues().add(new ParamValue("Result", value));
	}

	@Override
	public void registerSyncMethods(Map<String, SyncCallMethod> methods) {
		methods.put("Taxi.GetOrders", (params, result) -> {
			List<Order> orders = new ArrayList<Order>();
			// Offers only orders in distribution that have no driver; an unloaded view gives an
			// empty array, which is still encoded.
			if (_orders != null)
				for (Order order : _orders.getItems())
					if (order.State == Order.States.InDistribution && order.IDDriver == null)
						orders.add(order);
			result(result, toBase64(orders.toArray(new Order[0])));
		});
		methods.put("Taxi.GetDefaultGroupID", (params, result) -> result(result, _idDefaultGroup));
		methods.put("Taxi.GetArrivalTimes", (params, result) -> result(result, toBase64(_content.getAfterLogonInfo().ArrivalTimes)));
		methods.put("Taxi.GetPlanningParams", (params, result) -> {
			Object info = _content.getAfterLogonInfo();
			// Parkings are taken only when the after-logon info is this AfterLogonInfo type;
			// otherwise null is passed to toBase64.
			result.getValues().add(new ParamValue("ParkingsList", toBase64(info instanceof AfterLogonInfo ? ((AfterLogonInfo) info).Parkings : null)));
			result.getValues().add(new ParamValue("ArrivalTimes", toBase64(_runOrArrivalTimes)));
		});
		methods.put("Taxi.GetCurrentOrder", (params, result) -> result(result, _content.IDCurrentOrder.get()));
		methods.put("Taxi.GetCurrentOrderState", (params, result) -> result(result, _content.CurrentOrderState.get()));
		methods.put("Taxi.GetCurrentOrderInfo", (params, result) -> result(result, _content.CurrentOrderInfo.get()));
		methods.put("Taxi.GetCurrentOrderStateChangeTime", (params, result) -> result(result, _content.CurrentOrderStateChangeTime.get()));
		methods.put("Taxi.GetCurrentOrderDeliveryTime", (params, result) -> result(result, _content.CurrentOrderDeliveryTime.get()));
		methods.put("Taxi.GetCurrentOrderCost", (params, result) -> result(result, getCost()));
		methods.put("Taxi.GetCurrentOrderDiscountedCost", (params, result) -> {
			Double cost = getCost();
			Double percent = _content.CurrentOrderDiscountMaxPercent.get();
			// Without a taximeter, a server cost and a percent go through TaxDiscount.CalcSumm,
			// with a missing max sum counting as 0. With a taximeter, the cost is returned as it
			// is.
			Double maxSum = _content.CurrentOrderDiscountMaxSummWriteOff.get();
			// the taximeter's fare has the discount already
			result(result, cost == null || percent == null || _taximeter != null ? cost : new TaxDiscount(percent, maxSum == null ? 0 : maxSum).CalcSumm(cost));
		});
		methods.put("Taxi.HasDiscountCard", (params, result) -> result(result, !_content.CurrentOrderIDDiscountCard.isNull()));
		methods.put("Taxi.GetCurrentOrderAddresses", (params, result) -> {
			AddressesInfo addresses = _content.CurrentOrderAddresses.get();
			// Destinations are joined by newlines with none before the first, so A and B give
			// "A\nB". No addresses give an empty text and a null DELIVERY.
			StringBuilder destinations = new StringBuilder();
			if (addresses != null && addresses.Destinations != null)
				for (int i = 0; i < addresses.Destinations.length; i++)
					destinations.append(i == 0 ? "" : "\n").append(addresses.Destinations[i].Address);
			result.getValues().add(new ParamValue("DELIVERY", addresses == null || addresses.Delivery == null ? null : addresses.Delivery.Address));
			result.getValues().add(new ParamValue("DESTINATIONS", destinations.toString()));
		});
		methods.put("Taxi.GetClientNotificationInfo", (params, result) -> {
			Integer notifyResult = _content.CurrentOrderNotifyResult.get();
			// A null result gives an empty text, 1 gives the first fixed text, and any other value
			// gives the second.
			result(result, notifyResult == null ? "" : notifyResult == 1 ? "Клиент оповещён" : "Не удалось оповестить клиента");
		});
		methods.put("Taxi.NeedSpeedWarning", (params, result) -> {
			GpsService gps = GpsService.tryGetInstance();
			Double speed = gps == null ? null : gps.LastSpeed.get();
			// Warns only in state Waiting above 20 km/h, and only once per state; the flag is set
			// whenever the answer is true.
			boolean warn = !_speedWarningShown && CxComparer.isEqual(_content.CurrentOrderState.get(), Order.States.Waiting) && speed != null
					&& speed > SPEED_WARNING_KMH;
			_speedWarningShown |= warn;
			result(result, warn);
		});
		methods.put("Taxi.NeedPlannedWarning", (params, result) -> {
			Date delivery = _content.CurrentOrderDeliveryTime.get();
			// For example, 29 minutes (1,740,000 ms) before delivery in MovingTo warns and 31
			// minutes does not. A delivery time already past gives a negative gap and also warns.
			boolean warn = !_plannedWarningShown && delivery != null && CxComparer.isEqual(_content.CurrentOrderState.get(), Order.States.MovingTo)
					&& delivery.getTime() - InternalClock.now().getTime() < PLANNED_WARNING_MINUTES * 60000L;
			_plannedWarningShown |= warn;
			result(result, warn);
		});
		methods.put("Taxi.GetClientPhone", (params, result) -> result(result, getOrderInfo("ClientPhone")));
		// One method per right, each true only if the current order's info holds Boolean true
		// under that name; missing info gives false.
		for (String right : new String[] { "CanCancelOrderByDriver", "CanCancelOrderByClient", "CanCloseOrderUnpaid", "CanSetOrderCost",
				"CanSkipOrdersStates", "CanDirectCallToClient" })
			methods.put("Taxi." + right, (params, result) -> result(result, Boolean.TRUE.equals(getOrderInfo(right))));
		methods.put("Taxi.HasTaximeter", (params, result) -> result(result, _taximeter != null));
		methods.put("Taxi.IsTaximeterActive", (params, result) -> result(result, _taximeter != null && _taximeterRunning));
		methods.put("Taxi.HasTaximeterAreas", (params, result) -> result(result, _taximeter != null && !_taximeter.GetAreaList().isEmpty()));
		methods.put("Taxi.GetTaximeterValues", (params, result) -> {
			result.getValues().add(new ParamValue("COST", getCost()));
			result.getValues().add(new ParamValue("DISTANCE", _taximeter == null ? null : _taximeter.GetDistanceKm()));
			result.getValues().add(new ParamValue("MINUTES", _taximeter == null ? null : _taximeter.GetRunTimeMinuts()));
		});
		methods.put("Taxi.GetTaximeterAreasInfo", (params, result) -> {
			// GetAreaList is a raw Vector of NamedItem. Without a taximeter it is empty and
			// DATA_BASE64 is null.
			Vector areas = _taximeter == null ? new Vector() : _taximeter.GetAreaList();
			NamedItem current = getCurrentArea();
			result.getValues().add(new ParamValue("CURRENT", current == null ? null : current.ID));
			result.getValues().add(new ParamValue("DATA_BASE64", areas.isEmpty() ? null : toBase64((NamedItem[]) areas.toArray(new NamedItem[0]))));
		});
		methods.put("Taxi.GetCurrentAreaName", (params, result) -> {
			NamedItem current = getCurrentArea();
			result(result, current == null ? "Не выбран" : current.Name);
		});
		methods.put("Taxi.GetAvailableAreasText", (params, result) -> {
			StringBuilder text = new StringBuilder();
			if (_taximeter != null)
				for (Object area : _taximeter.GetAreaList())
					text.append(text.length() == 0 ? "" : ", ").append(((NamedItem) area).Name);
			result(result, text.toString());
		});
		methods.put("Taxi.SetCurrentArea", (params, result) -> {
			// The first parameter is the area ID. The answer is true whenever a taximeter exists,
			// even when no ID was given.
			Long id = params.length == 0 ? null : (Long) params[0].getValue();
			if (_taximeter != null && id != null) {
				_taximeter.setCurrArea(id);
				_currentArea = id;
			}
			result(result, _taximeter != null);
		});
	}

	/**
	 * Looks the stored area ID up in the taximeter's list; gives null when there is no taximeter,
	 * no area chosen, or the area is not listed.
	 */
	private NamedItem getCurrentArea() {
		if (_taximeter == null || _currentArea == null)
			return null;
		for (Object area : _taximeter.GetAreaList())
			if (((NamedItem) area).ID == _currentArea)
				return (NamedItem) area;
		return null;
	}

	@Override
	public void registerAsyncMethods(Map<String, AsyncCallMethod> methods) {
		// The taximeter stops and its fare goes with the request; an order without one has its
		// cost on the server.
		methods.put("Taxi.FixOrder", (taskID, params) -> {
			List<ParamValue> values = new ArrayList<ParamValue>();
			// Stopping first freezes the cost, distance and minutes sent with the request, and
			// ends GPS tracking.
			if (_taximeter != null) {
				stopTaximeter();
				values.add(new ParamValue("Cost", _taximeter.getCost()));
				values.add(new ParamValue("Distance", _taximeter.GetDistanceKm()));
				values.add(new ParamValue("Minutes", _taximeter.GetRunTimeMinuts()));
			}
			// Passes the caller's task ID on, with an empty value list when there is no taximeter.
			_content.startRemoteCall(taskID, "Taxi.FixOrder", values.toArray(new ParamValue[0]));
		});
	}

	@Override
	public boolean shouldWriteToCache() {
		// Nothing is cached while there is no current order.
		return !_content.IDCurrentOrder.isNull();
	}

	/**
	 * The current order, its state and its cost, then the taximeter: its tariff's version (null
	 * for none), whether it runs, its area and, in a level, its own state.
	 */
	@Override
	public void write(DataWriterLevel level) throws IOException {
		// The field order here must match read exactly: order, state, cost, version, running,
		// area, then the nested level.
		level.putNLong(_content.IDCurrentOrder.get());
		level.putNInt(_content.CurrentOrderState.get());
		level.putNDouble(_content.CurrentOrderCost.get());
		ITaximeter taximeter = _taximeter;
		level.putNInt(taximeter == null ? null : _tariffVersion);
		level.putBool(_taximeterRunning);
		level.putNLong(_currentArea);
		// The nested level is written even without a taximeter, so read always finds it; it is
		// released once filled.
		DataWriterLevel taximeterLevel = level.getWriter().get();
		if (taximeter != null)
			taximeter.write(taximeterLevel);
		taximeterLevel.release();
	}

	/**
	 * Takes the cached state only when it is of the session's current order; a running taximeter
	 * has the GPS tracking on again.
	 */
	@Override
	public void read(DataReaderLevel level) throws IOException {
		// Every field is read before the order check, so the whole entry is consumed even when it
		// is then ignored.
		Long idOrder = level.readNLong();
		Integer state = level.readNInt();
		Double cost = level.readNDouble();
		Integer tariffVersion = level.readNInt();
		boolean running = level.readBool();
		Long currentArea = level.readNLong();
		DataReaderLevel taximeterLevel = level.getReader().get();
		ITaximeter taximeter = null;
		if (taximeterLevel != null) {
			// A taximeter is rebuilt only when a version was written, that is, when one existed.
			if (tariffVersion != null)
				taximeter = TaximetrFactory.CreateTaximetr(tariffVersion, true, taximeterLevel);
			taximeterLevel.release();
		}
		// A cache entry for another order, or for none, is ignored; for example, cached 42 with
		// current order 43 keeps the fresh state.
		if (idOrder == null || !idOrder.equals(_content.IDCurrentOrder.get())) {
			CxLog.w("OrdersModule: cached order {0} is not the current one", idOrder);
			return;
		}
		// State and cost are restored even when no taximeter was stored.
		_content.CurrentOrderState.set(state);
		_content.CurrentOrderCost.set(cost);
		if (taximeter != null) {
			_taximeter = taximeter;
			_tariffVersion = tariffVersion;
			_idTaximeterOrder = idOrder;
			_taximeterRunning = running;
			_currentArea = currentArea;
			// A running trip goes on from the distance the session's GPS block restores.
			GpsService gps = GpsService.tryGetInstance();
			if (running && gps != null)
				gps.startTracking();
		}
	}

	@Override
	public byte[] getOfflineData() {
		try {
			// Offline data use the same layout as the cache entry, through write; a write failure
			// gives null.
			return BinaryRWHelper.write(level -> {
				write(level);
				return true;
			});
		} catch (IOException e) {
			CxLog.w(e, "OrdersModule: unable to write offline data");
			return null;
		}
	}
}
