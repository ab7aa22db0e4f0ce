package am.rocket.driver.common.service;

import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.ParamValue;

/**
 * A method of the session content that answers later (CxService.startCall): it reports its end
 * with the content's callSuccess or callFailed under the task's ID.
 */
public interface AsyncCallMethod {
	void perform(UUID taskID, ParamValue[] params);
}
