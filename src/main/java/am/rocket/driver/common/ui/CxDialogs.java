/*
 * Static helpers that build and show Android AlertDialogs with Russian captions and return the
 * shown dialog. The question, information and error boxes pass their listeners straight to the
 * buttons. The input boxes read an EditText when Ок is pressed and send a cancel through a
 * separate callback, whose Boolean tells where the cancel came from.
 */
package am.rocket.driver.common.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import java.util.List;

import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.utils.Action1;
import ru.cylevel.cx.utils.ItemConverter;

/**
 * The app's message boxes: a question (yes / no), an information and an error, and the input of a
 * number. A null listener just closes the box.
 */
public final class CxDialogs {

	/**
	 * Turns a NamedItem into its Name, for example to make the shown names of
	 * singleChoiceClosable.
	 */
	public static final ItemConverter<NamedItem, String> CONVERTER_NAMED_ITEM = new ItemConverter<NamedItem, String>() {
		@Override
		public String convert(NamedItem item) {
			return item.Name;
		}
	};

	private CxDialogs() {
	}

	public static AlertDialog confirm(Context context, String message, DialogInterface.OnClickListener onYes) {
		// Cancelable, with no listener for Нет, so that button just closes the box.
		return confirm(context, message, true, onYes, null);
	}

	public static AlertDialog confirm(Context context, String message, boolean cancelable, DialogInterface.OnClickListener onYes,
			DialogInterface.OnClickListener onNo) {
		return confirm(context, message, cancelable, "Да", "Нет", onYes, onNo);
	}

	public static AlertDialog confirm(Context context, String message, boolean cancelable, String yesText, String noText,
			DialogInterface.OnClickListener onYes, DialogInterface.OnClickListener onNo) {
		return new AlertDialog.Builder(context).setTitle("Подтверждение").setMessage(message).setCancelable(cancelable)
				.setPositiveButton(yesText, onYes).setNegativeButton(noText, onNo).show();
	}

	/**
	 * Not cancelable, so back does not close it; only Ок does.
	 */
	public static AlertDialog information(Context context, String message, DialogInterface.OnClickListener onOk) {
		return new AlertDialog.Builder(context).setTitle("Информация").setMessage(message).setCancelable(false)
				.setPositiveButton("Ок", onOk).show();
	}

	public static AlertDialog error(Context context, String message, DialogInterface.OnClickListener onOk) {
		return new AlertDialog.Builder(context).setTitle("Ошибка").setIcon(android.R.drawable.ic_dialog_alert).setMessage(message)
				.setCancelable(false).setPositiveButton("Ок", onOk).show();
	}

	/**
	 * A message under a title of two lines, the first red, the second yellow.
	 */
	public static AlertDialog confirmRedYellowTitle(Context context, String redTitle, String yellowTitle, String message, String okText,
			DialogInterface.OnClickListener onOk) {
		SpannableString title = new SpannableString(redTitle + "\n" + yellowTitle);
		// The red span covers only the first line, from 0 up to redTitle.length(), with the
		// newline left out.
		title.setSpan(new ForegroundColorSpan(Color.RED), 0, redTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The yellow span starts after the newline. With redTitle "AB" and yellowTitle "CD" the
		// title is "AB\nCD" of length 5, so the span covers 3 to 5.
		title.setSpan(new ForegroundColorSpan(Color.rgb(0xF5, 0xA6, 0x23)), redTitle.length() + 1, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		TextView titleView = new TextView(context);
		titleView.setText(title);
		titleView.setTextSize(20);
		// Padding is in pixels, while setTextSize with one argument takes sp.
		titleView.setPadding(24, 24, 24, 0);
		return new AlertDialog.Builder(context).setCustomTitle(titleView).setMessage(message).setCancelable(false)
				.setPositiveButton(okText, onOk).show();
	}

	/**
	 * Asks for a text, value filled in: "Ок" gives the text to onOk; "Отмена" or closing the box
	 * tells onCancel (if any) true.
	 */
	public static AlertDialog inputString(Context context, String message, String value, final Action1<String> onOk,
			final Action1<Boolean> onCancel) {
		final EditText edit = new EditText(context);
		edit.setText(value);
		// A single listener is shared by the Отмена button and the cancel listener, so both report
		// true.
		final DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (onCancel != null)
					onCancel.perform(true);
			}
		};
		return new AlertDialog.Builder(context).setMessage(message).setView(edit)
				.setPositiveButton("Ок", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// onOk is called with no null check, so it must be given.
						onOk.perform(edit.getText().toString());
					}
				})
				.setNegativeButton("Отмена", cancel)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancel.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
					}
				}).show();
	}

	/**
	 * A choice of one item that closes on the click and gives the item's index. A cancel gives
	 * true from the cancel button, false from back.
	 */
	public static <T> AlertDialog singleChoiceClosable(Context context, String title, List<T> items, int selectedIndex,
			ItemConverter<? super T, String> converter, final Action1<Integer> onSelect, final Action1<Boolean> onCancel) {
		// The converter turns each item into its shown text, and each index in names matches the
		// index in items.
		String[] names = new String[items.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = converter.convert(items.get(i));
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setCancelable(true)
				.setSingleChoiceItems(names, selectedIndex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Closes the box first, then gives onSelect the index that was clicked.
						dialog.dismiss();
						onSelect.perform(which);
					}
				}).setNegativeButton("Отмена", onCancel == null ? null : new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onCancel.perform(true);
					}
				});
		// With no onCancel, back just closes the box and nothing is called.
		if (onCancel != null)
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					onCancel.perform(false);
				}
			});
		return builder.show();
	}

	/**
	 * Asks for a number, the value given shown at first; a text that is no number is refused.
	 * "Отмена" tells onCancel (if any) true.
	 */
	public static AlertDialog inputDouble(final Context context, String message, Double value, final Action1<Double> onOk,
			final Action1<Boolean> onCancel) {
		final EditText edit = new EditText(context);
		// Only digits and a decimal point can be typed.
		edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// Locale.US makes the point the decimal sign, so 3.5 shows as 3.50; null leaves the field
		// empty.
		edit.setText(value == null ? "" : String.format(Locale.US, "%.2f", value));
		// Cancelable, but no cancel listener is set, so back closes the box without telling
		// onCancel.
		return new AlertDialog.Builder(context).setTitle(message).setView(edit).setCancelable(true)
				.setPositiveButton("Ок", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A comma is taken as a decimal point, so "2,5" becomes 2.5.
						String text = edit.getText().toString().trim().replace(',', '.');
						Double number;
						try {
							// Empty text and any text Double.valueOf refuses both end as null.
							number = TextUtils.isEmpty(text) ? null : Double.valueOf(text);
						} catch (NumberFormatException e) {
							number = null;
						}
						// On a bad number a toast tells the user. The box still closes, since
						// AlertDialog buttons dismiss it on click.
						if (number == null)
							Toast.makeText(context, "Некорректное число", Toast.LENGTH_SHORT).show();
						else if (onOk != null)
							onOk.perform(number);
					}
				}).setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (onCancel != null)
							onCancel.perform(true);
					}
				}).show();
	}
}
