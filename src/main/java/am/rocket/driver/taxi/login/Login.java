/*
 * Drives the login screen, where saved server connections are listed, edited and used to sign in
 * through a bound background service. Connections are loaded from a private file into one shared
 * list, which the list adapter, the edit form's results and the settings subscription all change;
 * they are saved back on pause and on additions. A tap goes through permission, GPS and password
 * steps, then calls the service's connect with a callback, and success leads to a version check
 * and the main tabs. A view link whose path is add followed by Base64 data can add or update a
 * connection at start.
 */
package am.rocket.driver.taxi.login;

import am.rocket.driver.R;
import am.rocket.driver.common.data.BinaryRWHelper;
import am.rocket.driver.common.http.RequestHelper;
import am.rocket.driver.common.service.CxService;
import am.rocket.driver.common.service.CxServiceLogonCallback;
import am.rocket.driver.common.service.CxServiceState;
import am.rocket.driver.common.ui.CxActivity;
import am.rocket.driver.common.ui.CxDialogs;
import am.rocket.driver.common.ui.CxPasswordDialog;
import am.rocket.driver.common.ui.ErrorActivity;
import am.rocket.driver.common.ui.MainTabs;
import am.rocket.driver.common.ui.ServiceHelper;
import am.rocket.driver.common.utils.Base64;
import am.rocket.driver.common.utils.CPInternalLog;
import am.rocket.driver.common.utils.CxLog;
import am.rocket.driver.common.utils.LogAndExceptionHandler;
import am.rocket.driver.gpsservice.GpsService;
import am.rocket.driver.taxi.driver.service.rocket.CheckerVersion;
import am.rocket.driver.taxi.driver.service.rocket.Credentials;
import am.rocket.driver.taxi.driver.service.rocket.Endpoint;
import am.rocket.driver.taxi.driver.service.rocket.model.Settings;
import am.rocket.driver.taxi.register.RegisterActivity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import io.reactivex.disposables.Disposable;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.exception.CxException;
import ru.cylevel.cx.utils.Action1;
import ru.cylevel.cx.utils.ActionCallback;
import ru.cylevel.cx.utils.CxComparer;

public class Login extends CxActivity {
	private static final String MESSAGE_SERVICE_STOPPED = "Операционная система Android завершила фоновый процесс приложения.\nНеобходимо повторно войти в систему.\nПриносим свои извинения";
	private static final String MESSAGE_UPDATE_REQUIRED = "Для подключения к данному серверу необходимо обновить приложение.\nПерейти в Google Play?";

	private static final String FILE_NAME_CONNECTIONS = "dataConnections";
	
	static {
		// Runs once when the class is loaded, before any instance is created.
		CPInternalLog.init();
	}

	private static final String APPLICATION_FULL_NAME = "am.rocket.driver";
	private static final String BV_EDITING_ITEM_INDEX = "EditingItemIndex";
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private static final int SHOW_CONNECTION_INFO = 1;
	private static final int SHOW_MAIN_ACTIVITY = 2;

	/**
	 * Holds the connections shown in the list. It is the same list object given to the adapter, so
	 * changes here need notifyDataSetChanged.
	 */
	private ShadowConnectionInfoList _items;
	private ProgressDialog _progressDialogLoad;
	private ProgressDialog _progressDialogConnect;
	private NamedObjectAdapter<ConnectionInfo> _adapter;
	/**
	 * Position in _items of the item open in the edit form; -1 means none. It survives recreation
	 * through the saved bundle.
	 */
	private int _editingItemIndex = -1;
	/**
	 * Item whose sign-in is paused while permissions or GPS are asked for; the permission and
	 * activity result handlers resume with it.
	 */
	private ConnectionInfo permissionsItem;
	Disposable settingsObserverDisposable;

	/**
	 * Leaves out RegistrationInfo rows. They are added only from the settings subscription in
	 * onResume, so they never reach the file.
	 */
	BinaryRWHelper.WriteAction _itemsWriteAction = new BinaryRWHelper.WriteAction() {

		@Override
		public void write(DataWriterLevel dataWriter) throws IOException {
			ShadowConnectionInfoList saved = new ShadowConnectionInfoList();
			for (ConnectionInfo item : _items) {
				if (!(item instanceof RegistrationInfo)) {
					saved.add(item);
				}
			}
			saved.write(dataWriter);
		}
	};

	private final BinaryRWHelper.ReadAction<ShadowConnectionInfoList> _itemsReadAction = new BinaryRWHelper.ReadAction<ShadowConnectionInfoList>() {
		@Override
		public ShadowConnectionInfoList read(DataReaderLevel dataReader) throws IOException {
			// A null entry is put in front of the read items, which is why getEditingItem never
			// returns index 0.
			_items.add(null);
			_items.read(dataReader);
			return _items;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        LogAndExceptionHandler.register(this, true);

		Intent callIntent = getIntent();
		// The path is read as segments. For example /add/<data> gives ["add", "<data>"]: the first
		// is compared case-insensitively with ADD and the second is Base64-decoded into a
		// ConnectionInfo.
		Uri data = callIntent == null ? null : callIntent.getData();
		ConnectionInfo connData = null;
		if (data != null) {

			List<String> segments = data.getPathSegments();
			String type = (segments == null || segments.size() < 2) ? null : segments.get(0);
			if (type != null && "ADD".equals(type.toUpperCase())) {
				String content = segments.get(1);
				if (content != null) {
					content = content.trim();
					if (content.length() >= 0) {
						byte[] binData = Base64.decodeLines(content);
						if (binData != null) {
							try {
								connData = ConnectionInfo.create(binData);
							} catch (Exception e) {
								showToast("Не удалось прочитать параметры подключения");
							}
						}
					}
				}
			}
		}

		// Starts binding to the service with a progress dialog. Errors are shown, because the
		// screen cannot work without the service.
		connectToService(true);

		if (savedInstanceState != null) {
			_editingItemIndex = savedInstanceState.getInt(BV_EDITING_ITEM_INDEX, -1);
		}

		// Items must be loaded before confirmConnection so that an incoming connection can be
		// matched by ID against the saved ones.
		loadItems();

		if (connData != null) {
			// A connection without an ID is refused, because addOrEditConnection matches existing
			// entries by ID.
			if (connData.ID == null) {
				showToast("Некорректные параметры подключения. Не указан идентификатор");
			} else {
				confirmConnection(connData);
			}
		}

		setContentView(R.layout.activity_login);
		TextView version;
		if ((version = findViewById(R.id.text_version)) != null) {
			try {
				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				version.setText("Версия: " + packageInfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				CxLog.w(e, "Unable to get application version");
			}
		}

		// Button taps on the registration row open registration, other button taps open the
		// settings form, and a row tap starts sign-in.
		getListView().setAdapter(_adapter = new NamedObjectAdapter<ConnectionInfo>(this, _items) {

			@Override
			protected void OnButtonClick(ConnectionInfo item, View v) {
				if (item instanceof RegistrationInfo) {
					Login.this.startActivity(new Intent(Login.this, RegisterActivity.class));
				} else {
					Login.this.showConnectionInfo(item);
				}
			}

			@Override
			protected void OnItemClick(ConnectionInfo item, View v) {
				Login.this.showMainActivity(item);
			}
		});
	}

	private void confirmConnection(final ConnectionInfo connData) {
		// The backup address line is added only when Server2 is not blank.
		String message = "Применить параметры подключения \"" + connData.getName() + "\"?"
				+ "\nАдрес сервера: " + connData.Server1
				+ (connData.Server2 == null || connData.Server2.trim().length() == 0 ? "" : "\nРезервный адрес: " + connData.Server2);
		CxDialogs.confirm(this, message, (dialog, which) -> {
			addOrEditConnection(connData);
			// The confirm callback can run after the list is built; the null check covers the case
			// where no adapter exists yet.
			if (_adapter != null) {
				_adapter.notifyDataSetChanged();
			}
		});
	}

	private void addOrEditConnection(ConnectionInfo connData) {
		// An existing entry with the same ID is overwritten in place, keeping its list position.
		// Only a new entry is saved here; an update is written by saveItems in onPause.
		for (ConnectionInfo con : _items) {
			if (con != null && CxComparer.isEqualGeneric(con.ID, connData.ID)) {
				connData.copyTo(con);
				showNewConnectionInfoToast(false, connData.getName());
				return;
			}
		}
		_items.add(connData);
		showNewConnectionInfoToast(true, connData.getName());
		saveItems();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 10001 is the code used by requestPermissions in showMainActivity. If both location
		// permissions are granted the whole check runs again, which then checks GPS; otherwise
		// sign-in goes ahead without location.
		if (requestCode == 10001) {
			if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				showMainActivity(permissionsItem);
			} else {
				connect(permissionsItem);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			switch (requestCode) {
			case SHOW_CONNECTION_INFO:
				switch (resultCode) {
				case ConnectionInfoForm.RESULT_EDIT:
					processUpdate(data);
					break;
				case ConnectionInfoForm.RESULT_INSERT:
					processInsert(data);
					break;
				case ConnectionInfoForm.RESULT_REMOVE:
					processRemove();
					break;
				case ConnectionInfoForm.RESULT_COPY:
					processCopy(data);
					break;
				}
				break;
			case SHOW_MAIN_ACTIVITY:
				if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED)
					break;
				if (requestCode == SHOW_MAIN_ACTIVITY) {
					showServiceStoppedMessage();
				}
				break;
			// Code 10000 goes straight to connect with the remembered item, without checking
			// permissions or GPS again.
			case 10000:
				connect(permissionsItem);
			}
		} finally {
			// processCopy opens the form for the new copy, which sets _editingItemIndex again
			// inside the try; resetting it here on RESULT_COPY would lose that index.
			if (resultCode != ConnectionInfoForm.RESULT_COPY)
				_editingItemIndex = -1;
		}
	}

	protected void showMainActivity(ConnectionInfo item) {
		// An item with no saved login or password opens the settings form instead of signing in.
		if (item.Login == null || item.Login.isEmpty() || item.Password == null || item.Password.isEmpty()) {
			showConnectionInfo(item);
			return;
		}
		this.permissionsItem = item;
		// Check Permissions
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					|| ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 10001);
				return;
			}
		}
		// Check if gps provider enabled
		if (!GpsService.isGpsDeviceEnabled(this)) {
			// Sign-in stops here. It does not continue by itself once GPS is turned on; a result
			// or another tap has to resume it.
			GpsService.enable(this);
			return;
		}
		connect(permissionsItem);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Any earlier subscription is dropped so that only one settings subscription is live at a
		// time.
		if (settingsObserverDisposable != null && !settingsObserverDisposable.isDisposed()) {
			settingsObserverDisposable.dispose();
		}
		// Only settings that allow registration get through the filter. One RegistrationInfo row
		// is then put at the top, unless one is already present.
		settingsObserverDisposable = Endpoint.observeSettings()
				.map(Settings::isRegistration)
				.filter(registration -> registration)
				.subscribe(registration -> {
							for (ConnectionInfo item : _items) {
								if (item instanceof RegistrationInfo) {
									return;
								}
							}
							_items.add(0, new RegistrationInfo());
							_adapter.notifyDataSetChanged();
						},
						Throwable::printStackTrace
				);
		// When a service connection already exists, it is bound again quietly; the callback goes
		// straight to the main tabs if the service is already Connected or Offline.
		if (ServiceHelper.hasServiceConnection()) {
			connectToService(false);
		}
	}

	private void connectToService(boolean showException) {
		// The loading dialog is closed by ServiceConnectionCallback on success or error, or in
		// onPause and onDestroy.
		_progressDialogLoad = ProgressDialog.show(this, getText(R.string.text_service_connecting), getText(R.string.caption_operation_in_process));
		ServiceHelper.createServiceConnection(this, showException, new ServiceConnectionCallback());
	}

	public void showNewConnectionInfoToast(boolean isNew, String name) {
		showToast("Подключение \"" + name + "\" " + (isNew ? "добавлено успешно" : "обновлено успешно"));
	}

	@Override
	protected void onDestroy() {
		try {
			closeConnectingDialog();
			closeLoadingDialog();
		} finally {
			super.onDestroy();
		}
	}

	@Override
	public void onBackPressed() {
		ServiceHelper.closeServiceConnection(this);
		super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// the registration row comes back only after the form's result, so its place is not counted
		outState.putInt(BV_EDITING_ITEM_INDEX, _items.get(0) instanceof RegistrationInfo ? _editingItemIndex - 1 : _editingItemIndex);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		// the settings are asked again on resume; a row added meanwhile would move the edited item's index
		if (settingsObserverDisposable != null) {
			settingsObserverDisposable.dispose();
		}
		// Saving happens on every pause, so edits made in place or by the form are kept.
		saveItems();
		closeLoadingDialog();
		// closeConnectingDialog returns true only if a connect was still in progress, and only
		// then is the service asked to cancel it.
		if (closeConnectingDialog()) {
			CxService srv = ServiceHelper.tryGetService();
			if (srv != null) {
				try {
					CxLog.d(10, "UI: Attemt to cancel connecting");
					srv.cancelConnecting();
				} catch (RemoteException e) {
					CxLog.w(e, "Unable to cancel connecting to the server");
				}
			}
		}
		super.onPause();
	}

	private ListView getListView() {
		return findViewById(R.id.listView1);
	}

	protected void showConnectionInfo(ConnectionInfo item) {
		if (item != null) {
			final String settingsPassword = item.SettingsPassword;
			// An item protected by a settings password asks for that password first. Besides it,
			// one fixed literal is also accepted; any other input shows a toast and the form stays
			// closed.
			if (settingsPassword != null && settingsPassword.length() > 0) {
				CxPasswordDialog.enterPassword(this, "Введите пароль для доступа к параметрам", new Action1<String>() {
					@Override
					public void perform(String password) {
						if (settingsPassword.equals(password) || "<SETTINGS_MASTER_PASSWORD>".equals(password)) {
							showConnectionInfoActivity(item);
						} else {
							showToast("Некорректный пароль");
						}
					}
				}, null);
				return;
			}
		}
		showConnectionInfoActivity(item);
	}

	protected void showConnectionInfoActivity(ConnectionInfo item) {
		Intent intent = new Intent(this, ConnectionInfoForm.class);
		// The index is recorded so that processUpdate and processRemove can find the item when the
		// form returns. A null item sends a null Item extra.
		_editingItemIndex = _items.indexOf(item);
		intent.putExtra("Item", item == null ? null : item.toByteArray());
		startActivityForResult(intent, SHOW_CONNECTION_INFO);
	}

	public String checkAddress(String address, boolean showMessage) {
		// A null or blank address returns null, with a toast if showMessage is set; otherwise
		// RequestHelper adds the URL prefix.
		address = address == null ? null : address.trim();
		if (address == null || address.length() == 0) {
			if (showMessage) {
				showToast("Не задан адрес сервера");
			}
			return null;
		}
		return RequestHelper.getURLWithPrefix(address);
	}

	private void connect(ConnectionInfo item) {
		String serverAddress1 = checkAddress(item.Server1, true);
		// Server2 is optional, so it is checked without a message and may stay null.
		String serverAddress2 = checkAddress(item.Server2, false);
		if (serverAddress1 == null)
			return;
		String password = item.Password;
		if (password == null || password.length() == 0) {
			// An item named like the app brand string opens the settings form when it has no
			// password; any other item asks for the password in a dialog.
			if (getResources().getString(R.string.app_brand).equals(item.Name)) {
				showConnectionInfo(item);
				Toast.makeText(this, "Пожалуйста введите данные для подключения.", Toast.LENGTH_SHORT).show();
			} else {
				showPasswordDialog(item, serverAddress1, serverAddress2);
			}
		} else {
			connect(item, serverAddress1, serverAddress2);
		}
	}

	public void showPasswordDialog(final ConnectionInfo item,
			final String serverAddress1, final String serverAddress2) {
		
		final LayoutInflater factory = LayoutInflater.from(this);
		// The layout with the remember checkbox is used only when PasswordMode is EDIT_MODE_ENABLE
		// and the item has no settings password.
		final View view = item.PasswordMode == ConnectionInfo.EDIT_MODE_ENABLE && (item.SettingsPassword == null || item.SettingsPassword.length() == 0) //
		? factory.inflate(R.layout.dialog_enter_password_and_save, null) //
		: factory.inflate(R.layout.dialog_enter_password, null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this) //
		.setIcon(R.drawable.art_100_pen) //
		.setTitle(R.string.caption_enter_password).setView(view);
		final Login owner = this;
		builder.setPositiveButton("Ок", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditText textPassword = view.findViewById(R.id.text_password);
				final CheckBox checkSave = view.findViewById(R.id.check_remember);
				// An empty password opens the dialog again instead of connecting.
				if (!ConnectionInfoForm.validateIsNotEmptyStr(owner, textPassword)) {
					showPasswordDialog(item, serverAddress1, serverAddress2);
					return;
				}
				final String password = textPassword.getText().toString();
				// If remember is not checked, or the layout has no checkbox, the password goes on
				// a copy, so the stored item stays without it. If it is checked, the listed item
				// itself gets the password, and onPause then saves it.
				ConnectionInfo info = checkSave == null || !checkSave.isChecked() ? item.copy() : item;
				info.Password = password;
				connect(info, serverAddress1, serverAddress2);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// User cancelled the dialog
			}
		});
		builder.show();
	}

	public void connect(final ConnectionInfo item, String address, String altaddress) {
		closeConnectingDialog();
		// Without a service connection this only starts binding and returns; this login attempt is
		// not retried.
		if (!ServiceHelper.hasServiceConnection()) {
			connectToService(false);
			return;
		}
		this._progressDialogConnect = ProgressDialog.show(this, getText(R.string.title_activity_login), getText(R.string.caption_operation_connect));
		try {
			
			ServiceHelper.getService().connect(address, altaddress, item.Login, item.Password, new CxServiceLogonCallback.Stub() {
				
				@Override
				public void processUpdateRequired() throws RemoteException {
					// Runs on the UI thread, because it closes a dialog and opens a confirm
					// dialog. If the market link cannot be handled, the web store page is opened
					// instead.
					Login.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Login.this.closeConnectingDialog();
							CxDialogs.confirm(Login.this, MESSAGE_UPDATE_REQUIRED, (dialog, which) -> {
								try {
									Login.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APPLICATION_FULL_NAME)));
								} catch (ActivityNotFoundException e) { // if Google Play is not installed
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + APPLICATION_FULL_NAME)));
								}
							});
						}
					});
				}
				
				@Override
				public void processOK() throws RemoteException {
					Login.this.closeConnectingDialog();
					// Stores the item that was actually used, which may be the copy holding a
					// typed password, before the version check.
					Credentials.writeConnectionInfo(item);
					Login.this.startMainActivity();
				}
				
				@Override
				public void processInvalidPassword() throws RemoteException {
					Login.this.closeConnectingDialog();
					Login.this.showToast("Неверный логин или пароль");
				}
				
				@Override
				public void processError(String message) throws RemoteException {
					Login.this.closeConnectingDialog();
					Login.this.showToast(message);
				}
				
				@Override
				public void processSecondLogon(String message) throws RemoteException {
					Login.this.closeConnectingDialog();
					Login.this.showToast(message);
				}

			});
		} catch (RemoteException e) {
			e.printStackTrace();
			closeConnectingDialog();
			showToast("Отсутствует соединение со службой");
		}
	}

	public void closeLoadingDialog() {
		// The field is cleared before dismissing, so repeated calls do nothing; dismiss errors are
		// only logged.
		ProgressDialog dialog = this._progressDialogLoad;
		this._progressDialogLoad = null;
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				CxLog.w(e, "Error while closing loading dialog");
			}
		}
	}

	/**
	 * Returns true only when a connect dialog was showing, and onPause uses this to decide whether
	 * to cancel connecting.
	 */
	public boolean closeConnectingDialog() {
		ProgressDialog dialog = this._progressDialogConnect;
		this._progressDialogConnect = null;
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				CxLog.w(e, "Error while closing connecting dialog");
			}
			return true;
		}
		return false;
	}

	private void startMainActivity() {
		// CheckerVersion decides whether this version may continue. If it may, MainTabs opens for
		// a result; if not, the store page for this package opens, or ErrorActivity when no store
		// app can handle it.
		new CheckerVersion(this, allow -> {
			if (allow) {
				startActivityForResult(new Intent(getApplicationContext(), MainTabs.class), SHOW_MAIN_ACTIVITY);
			} else {
				final String appPackageName = getPackageName();
				boolean intentFailed = false;
				try {
					// получение точки входа для поиска других приложений
					Intent playStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
					// задаем флаги перехода в новую задачу и очистки текущей задачи
					playStore.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(playStore);
				} catch (ActivityNotFoundException anfe) {
					intentFailed = true;
				}

				if (intentFailed) {
					// Открывать Play Market не удалось, по крайней мере запускаем активити, отображающую ошибку
					Intent errorActivity = new Intent(this, ErrorActivity.class);
					errorActivity.putExtra("error_message", "Пожалуйста обновите приложение.\nPlayMarket не доступен на данной версии Android.");
					errorActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(errorActivity);
				}
			}
		});
	}

	/**
	 * Handles the result of binding to the service. The service from ServiceHelper's stored
	 * connection is preferred, and the one passed in is used only if none is stored.
	 */
	class ServiceConnectionCallback implements ActionCallback<CxService, CxException> {
		
		@Override
		public void onSuccess(CxService srv) {
			Login.this.closeLoadingDialog();
			try {
				ServiceHelper.CxServiceConnection connection = ServiceHelper.getServiceConnection();
				CxService service = connection == null ? null : connection.getService();
				if (service == null) {
					service = srv;
					if (service == null) {
						Login.this.showToast("Отсутствует соединение со службой");
						return;
					}
				}
				CxServiceState state = service.getState();
				// Connected or Offline means a session is already running, so the main tabs open
				// without logging in again; any other state stays on this screen.
				if (state != CxServiceState.Connected && state != CxServiceState.Offline) {
					return;
				}
				Login.this.startMainActivity();
				return;
			} catch (RemoteException e) {
				// RemoteException is rethrown wrapped in CxException and is not shown as a toast.
				throw new CxException(e, "Unable to get state of the service");
			}
		}
		
		@Override
		public void onError(CxException value) {
			// Binding failed: after the error dialog the activity ends with RESULT_CANCELED.
			Login.this.closeLoadingDialog();
			CxDialogs.error(Login.this.getActivity(), //
					"Не удалось установить соединение со службой.\nПриложение будет закрыто",
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Login.this.getActivity().setResult(Activity.RESULT_CANCELED);
							Login.this.finish();
						}
					});
		}
	}
	
	private void showServiceStoppedMessage() {
		CxDialogs.information(this, MESSAGE_SERVICE_STOPPED,
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Binding the service again after the message; the callback opens the main tabs if
				// the service is already Connected or Offline.
				connectToService(false);
			}
		}//
		);
	}

	private NamedObjectAdapter<ConnectionInfo> getListAdapter() {
		return (NamedObjectAdapter<ConnectionInfo>) getListView().getAdapter();
	}

	private void processUpdate(Intent data) {
		Bundle bundle = data.getExtras();
		byte[] bytes = bundle.getByteArray("Item");
		try {
			ConnectionInfo item = getEditingItem();
			if (item == null) {
				CxLog.w("Login.processUpdate", "Editing item not found. Index: " + _editingItemIndex);
			} else {
				// Overwrites the item's fields from the form's bytes, so its identity and list
				// position stay the same.
				item.read(bytes);
				getListAdapter().notifyDataSetChanged();
			}
		} catch (IOException e) {
			throw new CxException(e, "Error while reading ConnectionInfo content");
		}
	}

	private void processCopy(Intent data) {
		Bundle bundle;
		ConnectionInfo item;
		String message;
		try {
			bundle = data.getExtras();
			item = ConnectionInfo.create(bundle.getByteArray("Item"));
			// A fresh random ID keeps the copy from matching the original in addOrEditConnection.
			// The name gets the copy suffix and is trimmed, and any settings password is cleared,
			// with the toast saying so.
			item.ID = UUID.randomUUID();
			item.Name = (item.Name + " Копия").trim();
			if (item.SettingsPassword != null && item.SettingsPassword.length() > 0) {
				item.SettingsPassword = null;
				message = "Подключение успешно скопировано, пароль для доступа к его параметрам был сброшен.\nНовое наименование: " + item.Name;
			} else {
				message = "Подключение успешно скопировано.\nНовое наименование: " + item.Name;
			}
			getListAdapter().add(item);
			getListAdapter().notifyDataSetChanged();
			showToast(message);
			// Because the settings password was cleared, the form opens at once and sets
			// _editingItemIndex for the copy.
			showConnectionInfo(item);
		} catch (Exception e) {
			throw new CxException(e, "Error while ConnectionInfo copying");
		}
	}

	private void processInsert(Intent data) {
		Bundle bundle = data.getExtras();
		byte[] bytes = bundle.getByteArray("Item");
		// The new item is added through the adapter, at the end of the list.
		getListAdapter().add(ConnectionInfo.create(bytes));
	}

	private void processRemove() {
		ConnectionInfo item = getEditingItem();
		if (item == null) {
			CxLog.w("Login.processRemove", "Editing item not found. Index: " + _editingItemIndex);
		} else {
			getListAdapter().remove(item);
		}
	}

	public ConnectionInfo getEditingItem() {
		// Index 0 and positions outside the list give null. For example, with three items an index
		// of 0 or 3 returns null and an index of 2 returns the last item.
		return _editingItemIndex <= 0 || _editingItemIndex >= _items.size() ? null : _items.get(_editingItemIndex);
	}

	private void loadItems() {
		if (_items == null) {
			_items  = new ShadowConnectionInfoList();
		} else {
			_items.clear();
		}
		try {
			// A missing file is not an error and only logs a warning, as on first start.
			FileInputStream is = openFileInput(FILE_NAME_CONNECTIONS);
			try {
				BinaryRWHelper.read(is, _itemsReadAction);
			} finally {
				is.close();
			}
		} catch (FileNotFoundException e) {
			CxLog.w("Login.saveItems", "File not found");
		} catch (Exception e) {
			CxLog.w("Login.saveItems", e);
		} finally {
			// The list never stays empty, because an empty load still gets one null entry.
			if (_items.size() == 0) {
				_items.add(null);
			}
		}
		_items.fixShadows(getResources().getString(R.string.app_brand));
	}

	private void saveItems() {
		try {
			// MODE_PRIVATE replaces the whole file on each save. Write failures are only logged,
			// so a failed save loses no in-memory data.
			FileOutputStream os = openFileOutput(FILE_NAME_CONNECTIONS, Context.MODE_PRIVATE);
			try {
				BinaryRWHelper.write(os, _itemsWriteAction);
			} finally {
				os.close();
			}
		} catch (Exception e) {
			CxLog.w("Login.saveItems", e);
		}
	}
}
