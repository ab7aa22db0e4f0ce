package am.rocket.driver.taxi.register;

import am.rocket.driver.R;

/**
 * The steps of a driver's registration, in their order, each with its layout.
 */
public enum RegistrationStep {
	MOBILE_PHONE_GATHERING(R.layout.activity_register_phone),
	MOBILE_PHONE_VERIFICATION(R.layout.activity_register_code),
	CLIENT_REGISTRATION(R.layout.activity_register_profile),
	DONE(R.layout.activity_register_done);

	private final int _contentView;

	RegistrationStep(int contentView) {
		_contentView = contentView;
	}

	public int contentView() {
		return _contentView;
	}

	/**
	 * The step after this one; null after the last.
	 */
	public RegistrationStep nextStep() {
		RegistrationStep[] steps = values();
		return ordinal() + 1 < steps.length ? steps[ordinal() + 1] : null;
	}
}
