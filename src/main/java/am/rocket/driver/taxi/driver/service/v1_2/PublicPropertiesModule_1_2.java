/*
 * Holds the content of a 1.2 session together with four arrays of named items, for the base module
 * typed with AfterLogonInfo and TerminalParams. The constructor stores each argument as its field,
 * so the arrays are shared with the caller rather than copied.
 */
package am.rocket.driver.taxi.driver.service.v1_2;

import am.rocket.driver.taxi.driver.service.common.PublicPropertiesModule;

import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.taxi.data.AfterLogonInfo;
import ru.cylevel.cx.crossplatform.taxi.data.TerminalParams;

/**
 * The reference lists of a 1.2 session: arrival and run times, dispatchers and services.
 */
public class PublicPropertiesModule_1_2 extends PublicPropertiesModule<AfterLogonInfo, TerminalParams> {

	protected final ServiceContent_1_2 _content;
	protected final NamedItem[] _arrivalTimes;
	protected final NamedItem[] _runTimes;
	protected final NamedItem[] _dispatchers;
	protected final NamedItem[] _services;

	public PublicPropertiesModule_1_2(ServiceContent_1_2 content, NamedItem[] arrivalTimes, NamedItem[] runTimes, NamedItem[] dispatchers,
			NamedItem[] services) {
		_content = content;
		_arrivalTimes = arrivalTimes;
		_runTimes = runTimes;
		_dispatchers = dispatchers;
		_services = services;
	}
}
