package am.rocket.driver.common.ui;

import am.rocket.driver.R;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the message of its "error_message" extra, for when nothing else can be done.
 */
public class ErrorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_error);
		String message = getIntent().getStringExtra("error_message");
		((TextView) findViewById(R.id.text_error_message)).setText(message == null ? "Неизвестная ошибка" : message);
	}
}
