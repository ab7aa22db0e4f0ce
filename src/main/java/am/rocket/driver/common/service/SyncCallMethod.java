package am.rocket.driver.common.service;

import am.rocket.driver.common.data.ParameterValuesParcelable;

import ru.cylevel.cx.crossplatform.data.binary.ParamValue;

/**
 * A method of the session content that answers at once (CxService.serviceCall).
 */
public interface SyncCallMethod {
	void perform(ParamValue[] params, ParameterValuesParcelable result);
}
