package am.rocket.driver.taxi.driver.service.common;

import am.rocket.driver.common.service.ServiceModuleBase;

import ru.cylevel.cx.crossplatform.taxi.v1_0.data.AfterLogonInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.TerminalParams;

/**
 * Functions of the session beyond orders and cars; the base has none.
 */
public class ExtraFunctionsModule<TAfterLogonInfo extends AfterLogonInfo, TTerminalParams extends TerminalParams, TContent extends ServiceContent<TAfterLogonInfo, TTerminalParams>>
		extends ServiceModuleBase {

	protected final TContent _content;

	public ExtraFunctionsModule(TContent content) {
		_content = content;
	}
}
