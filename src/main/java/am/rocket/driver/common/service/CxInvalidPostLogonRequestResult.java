package am.rocket.driver.common.service;

/**
 * The after-logon data of a login is not what this app can use; the message is for the user.
 */
public class CxInvalidPostLogonRequestResult extends Exception {

	private final String _uiMessage;

	public CxInvalidPostLogonRequestResult(String uiMessage) {
		super(uiMessage);
		_uiMessage = uiMessage;
	}

	public String getUIMessage() {
		return _uiMessage;
	}
}
