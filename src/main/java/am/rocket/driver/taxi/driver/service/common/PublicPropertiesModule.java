package am.rocket.driver.taxi.driver.service.common;

import am.rocket.driver.common.service.ServiceModuleBase;

import ru.cylevel.cx.crossplatform.taxi.v1_0.data.AfterLogonInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.TerminalParams;

/**
 * The session's reference lists from the after-logon data, for the UI.
 */
public abstract class PublicPropertiesModule<TAfterLogonInfo extends AfterLogonInfo, TTerminalParams extends TerminalParams>
		extends ServiceModuleBase {
}
