package am.rocket.driver.taxi.driver.service.common;

import am.rocket.driver.common.data.BinaryRWHelper;
import am.rocket.driver.common.data.ParameterValuesParcelable;
import am.rocket.driver.common.service.ServiceModuleBase;
import am.rocket.driver.common.service.SyncCallMethod;
import am.rocket.driver.common.utils.CxLog;

import java.io.IOException;
import java.util.Base64;
import java.util.Map;

import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.AfterLogonInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.TerminalParams;
import ru.cylevel.cx.crossplatform.utils.ArraySerializer;

/**
 * Functions of the session beyond orders and cars: the driver's chat (whether he may write, his
 * message templates) and the markups of his order (whether he may change them), as the terminal's
 * parameters allow. Messages and markups themselves go to the server's own methods
 * (Taxi.AddChatMessage, Taxi.AddMarkup, Taxi.RemoveMarkup), which the content calls remotely.
 */
public class ExtraFunctionsModule<TAfterLogonInfo extends AfterLogonInfo, TTerminalParams extends TerminalParams, TContent extends ServiceContent<TAfterLogonInfo, TTerminalParams>>
		extends ServiceModuleBase {

	protected final TContent _content;

	public ExtraFunctionsModule(TContent content) {
		_content = content;
	}

	@Override
	public void registerSyncMethods(Map<String, SyncCallMethod> methods) {
		methods.put("Taxi.CanSendMessages", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params, ParameterValuesParcelable result) {
				result.getValues().add(new ParamValue("Result", _content.Params.get().CanSendMessages));
			}
		});
		methods.put("Taxi.HasDriverChatTemplates", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params, ParameterValuesParcelable result) {
				NamedItem[] templates = _content.Params.get().ChatTemplates;
				result.getValues().add(new ParamValue("Result", templates != null && templates.length > 0));
			}
		});
		// The UI gets the templates as Base64 of their binary collection (count, then the items).
		methods.put("Taxi.GetDriverChatTemplates", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params, ParameterValuesParcelable result) {
				final NamedItem[] templates = _content.Params.get().ChatTemplates;
				String text = null;
				if (templates != null && templates.length > 0) {
					try {
						text = Base64.getEncoder().encodeToString(BinaryRWHelper.write(new BinarySerializable() {
							@Override
							public boolean write(DataWriterLevel level) throws IOException {
								ArraySerializer.write(templates, level);
								return true;
							}
						}));
					} catch (IOException e) {
						CxLog.w(e, "Unable to write the chat templates");
					}
				}
				result.getValues().add(new ParamValue("Result", text));
			}
		});
		// Markups are those of the current order: without one there is nothing to change.
		methods.put("Taxi.CanEditMarkups", new SyncCallMethod() {
			@Override
			public void perform(ParamValue[] params, ParameterValuesParcelable result) {
				result.getValues().add(new ParamValue("Result", _content.Params.get().CanEditMarkups && !_content.IDCurrentOrder.isNull()));
			}
		});
	}
}
