package am.rocket.driver.taxi.login;

import am.rocket.driver.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import ru.cylevel.cx.crossplatform.data.binary.NamedObject;

/**
 * Rows of named objects, each with its button. The adapter works on the list it is given, so add
 * and remove change that list. The null row is "add" and the registration row opens the
 * registration: a click anywhere on either of them is their button's click.
 */
public abstract class NamedObjectAdapter<T extends NamedObject> extends ArrayAdapter<T> {

	private final LayoutInflater _inflater;

	public NamedObjectAdapter(Context context, List<T> items) {
		super(context, R.layout.list_item_named_object, items);
		_inflater = LayoutInflater.from(context);
	}

	protected abstract void OnButtonClick(T item, View v);

	protected abstract void OnItemClick(T item, View v);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : _inflater.inflate(R.layout.list_item_named_object, parent, false);
		final T item = getItem(position);
		final boolean buttonOnly = item == null || item instanceof RegistrationInfo;
		TextView text = row.findViewById(R.id.text_name);
		Button button = row.findViewById(R.id.button_item);
		if (item == null) {
			text.setText("Новое подключение");
			button.setText("Добавить");
			row.setBackgroundResource(R.color.row_add);
		} else if (item instanceof RegistrationInfo) {
			text.setText(item.getName());
			button.setText("Открыть");
			row.setBackgroundResource(R.color.row_registration);
		} else {
			text.setText(item.getName());
			button.setText("Параметры");
			row.setBackgroundResource(R.color.row_connection);
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnButtonClick(item, v);
			}
		});
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (buttonOnly)
					OnButtonClick(item, v);
				else
					OnItemClick(item, v);
			}
		});
		return row;
	}
}
