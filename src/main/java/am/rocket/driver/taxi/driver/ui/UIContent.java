package am.rocket.driver.taxi.driver.ui;

import am.rocket.driver.R;
import am.rocket.driver.common.data.BinaryRWHelper;
import am.rocket.driver.common.ui.CxDialogSingleChoiceGrouped;
import am.rocket.driver.common.ui.CxDialogWebView;
import am.rocket.driver.common.ui.CxDialogs;
import am.rocket.driver.common.ui.CxGroupDialogSingleChoice;
import am.rocket.driver.common.ui.CxStaticTabsAdapter;
import am.rocket.driver.common.ui.CxViewPage;
import am.rocket.driver.common.ui.MainTabs;
import am.rocket.driver.common.ui.list.MenuListItem;
import am.rocket.driver.common.utils.Base64;
import am.rocket.driver.common.utils.CxLog;
import am.rocket.driver.taxi.driver.order.PageCurrentOrder;

import android.content.DialogInterface;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.data.Order;
import ru.cylevel.cx.crossplatform.taxi.data.Parking;
import ru.cylevel.cx.utils.Action0;
import ru.cylevel.cx.utils.Action1;
import ru.cylevel.cx.utils.Action2;
import ru.cylevel.cx.utils.CxComparer;
import ru.cylevel.cx.utils.ItemConverter;

/**
 * The content of the main tabs: its pages, the home page's menu over them, and what the pages ask
 * of the session: the current order (its state, cost and taximeter, the taximeter's areas) and the
 * choices made on the way (arrival time, parking, area, an order taken from distribution).
 */
public class UIContent extends UIContentBase {

	private final List<CxViewPage> _pages = new ArrayList<CxViewPage>();
	private final PageHome _pageHome;
	private final PageCurrentOrder _pageCurrentOrder;
	private CxStaticTabsAdapter _tabsAdapter;
	private CxDialogSingleChoiceGrouped<NamedItem> _dialogSelectArea;

	private static final BinaryRWHelper.ReadAction<NamedItem> NAMED_ITEM_READER = level -> new NamedItem(level);
	private static final BinaryRWHelper.ReadAction<Parking> PARKING_READER = level -> {
		Parking parking = new Parking();
		parking.read(level);
		return parking;
	};
	/**
	 * Parkings are grouped by their first letter.
	 */
	private static final ItemConverter<Parking, String> PARKING_GROUP = new ItemConverter<Parking, String>() {
		@Override
		public String convert(Parking item) {
			return item.Name == null || item.Name.isEmpty() ? "" : item.Name.substring(0, 1).toUpperCase();
		}
	};

	private final MenuListItem _itemExit = new MenuListItem(true, android.R.drawable.ic_lock_power_off) {
		@Override
		public String getItemText() {
			return "Выход из системы";
		}

		@Override
		public void onItemClick(View view) {
			CxDialogs.confirm(_activity, "Завершить работу и выйти из системы?", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					_activity.logout();
				}
			});
		}
	};

	public UIContent(MainTabs activity) {
		super(activity);
		_pageHome = new PageHome(this, activity);
		_pages.add(_pageHome);
		_pageCurrentOrder = new PageCurrentOrder(this, activity);
		_pages.add(_pageCurrentOrder);
		_pages.add(new PageActiveOrders_1_2(this, activity, "ActiveOrders"));
		_pages.add(new PageParkings_1_1(this, activity));
		_pages.add(new PageDriverTariff(this, activity));
		_pages.add(new PageBonuses(this, activity));
		_pages.add(new PageFavouriteClients(this, activity));
		_pages.add(new PageChat(this, activity));
		_pages.add(new PageMarkups(this, activity));
	}

	public List<CxViewPage> getPages() {
		return _pages;
	}

	public PageHome getPageHome() {
		return _pageHome;
	}

	public void setTabsAdapter(CxStaticTabsAdapter adapter) {
		_tabsAdapter = adapter;
		_pageHome.setTabsAdapter(adapter);
		_pageHome.setItems(null, _pages, new MenuListItem[] { _itemExit });
	}

	public void setTabsVisible(boolean visible) {
		_activity.setTabsVisible(visible);
	}

	/**
	 * Whether the parkings page opens all its groups (the local setting EXPAND_PARKINGS), or only
	 * the current parking's.
	 */
	public boolean getExpandParkings() {
		return getParamBool("EXPAND_PARKINGS");
	}

	public boolean canSendMessages() {
		return serviceCallBool("Taxi.CanSendMessages");
	}

	@Override
	public void refreshUI(boolean isOnline, boolean modulesReady) {
		_activity.setTitle(isOnline ? R.string.app_name : R.string.text_offline);
		CxViewPage page = _tabsAdapter == null ? null : _tabsAdapter.getCurrentPage();
		if (page != null)
			page.refresh();
	}

	/**
	 * A sum of money as the pages show it, such as "1500,00".
	 */
	public static String formatCost(Double cost) {
		return String.format(new Locale("ru"), "%.2f", cost == null ? 0 : cost);
	}

	private static <T> List<T> readFromBase64(String data, BinaryRWHelper.ReadAction<T> reader) {
		byte[] bytes = data == null ? null : Base64.decodeLines(data);
		if (bytes == null)
			return null;
		try {
			return BinaryRWHelper.readCollection(bytes, reader);
		} catch (IOException e) {
			CxLog.w(e, "UI: Unable to read items");
			return null;
		}
	}

	public long getCurrentOrder() {
		Long id = serviceCallLong("Taxi.GetCurrentOrder");
		return id == null ? 0 : id;
	}

	public Integer getCurrentOrderState() {
		Long state = serviceCallLong("Taxi.GetCurrentOrderState");
		return state == null ? null : state.intValue();
	}

	public String getCurrentOrderInfo() {
		return serviceCallStr("Taxi.GetCurrentOrderInfo");
	}

	public Date getStateChangeTime() {
		return (Date) serviceCallSingle("Taxi.GetCurrentOrderStateChangeTime");
	}

	public Date getDeliveryTime() {
		return (Date) serviceCallSingle("Taxi.GetCurrentOrderDeliveryTime");
	}

	public String getClientNotificationInfo() {
		return serviceCallStr("Taxi.GetClientNotificationInfo");
	}

	/**
	 * True once when the car moves while the driver waits for the client.
	 */
	public Boolean needSpeedWarning() {
		return serviceCallBool("Taxi.NeedSpeedWarning");
	}

	/**
	 * True once when a planned order's delivery comes near.
	 */
	public Boolean needPlannedWarning() {
		return serviceCallBool("Taxi.NeedPlannedWarning");
	}

	public Double getCurrentOrderCost() {
		Object cost = serviceCallSingle("Taxi.GetCurrentOrderCost");
		return cost instanceof Number ? ((Number) cost).doubleValue() : null;
	}

	public String getCurrentOrderCostText() {
		return formatCost(getCurrentOrderCost());
	}

	public String getCurrentOrderDiscountedCostText() {
		Object cost = serviceCallSingle("Taxi.GetCurrentOrderDiscountedCost");
		return formatCost(cost instanceof Number ? ((Number) cost).doubleValue() : null);
	}

	public boolean hasDiscountCard() {
		return serviceCallBool("Taxi.HasDiscountCard");
	}

	public boolean hasTaximeter() {
		return serviceCallBool("Taxi.HasTaximeter");
	}

	/**
	 * Whether the order has a tariff, and so a taximeter.
	 */
	public boolean hasCurrentOrderTariff() {
		return serviceCallBool("Taxi.HasTaximeter");
	}

	public boolean isTaximeterActive() {
		return serviceCallBool("Taxi.IsTaximeterActive");
	}

	public boolean hasTaximeterAreas() {
		return serviceCallBool("Taxi.HasTaximeterAreas");
	}

	/**
	 * The areas of the taximeter's tariff from their data (Taxi.GetTaximeterAreasInfo), or null.
	 */
	public List<NamedItem> getTaximeterAreas(String taximeterAreaBinData) {
		return readFromBase64(taximeterAreaBinData, NAMED_ITEM_READER);
	}

	/**
	 * The taximeter counts in the area chosen; unless it is silent, the driver is told.
	 */
	public void setCurrentArea(int selectedIndex, List<NamedItem> areas, boolean silent) {
		NamedItem area = areas.get(selectedIndex);
		serviceCall("Taxi.SetCurrentArea", new ParamValue("ID", area.ID));
		if (!silent)
			showToast("Режим таксометра: " + area.Name);
		refreshUI(getIsOnline(), getModulesReady());
	}

	/**
	 * The areas in rows of two, the current one selected.
	 */
	public void showSelectAreaDialog(Long currentArea, final List<NamedItem> areas, final Action2<List<NamedItem>, Integer> onSelected,
			Action1<Boolean> onDismissed) {
		closeDialogSelectArea();
		NamedItem current = null;
		for (NamedItem area : areas)
			if (CxComparer.isEqual(currentArea, area.ID))
				current = area;
		_dialogSelectArea = new CxDialogSingleChoiceGrouped<NamedItem>(_activity, true, "Выберите режим таксометра", areas, current,
				new Action1<Integer>() {
					@Override
					public void perform(Integer index) {
						if (index >= 0)
							onSelected.perform(areas, index);
					}
				}, onDismissed, 2) {
			@Override
			protected NamedItem[] createItemsArray(int size) {
				return new NamedItem[size];
			}
		};
		_dialogSelectArea.show();
	}

	public void closeDialogSelectArea() {
		if (_dialogSelectArea != null && _dialogSelectArea.isShowing())
			_dialogSelectArea.dismiss();
		_dialogSelectArea = null;
	}

	/**
	 * The parkings from their data, or null (the driver is told the errorMessage).
	 */
	public List<Parking> readParkingsInfoFromB64(String data, String errorMessage) {
		List<Parking> parkings = readFromBase64(data, PARKING_READER);
		if (parkings == null && data != null)
			showToast(errorMessage);
		return parkings;
	}

	/**
	 * The times from their data in rows of three; onSelected gets the index of the one chosen. False
	 * when there is none to choose from. A single time is taken without asking unless showIfSingle.
	 */
	public boolean showArrivalTimesDialog(String title, boolean cancelable, boolean showIfSingle, String arrivalTimesData, int selectedIndex,
			final Action2<Integer, List<NamedItem>> onSelected) {
		final List<NamedItem> times = readFromBase64(arrivalTimesData, NAMED_ITEM_READER);
		if (times == null || times.isEmpty())
			return false;
		if (times.size() == 1 && !showIfSingle) {
			onSelected.perform(0, times);
			return true;
		}
		NamedItem selected = times.get(selectedIndex >= 0 && selectedIndex < times.size() ? selectedIndex : 0);
		new CxDialogSingleChoiceGrouped<NamedItem>(_activity, cancelable, title, times, selected, new Action1<Integer>() {
			@Override
			public void perform(Integer index) {
				if (index >= 0)
					onSelected.perform(index, times);
			}
		}, null, 3) {
			@Override
			protected NamedItem[] createItemsArray(int size) {
				return new NamedItem[size];
			}
		}.show();
		return true;
	}

	/**
	 * The parkings grouped by their first letter; a tap chooses one, onSelected gets its index.
	 */
	public void showSelectParkingDialog(String title, final List<Parking> parkings, int selectedIndex, final Action1<Integer> onSelected,
			Action1<Boolean> onDismissed) {
		new CxGroupDialogSingleChoice<Parking>(_activity, true, title, parkings, selectedIndex, new Action1<Parking>() {
			@Override
			public void perform(Parking item) {
				if (item != null)
					onSelected.perform(parkings.indexOf(item));
			}
		}, onDismissed, PARKING_GROUP, -1, -1, R.drawable.art_206_ok, true, true).show();
	}

	/**
	 * The order's details; taken, with the arrival time chosen when asked for, it becomes the
	 * current order.
	 */
	public void showGetOrderFromDistributionDialogRocketWrapper(final Order order, final boolean selectArrivalTime) {
		CxDialogWebView.showWithContent(_activity, true, "Взять заказ?", "Взять", "Отмена", RocketDataFormatter.getOrderDetailsHtml(order),
				new Action0() {
					@Override
					public void perform() {
						Action2<Integer, List<NamedItem>> take = new Action2<Integer, List<NamedItem>>() {
							@Override
							public void perform(Integer index, List<NamedItem> times) {
								getOrderFromDistribution(order, times.get(index).ID);
							}
						};
						if (!selectArrivalTime || !showArrivalTimesDialog("Укажите время подачи", true, false, serviceCallStr("Taxi.GetArrivalTimes"), 0, take))
							getOrderFromDistribution(order, null);
					}
				}, null);
	}

	private void getOrderFromDistribution(Order order, Long idArrivalTime) {
		startCall("Taxi.GetOrderFromDistribution", new ServiceCallCB(this) {
			@Override
			protected void onSuccess(Map<String, Object> data, byte[] raw) {
				showToast("Заказ взят");
				if (_tabsAdapter != null)
					_tabsAdapter.setCurrentPage(_pageCurrentOrder);
			}
		}, new ParamValue("IDOrder", order.ID), new ParamValue("IDArrivalTime", idArrivalTime));
	}
}
