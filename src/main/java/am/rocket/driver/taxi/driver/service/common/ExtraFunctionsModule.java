package am.rocket.driver.taxi.driver.service.common;

import am.rocket.driver.common.service.AsyncCallMethod;
import am.rocket.driver.common.service.ServiceModuleBase;
import am.rocket.driver.common.service.SyncCallMethod;

import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.data.communication.RemoteCall;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.AfterLogonInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.TerminalParams;
import ru.cylevel.cx.utils.Action2;

/**
 * Functions of the session beyond orders and cars: the parkings (the driver's current one among
 * them) and the driver's tariff plans. The server answers with them as raw data; the last answer is
 * kept as Base64 text for the pages' sync calls.
 */
public class ExtraFunctionsModule<TAfterLogonInfo extends AfterLogonInfo, TTerminalParams extends TerminalParams, TContent extends ServiceContent<TAfterLogonInfo, TTerminalParams>>
		extends ServiceModuleBase {

	protected final TContent _content;
	/** The parkings (ParkingInfo collection) of the last Taxi.GetParkings; null once out of date. */
	private volatile String _parkings;
	/** The driver's plans (TariffsPlanInfo) of the last answer about them. */
	private volatile String _tariffs;

	public ExtraFunctionsModule(TContent content) {
		_content = content;
	}

	@Override
	public void registerSyncMethods(Map<String, SyncCallMethod> methods) {
		methods.put("Taxi.GetParkingsSync", (params, result) -> result.getValues().add(new ParamValue("Result", _parkings)));
		methods.put("Taxi.GetIDCurrentParking", (params, result) -> result.getValues().add(new ParamValue("Result", _content.IDCurrentParking.get())));
		methods.put("Taxi.GetTariffsSync", (params, result) -> result.getValues().add(new ParamValue("Result", _tariffs)));
	}

	@Override
	public void registerAsyncMethods(Map<String, AsyncCallMethod> methods) {
		methods.put("Taxi.GetParkings", (taskID, params) -> startRemoteCall(taskID, "Taxi.GetParkings", params, (values, data) -> {
			_parkings = toBase64(data);
			for (ParamValue value : values)
				if ("IDCurrentParking".equals(value.getName()))
					_content.IDCurrentParking.set((Long) value.getValue());
		}));
		// ID, Name
		methods.put("Taxi.SetParking", (taskID, params) -> startRemoteCall(taskID, "Taxi.SetParking", params, (values, data) -> {
			// The cars of the parkings have changed: the list is read again
			_parkings = null;
			_content.CurrentParkingInfo.set((String) params[1].getValue());
			_content.IDCurrentParking.set((Long) params[0].getValue());
		}));
		// Each answer is the driver's plans as they are now
		Action2<ParamValue[], byte[]> keepTariffs = (values, data) -> _tariffs = toBase64(data);
		methods.put("Taxi.GetTariffs", (taskID, params) -> startRemoteCall(taskID, "Taxi.GetTariffs", params, keepTariffs));
		methods.put("Taxi.BuyTariffPlan", (taskID, params) -> startRemoteCall(taskID, "Taxi.BuyTariffPlan", params, keepTariffs));
		methods.put("Taxi.SetActivePlan", (taskID, params) -> startRemoteCall(taskID, "Taxi.SetActivePlan", params, keepTariffs));
	}

	/**
	 * Sends the call to the server; its answer is taken in (keep) before it goes on to the UI's
	 * task.
	 */
	private void startRemoteCall(final UUID taskID, String methodName, ParamValue[] params, final Action2<ParamValue[], byte[]> keep) {
		_content.startRemoteCall(new RemoteCall(taskID, methodName, params) {
			@Override
			public void processResult(ParamValue[] values, byte[] rawData) {
				keep.perform(values, rawData);
				_content._owner.callSuccess(taskID, values, rawData);
			}

			@Override
			public void processError(String message, boolean isConnectionError) {
				_content._owner.callFailed(taskID, message, false);
			}
		});
	}

	private static String toBase64(byte[] data) {
		return data == null || data.length == 0 ? null : Base64.getEncoder().encodeToString(data);
	}
}
