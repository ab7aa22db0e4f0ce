/*
 * Shows the driver's chat messages from a repository-loaded ChatMessagesSet and lets the driver
 * send text or pick a template. onShow starts a local load when no set is held, or resubscribes to
 * the one it already has. _messagesLoadCallback stores the set, subscribes to its reloads and
 * pushes its list into the adapter through tryReload, which afterReload also calls.
 * closeTemporaryData unsubscribes and releases the set, so a later onShow loads it again. While
 * the page shows, the tab strip may be hidden, and a hint toast explains how to reach the other
 * tabs.
 */
package am.rocket.driver.taxi.driver.ui;

import am.rocket.driver.R;
import am.rocket.driver.common.data.BinaryRWHelper;
import am.rocket.driver.common.data.GetDataRequestParamsTyped;
import am.rocket.driver.common.ui.CxDialogs;
import am.rocket.driver.common.ui.CxViewPage;
import am.rocket.driver.common.utils.Base64;
import am.rocket.driver.common.utils.CxLog;
import am.rocket.driver.taxi.driver.data.ChatMessagesSet;
import am.rocket.driver.taxi.driver.ui.chat.CxMessageListAdapter;
import am.rocket.driver.taxi.driver.utils.DataHelper;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import java.io.IOException;
import java.util.List;

import ru.cylevel.cx.crossplatform.data.binary.DataProxy;
import ru.cylevel.cx.crossplatform.data.binary.DataProxyReloadListener;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.utils.Action1;

//-----------------------------------------------------------------------------

public class PageChat extends CxViewPage implements DataProxyReloadListener {
	private UIContent _owner;

	private ChatMessagesSet _messages;
	private ListView _listView;
	private CxMessageListAdapter _adapter;
	private View _groupSendMessage;
	private EditText _editText;
	private ImageButton _btnSend;
	private ImageButton _btnTemplates;
	/**
	 * Becomes true only when the hint actually runs while the page is active. If the page is
	 * hidden within the 200 ms delay, the hint is tried again on the next show.
	 */
	private boolean _slideToTheRightToastIsShown;
	private Runnable _slideToTheRightNotificationTask = new Runnable() {
		
		@Override public void run() {
			if (isActive()) {
				_slideToTheRightToastIsShown = true;
				_owner.showToast("Чтобы перейти к другим вкладкам нажмите кнопку \"Меню\", или проведите по экрану вправо.\nСкрытие вкладок можно отключить в главном меню");
			}
		}
	};

	//-----------------------------------------------------------------------------

	public PageChat(UIContent owner, Context context) {
		super(context, R.drawable.art_217_quote, R.string.title_page_chat, "Chat");
		_owner = owner;
	}

	//-----------------------------------------------------------------------------

	@Override public View createView(ViewGroup parent) {
		return inflate(parent, R.layout.page_chat);
	}

	//-----------------------------------------------------------------------------

	@Override protected void onViewCreated(View view) {
		super.onViewCreated(view);

		_listView = view.findViewById(R.id.chat_messages_list);
		_groupSendMessage = view.findViewById(R.id.group_send_message);
		_editText = view.findViewById(R.id.chat_message_text);
		_btnSend = view.findViewById(R.id.chat_btn_send);
		_btnTemplates = view.findViewById(R.id.chat_btn_templates);
		_adapter = CxMessageListAdapter.create(view.getContext());
		_listView.setAdapter(_adapter);
		_btnSend.setOnClickListener(_buttonSendClick);
		_btnTemplates.setOnClickListener(_buttonShowTemplatesClick);

		setSendMessageGroupVisible();
	}

	//-----------------------------------------------------------------------------

	@Override public void onShow() {
		super.onShow();

		// Tabs are hidden only if the driver can send messages and AUTO_HIDE_TABS_FOR_CHAT is set.
		final boolean hideTabs = _owner.canSendMessages() && _owner.getParamBool("AUTO_HIDE_TABS_FOR_CHAT");
		_owner.setTabsVisible(!hideTabs);
		if (hideTabs && !_slideToTheRightToastIsShown)
			_owner.getActivity().getHandler().postDelayed(_slideToTheRightNotificationTask, 200);

		if (_messages == null) {
			final int dataRequestID = getRepository().load(GetDataRequestParamsTyped.newLocal("Taxi.ChatMessage", "Taxi.Terminal.Chat", _messagesLoadCallback, false, new ParamValue[] {new ParamValue("inIDDriver", _owner.getIDDriver())}));
			// A request ID below 1 shows the progress bar, which the load callback or onHide later
			// hides.
			if (dataRequestID < 1) showProgressBar();
			// If the set has not arrived yet this does nothing, because _messages is still null;
			// the callback repeats it once the data comes.
			tryReload();
		} else {
			subscribeOnReload();
			tryReload();
		}

		final boolean hasTemplates = _owner.serviceCallBool("Taxi.HasDriverChatTemplates");
		_btnTemplates.setVisibility(hasTemplates ? View.VISIBLE : View.GONE);
	}

	//-----------------------------------------------------------------------------

	@Override protected void closeTemporaryData() {
		super.closeTemporaryData();
		// The page unsubscribes before releasing the set, so the released set no longer calls back
		// into this page.
		unsubscribeOnReload();

		releaseData();
	}

	//-----------------------------------------------------------------------------

	@Override public void onHide() {
		super.onHide();

		// Restores the tabs that onShow may have hidden, and closes any open template dialog.
		_owner.setTabsVisible(true);
		closeTemplatesDialog();
		hideProgressBar();
	}

	//-----------------------------------------------------------------------------

	private void setSendMessageGroupVisible() {
		_groupSendMessage.setVisibility(_owner.canSendMessages() ? View.VISIBLE : View.GONE);
	}

	//-----------------------------------------------------------------------------

	private Dialog _templatesDialog;

	protected void closeTemplatesDialog() {
		if (_templatesDialog != null) {
			_templatesDialog.dismiss();
			_templatesDialog = null;
		}
	}

	//-----------------------------------------------------------------------------

	private void subscribeOnReload() {
		_messages.addOnReload(this);
	}

	//-----------------------------------------------------------------------------

	private void unsubscribeOnReload() {
		if (_messages != null)
			_messages.removeOnReload(this);
	}

	//-----------------------------------------------------------------------------

	private void releaseData() {
		// The finally block clears the reference even if release throws, so a later call does not
		// release the same set again.
		if (_messages != null) try {
			_messages.release();
		}
		finally {
			_messages = null;
		}
	}

	//-----------------------------------------------------------------------------

	private View.OnClickListener _buttonSendClick = new View.OnClickListener() {
		@Override public void onClick(View v) {
			// Empty or whitespace-only text is ignored. Otherwise the text is sent untrimmed as
			// the TEXT parameter, the field is cleared and the soft keyboard is hidden.
			final String messageText = (_editText.getText() != null) ? _editText.getText().toString() : null;
			if (messageText != null && messageText.trim().length() > 0) {
				_owner.startCall("Taxi.AddChatMessage", new ParamValue("TEXT", messageText));
				_editText.setText(null);
				final InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(_editText.getWindowToken(), 0);
			}
		}
	};

	private View.OnClickListener _buttonShowTemplatesClick = new View.OnClickListener() {
		@Override public void onClick(View v) {
			// The service returns the templates as Base64 lines, which are decoded and read as
			// NamedItem entries. A null or empty string, or an empty collection, opens no dialog.
			final String templates = (String) _owner.serviceCallSingle("Taxi.GetDriverChatTemplates");
			if (templates != null && templates.length() > 0) try {
				final List<NamedItem> items = BinaryRWHelper.readCollection(Base64.decodeLines(templates), DataHelper.NAMED_ITEM_READER);
				if (items != null && !items.isEmpty()) {
					// Item 0 is preselected, and the chosen template's Name replaces the field
					// text. An index outside the list, such as a negative one, only clears the
					// stored dialog reference.
					_templatesDialog = CxDialogs.singleChoiceClosable(_owner.getActivity(), "Выберите шаблон сообщения", items, 0, CxDialogs.CONVERTER_NAMED_ITEM, new Action1<Integer>() {
						@Override public void perform(Integer arg) {
							_templatesDialog = null;
							if (arg < 0 || arg >= items.size()) return;
							final NamedItem item = items.get(arg);
							_editText.setText(item.Name);
						}
					}, null);
				}
			}
			catch (IOException exc) {
				// A failure to read the data shows a toast and logs a warning, and no dialog is
				// opened.
				_owner.showToast("Ошибка при загрузке шаблонов сообщений");
				CxLog.w(exc, "Unable to read message templates");
			}
		}
	};

	//-----------------------------------------------------------------------------

	private CxViewPage.DataActionCallbackEx<ChatMessagesSet> _messagesLoadCallback = new CxViewPage.DataActionCallbackEx<ChatMessagesSet>() {
		@Override public void onSuccess(ChatMessagesSet data) {
			// If the page is no longer active when the load finishes, the set is released at once
			// instead of being kept.
			if (isActive()) {
				_messages = data;
				subscribeOnReload();
				tryReload();
				hideProgressBar();
			} else {
				if (data != null) data.release();
			}
		}
	};

	//-----------------------------------------------------------------------------

	@Override public void beforeReload(DataProxy proxy) {

	}

	//-----------------------------------------------------------------------------

	@Override public void afterReload(DataProxy proxy) {
		// A reload of the set refreshes the list by the same path as the first load.
		tryReload();
	}

	//-----------------------------------------------------------------------------

	private boolean tryReload() {
		// Refreshes the list only when both the set and the adapter exist; the adapter is created
		// in onViewCreated. Selecting the item count scrolls to the newest message. The method
		// returns whether the list was refreshed.
		if (_messages != null && _adapter != null) {
			_adapter.setData(_messages.getInnerList());
			_listView.setSelection(_adapter.getCount());
			return true;
		}
		return false;
	}

	//-----------------------------------------------------------------------------

}
