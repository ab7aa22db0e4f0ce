/*
 * Activity that edits one connection entry, which arrives as serialized ConnectionInfo bytes under
 * the "Item" extra, and hands the result back through setResult with a code telling the caller
 * what to do. onCreate chooses add or edit mode, fills the fields and wires the buttons. Every
 * saving path (OK, back, copy) goes through validateAndClose, which checks the required fields and
 * the server address shape, and then through close, which copies the fields into the item and
 * serializes it. Remove and cancel finish without attaching item data.
 */
package am.rocket.driver.taxi.login;

import am.rocket.driver.R;
import am.rocket.driver.common.ui.CxDialogs;
import am.rocket.driver.common.utils.CxLog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class ConnectionInfoForm extends Activity {

	/**
	 * Result codes for the launching activity; RESULT_CANCEL has the same value, 0, as
	 * Activity.RESULT_CANCELED.
	 */
	public static final int RESULT_CANCEL = 0;
	public static final int RESULT_EDIT = 1;
	public static final int RESULT_INSERT = 2;
	public static final int RESULT_REMOVE = 3;
    public static final int RESULT_COPY = 4;

	/**
	 * True when creating a new entry; it selects RESULT_INSERT over RESULT_EDIT and stops the item
	 * from being written to instance state.
	 */
	private boolean isAdd = false;
	/**
	 * Holds the values as loaded until putDataToItem copies the fields in, just before closing.
	 */
	private ConnectionInfo _item;
    /**
     * Lets anonymous listeners reach the activity, since inside them this refers to the listener.
     */
    private final ConnectionInfoForm _me = this;
    private static final String MESSAGE_SEND_LOGS = "ВНИМАНИЕ! Объем передаваемой информации может достигнуть нескольких мегабайт," +
            "рекомендуется использовать высокоскоростное безлимитное подключение или Wi-Fi.\n" +
            "После отправки файлы будут удалены, продолжить?";

	@Override
	public void onCreate(final Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_info_form);

        byte[] item = null;
        // Saved state takes precedence over the intent on recreation; in add mode no item was
        // saved, so item stays null and the form re-enters add mode.
        if(savedInstanceState != null && savedInstanceState.containsKey("IsAdd")) {
            isAdd = savedInstanceState.getBoolean("IsAdd");
            if(!isAdd) {
                item = savedInstanceState.getByteArray("Item");
            }
        }
        else {
            item = getIntent().getByteArrayExtra("Item");
        }

        // A missing array, or one of at most one byte, means a new entry, so there is nothing to
        // remove, copy or send logs for.
        if(item == null || item.length <= 1) {
            isAdd = true;
            _item = new ConnectionInfo();
            getButtonRemove().setVisibility(View.GONE);
            getButtonCopy().setVisibility(View.GONE);
            getButtonSendLogs().setVisibility(View.GONE);
        }
        else {
            _item = ConnectionInfo.create(item);
            setEditText(getEditName(), _item.Name);
            setEditText(getEditLogin(), _item.Login);
            setEditText(getEditPassword(), _item.Password);
            setEditText(getEditServer1(), _item.Server1);
            setEditText(getEditServer2(), _item.Server2);
            setEditText(getEditSettingsPassword(), _item.SettingsPassword);

            // Remove skips validation and returns only the code, with no item data attached.
            getButtonRemove().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    CxDialogs.confirm(getContext(), "Удалить подключение?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            setResult(RESULT_REMOVE);
                            ConnectionInfoForm.this.finish();
                        }
                    });
                }
            });

            getButtonCopy().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    CxDialogs.confirm(getContext(), "Скопировать подключение?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Copy is validated like a save and returns the edited item under
                            // RESULT_COPY.
                            validateAndClose(RESULT_COPY);
                        }
                    });
                }
            });

            getButtonSendLogs().setVisibility(View.VISIBLE);
            getButtonSendLogs().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    CxDialogs.confirm(_me, MESSAGE_SEND_LOGS, true, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Server1 and Login come from _item, which still holds the loaded
                            // values rather than unsaved edits in the fields.
                            LogSender.send(_me,  CxLog.getFilesPath(), _item.Server1, _item.Login, true);
                        }
                    }, null);
                }
            });
        }

        getButtonOk().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                validateAndClose();
            }
        });
        getButtonCancel().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                setResult(RESULT_CANCEL);
                ConnectionInfoForm.this.finish();
            }
        });

        // A shadow connection: server fields are not editable
        if(_item.AddressMode == ConnectionInfo.EDIT_MODE_SHADOW) {
            ((View)getEditServer1().getParent()).setVisibility(View.GONE);
            ((View)getEditServer2().getParent()).setVisibility(View.GONE);
            // Runs after the mode branch, so a shadow entry loses copy and remove even in edit
            // mode.
            getButtonCopy().setVisibility(View.GONE);
            getButtonRemove().setVisibility(View.GONE);
        }

	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("IsAdd", isAdd);
        // Only the item as loaded is stored, not the text currently typed into the fields.
        if(!isAdd) {
            if(_item != null) {
                outState.putByteArray("Item", _item.toByteArray());
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.activity_connection_info_form, menu);
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back saves instead of cancelling; if validation fails the activity stays open showing
		// the error.
		validateAndClose();
	}

    private void validateAndClose(final int resultCode) {
        if(!validate())
            return;

        final String server1 = getEditText(getEditServer1());
        final boolean endsWithDriverToken = server1.endsWith("/driver") || server1.endsWith("/driver/");
        final boolean containsPort = server1.contains(":");

        if(!endsWithDriverToken || !containsPort) {
            // The listener passed here closes with the value as typed; the other choice has no
            // listener, so the form stays open for editing.
            CxDialogs.confirm(this, "Обычно адрес сервера имеет формат <ip/host>:<port>/driver, например: 192.168.1.1:8080/driver.\nИзменить значение?", true, "Применить", "Изменить", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    close(resultCode);
                }
            }, null);
            return;
        }

        close(resultCode);
    }

    private void close(final int resultCode) {
        // Reuses the launching intent, so any extras the caller put on it come back together with
        // the new Item bytes.
        final Intent i = getIntent();
        i.putExtra("Item", getEditingItemData());
        setResult(resultCode, i);
        finish();
    }

	private void validateAndClose() {
		validateAndClose(isAdd ? RESULT_INSERT : RESULT_EDIT);
	}

	private byte[] getEditingItemData() {
		// putDataToItem mutates _item first, so the bytes reflect the current fields.
		putDataToItem();
		return _item.toByteArray();
	}

	private void putDataToItem() {
        _item.Name = getEditText(getEditName());

        // Fields whose mode isEditable rejects keep the values the item already had, which also
        // covers the hidden server fields of a shadow entry.
        if(_item.isEditable(_item.LoginMode))
            _item.Login = getEditText(getEditLogin());

        if(_item.isEditable(_item.AddressMode)) {
            _item.Server1 = getEditText(getEditServer1());
            _item.Server2 = getEditText(getEditServer2());
        }

        if(_item.isEditable(_item.PasswordMode))
            _item.Password = getEditText(getEditPassword());

        // Name and SettingsPassword are copied in every mode.
        _item.SettingsPassword = getEditText(getEditSettingsPassword());
	}

	private boolean validate() {
		// The checks short-circuit: an empty login is reported alone, and the server field is only
		// checked once the login is filled.
		return validateIsNotEmptyStr(this, getEditLogin())
            && validateIsNotEmptyStr(this, getEditServer1());
	}

    private View getButtonCopy() {
        return this.findViewById(R.id.button_copy);
    }

	private View getButtonRemove() {
		return this.findViewById(R.id.button_remove);
	}

    private View getButtonSendLogs() {
        return this.findViewById(R.id.button_send_logs);
    }

	private View getButtonOk() {
		return this.findViewById(R.id.button_ok);
	}

	private View getButtonCancel() {
		return this.findViewById(R.id.button_cancel);
	}

	private EditText getEditName() {
		return this.findViewById(R.id.value_name);
	}

	private EditText getEditLogin() {
		return this.findViewById(R.id.value_login);
	}

	private EditText getEditPassword() {
		return this.findViewById(R.id.value_password);
	}

	private EditText getEditServer1() {
		return this.findViewById(R.id.value_server1);
	}

	private EditText getEditServer2() {
		return this.findViewById(R.id.value_server2);
	}

	private EditText getEditSettingsPassword() {
		return this.findViewById(R.id.value_settings_password);
	}

	/**
	 * Public and static so that other activities can use it; a whitespace-only value counts as
	 * empty.
	 */
	public static boolean validateIsNotEmptyStr(final Activity activity, final EditText ctrl) {
		if (isNullOrEmpty(ctrl.getText().toString())) {
            ctrl.requestFocus();
            focusEditAndShowKeyboard(activity, ctrl);
            ctrl.setError(activity.getText(R.string.error_is_empty));
			return false;
		}
		return true;
	}

    private static void focusEditAndShowKeyboard(final Activity activity, final EditText ctrl) {
        // The soft keyboard is requested unless the configuration reports hardKeyboardHidden as
        // YES.
        final boolean hasHardware = ctrl.getResources().getConfiguration().hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES;
        if(hasHardware) {
            final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(ctrl, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private static String getEditText(final EditText editText) {
        return editText.getText().toString();
    }

    private void setEditText(final EditText editText, final String value) {
        editText.setText(value);
    }

    private static boolean isNullOrEmpty(final String str) {
        // For example, "   " trims to length 0 and counts as empty.
        return str == null || str.trim().length() == 0;
    }

    private Context getContext() {
        // Gives anonymous listeners the activity as a Context.
        return this;
    }
}
