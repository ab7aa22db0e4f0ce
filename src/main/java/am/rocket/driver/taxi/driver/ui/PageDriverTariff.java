/*
 * Shows tariff plans as an expandable list in three sections: the active plan, purchased plans and
 * plans available to buy. On show or refresh, tryReload first asks the owner for a synchronous
 * string answer and decodes it from Base64. If that answer is unusable, it starts the asynchronous
 * "Taxi.GetTariffs" call instead. Either path ends in reloadItems, which rebuilds _listItems in
 * place and notifies the adapter. Purchase and activate rows confirm through a dialog and then
 * start a service call with the same callback, so the server's reply to that call redraws the
 * list.
 */
package am.rocket.driver.taxi.driver.ui;

import am.rocket.driver.R;
import am.rocket.driver.common.data.BinaryRWHelper;
import am.rocket.driver.common.ui.CxDialogs;
import am.rocket.driver.common.ui.CxViewPage;
import am.rocket.driver.common.ui.listex.CxExpandableInfoListAdapter;
import am.rocket.driver.common.ui.listex.CxExpandableListChildItem;
import am.rocket.driver.common.ui.listex.CxExpandableListEmptyItem;
import am.rocket.driver.common.ui.listex.CxExpandableListGroupItem;
import am.rocket.driver.common.ui.listex.CxExpandableListGroupItemText;
import am.rocket.driver.common.ui.listex.CxExpandableListSeparatorItem;
import am.rocket.driver.common.utils.Base64;
import am.rocket.driver.common.utils.CxLog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.data.TariffsPlanInfo;

public class PageDriverTariff extends CxViewPage {

	/**
	 * Created only in onViewCreated; tryReload and reloadItems both treat null as "view not built
	 * yet" and do nothing.
	 */
	private CxExpandableInfoListAdapter _adapter;
	private ExpandableListView _exList;
	private TariffsPlanInfo _tariffs;
	/**
	 * The adapter holds this same list instance, so reloadItems must clear and refill it rather
	 * than assign a new list.
	 */
	private ArrayList<CxExpandableListGroupItem> _listItems;
	private final UIContent _owner;
	/**
	 * One callback serves the initial load and the buy and activate calls; every successful call
	 * feeds its raw bytes back into reloadItems.
	 */
	private UIContentBase.ServiceCallCB _refreshDataServiceCB;

	/**
	 * The separators and empty placeholders are created once and reused by every reload.
	 */
	private final CxExpandableListSeparatorItem _separatorItemActive = new CxExpandableListSeparatorItem("Активный тариф");
	private final CxExpandableListSeparatorItem _separatorItemPurchased = new CxExpandableListSeparatorItem("Приобретенные тарифы");
	private final CxExpandableListSeparatorItem _separatorItemAvailable = new CxExpandableListSeparatorItem("Доступные тарифы");
	private final CxExpandableListEmptyItem _noActiveItem = new CxExpandableListEmptyItem("Отсутствует активный тариф", "Вы можете активировать один из тарифов ниже");
	private final CxExpandableListEmptyItem _noPurchasedItem = new CxExpandableListEmptyItem("Нет приобретенных тарифов", "Вы можете приобрести тарифы, представленные ниже");

	public PageDriverTariff(UIContent owner, Context context) {
		super(context, R.drawable.xpart_449_auction, R.string.title_page_driver_tariff, "DriverTariff");
		_owner = owner;

		_refreshDataServiceCB = new UIContentBase.ServiceCallCB(owner) {
			@Override
			protected void onSuccess(Map<String, Object> data, byte[] raw) {
				// The base handling runs first, then the list is rebuilt from the raw response
				// bytes.
				super.onSuccess(data, raw);
				reloadItems(raw);
			}
		};
	}

	@Override
	public View createView(ViewGroup container) {
		return inflate(container, R.layout.page_driver_tariff);
	}

	@Override
	public void onHide() {
		super.onHide();
	}

	@Override
	protected void onViewCreated(View view) {
		super.onViewCreated(view);
		_listItems = new ArrayList<CxExpandableListGroupItem>();
		_exList = view.findViewById(R.id.exListView);
		//noinspection unchecked
		_adapter = new CxExpandableInfoListAdapter(view.getContext(), _listItems);
		_exList.setAdapter(_adapter);
	}

	@Override
	public void onShow() {
		super.onShow();
		tryReload();
	}

	@Override
	public void refresh() {
		super.refresh();
		tryReload();
	}

	private void tryReload() {
		if (_adapter == null)
			return;
		String response = _owner.serviceCallStr("Taxi.GetTariffsSync");
		// A null answer, or one shorter than four characters, is treated as having no usable data,
		// and the asynchronous call is used instead.
		if (response == null || response.length() < 4)
			_owner.startCall("Taxi.GetTariffs", _refreshDataServiceCB);
		else {
			reloadItems(Base64.decodeLines(response));
		}
	}

	/**
	 * Заполняет список тарифов из ответа сервера
	 */
	protected void reloadItems(byte[] serverResponse) {
		// Guards the asynchronous callback, which can arrive before the view exists.
		if (_listItems == null || _adapter == null) {
			return;
		}
		try {
			// The list is cleared before parsing, so a parse failure leaves only the rows added
			// before the exception.
			_listItems.clear();
			// A fresh object per reload keeps plan fields from a previous response from leaking
			// into this one.
			_tariffs = new TariffsPlanInfo();
			BinaryRWHelper.read(serverResponse, _tariffs);

			//Активный тариф
			_listItems.add(_separatorItemActive);
			if (_tariffs.ActivetedPlan != null) {
				// The active plan is a plain text row with no children and no click handler,
				// unlike the purchased and available rows.
				_listItems.add(new CxExpandableListGroupItemText<CxExpandableListChildItem>(_tariffs.ActivetedPlan.Name, null, R.layout.cx_list_item));
			} else {
				_listItems.add(_noActiveItem);
			}

			//Уже купленные тарифы
			_listItems.add(_separatorItemPurchased);
			// A null or zero-length array shows the placeholder row, so this section is never
			// empty.
			if (_tariffs.PurchasedPlanList != null && _tariffs.PurchasedPlanList.length > 0) {
				for (int i = 0; i < _tariffs.PurchasedPlanList.length; i++) {
					_listItems.add(new ItemActivate(_tariffs.PurchasedPlanList[i]));
				}
			} else {
				_listItems.add(_noPurchasedItem);
			}

			//Доступные тарифы
			_listItems.add(_separatorItemAvailable);
			// Unlike the purchased section, no placeholder is added here, so an empty list leaves
			// only the separator.
			if (_tariffs.TariffPlanList != null && _tariffs.TariffPlanList.length > 0) {
				for (int i = 0; i < _tariffs.TariffPlanList.length; i++) {
					_listItems.add(new ItemPurchase(_tariffs.TariffPlanList[i]));
				}
			}

		} catch (IOException ex) {
			CxLog.w(ex, "UI: Unable to update tariffs");
			_owner.showToast("Не удалось обновить информацию о тарифах");
		}
		// Runs after both success and failure, so the view always matches the current list
		// contents.
		_adapter.notifyDataSetChanged();
	}

	/**
	 * Тариф, который можно приобрести
	 */
	class ItemPurchase extends CxExpandableListGroupItemText<CxExpandableListChildItem> implements DialogInterface.OnClickListener {
		private NamedItem _item;
		/**
		 * Holds the row itself, so the anonymous View listener can pass the row, not itself, as
		 * the dialog listener.
		 */
		private ItemPurchase _me = this;

		public ItemPurchase(NamedItem item) {
			super(item.Name, null, R.layout.cx_list_item);
			_item = item;
		}

		@Override
		public void setupView(View view) {
			super.setupView(view);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CxDialogs.confirm(_owner.getActivity(), "Купить тариф " + _item.Name + "?", _me);
				}
			});
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The button index is not checked; CxDialogs.confirm decides when this listener is
			// called.
			_owner.startCall("Taxi.BuyTariffPlan", _refreshDataServiceCB, new ParamValue("IDTariff", _item.ID));
		}
	}

	/**
	 * Тариф, который можно активировать
	 */
	class ItemActivate extends CxExpandableListGroupItemText<CxExpandableListChildItem> implements DialogInterface.OnClickListener {
		private NamedItem _item;
		private ItemActivate _me = this;

		public ItemActivate(NamedItem item) {
			super(item.Name, null, R.layout.cx_list_item);
			_item = item;
		}

		@Override
		public void setupView(View view) {
			super.setupView(view);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CxDialogs.confirm(_owner.getActivity(), "Активировать тариф " + _item.Name + "?", _me);
				}
			});
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Same flow as purchase, but it calls "Taxi.SetActivePlan" with the plan's ID.
			_owner.startCall("Taxi.SetActivePlan", _refreshDataServiceCB, new ParamValue("IDTariff", _item.ID));
		}
	}
}
