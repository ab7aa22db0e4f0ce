package am.rocket.driver.taxi.driver.service.v1_2;

import am.rocket.driver.common.data.BinaryRWHelper;
import am.rocket.driver.common.service.CxMainService;
import am.rocket.driver.common.utils.CxLog;
import am.rocket.driver.taxi.driver.service.common.OrdersModuleBase;
import am.rocket.driver.taxi.driver.service.common.ServiceContent;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;

/**
 * The orders of a 1.2 session: the current order's ID and state are its cached state. On a
 * reconnect with the same order, it takes the previous module's state over.
 */
public class OrdersModule_1_2<TContent extends ServiceContent<?, ?>> extends OrdersModuleBase {

	protected final TContent _content;
	protected final CxMainService _owner;
	protected final NamedItem[] _runOrArrivalTimes;

	public OrdersModule_1_2(TContent content, OrdersModuleBase previous, CxMainService owner, NamedItem[] runOrArrivalTimes) {
		_content = content;
		_owner = owner;
		_runOrArrivalTimes = runOrArrivalTimes;
		if (previous != null)
			getIDRoadsideOrderTaxTariffProperty().set(previous.getIDRoadsideOrderTaxTariffProperty().get());
	}

	@Override
	public boolean shouldWriteToCache() {
		return !_content.IDCurrentOrder.isNull();
	}

	/**
	 * The current order, its state and its cost.
	 */
	@Override
	public void write(DataWriterLevel level) throws IOException {
		level.putNLong(_content.IDCurrentOrder.get());
		level.putNInt(_content.CurrentOrderState.get());
		level.putNDouble(_content.CurrentOrderCost.get());
	}

	/**
	 * Takes the cached state only when it is of the session's current order.
	 */
	@Override
	public void read(DataReaderLevel level) throws IOException {
		Long idOrder = level.readNLong();
		Integer state = level.readNInt();
		Double cost = level.readNDouble();
		if (idOrder == null || !idOrder.equals(_content.IDCurrentOrder.get())) {
			CxLog.w("OrdersModule: cached order {0} is not the current one", idOrder);
			return;
		}
		_content.CurrentOrderState.set(state);
		_content.CurrentOrderCost.set(cost);
	}

	@Override
	public byte[] getOfflineData() {
		try {
			return BinaryRWHelper.write((BinarySerializable) level -> {
				write(level);
				return true;
			});
		} catch (IOException e) {
			CxLog.w(e, "OrdersModule: unable to write offline data");
			return null;
		}
	}
}
