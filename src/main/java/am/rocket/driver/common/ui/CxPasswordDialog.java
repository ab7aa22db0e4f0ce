/*
 * Shows a password box, built from the dialog_enter_password layout, in the given activity and
 * returns the shown dialog.
 */
package am.rocket.driver.common.ui;

import am.rocket.driver.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import ru.cylevel.cx.utils.Action0;
import ru.cylevel.cx.utils.Action1;

/**
 * Asks for a password; what was typed goes to onEntered, a cancel to onCancel (may be null).
 */
public final class CxPasswordDialog {

	private CxPasswordDialog() {
	}

	public static AlertDialog enterPassword(Activity activity, String title, final Action1<String> onEntered, final Action0 onCancel) {
		// Inflated with no parent; setView makes the view the dialog's body.
		final View view = activity.getLayoutInflater().inflate(R.layout.dialog_enter_password, null);
		return new AlertDialog.Builder(activity).setIcon(R.drawable.art_100_pen).setTitle(title).setView(view)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Reads the text_password field at the moment Ок is pressed; onEntered
						// must not be null.
						onEntered.perform(((EditText) view.findViewById(R.id.text_password)).getText().toString());
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Back closes the box without calling onCancel, because no cancel listener
						// is set.
						if (onCancel != null)
							onCancel.perform();
					}
				}).show();
	}
}
