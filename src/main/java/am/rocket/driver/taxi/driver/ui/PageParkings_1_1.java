/*
 * Shows the taxi parkings either as groups under their captions or as a flat list, and lets the
 * driver pick the parking to stand at. Parking data comes as Base64 text from a synchronous
 * service call or, when that text is missing or short, from an asynchronous call whose raw bytes
 * are parsed the same way. reloadItems fills the shared parking list, marks the current parking
 * and swaps the view's adapter to match whether any parking has a group caption. Choosing a
 * parking sends Taxi.SetParking with its ID and name.
 */
package am.rocket.driver.taxi.driver.ui;

import am.rocket.driver.R;
import am.rocket.driver.common.data.BinaryRWHelper;
import am.rocket.driver.common.ui.CxViewPage;
import am.rocket.driver.common.ui.listex.CxExpandableInfoListAdapter;
import am.rocket.driver.common.ui.listex.CxExpandableListChildItem;
import am.rocket.driver.common.ui.listex.CxExpandableListGroupItem;
import am.rocket.driver.common.ui.listex.CxExpandableListGroupItemTextImageClickable;
import am.rocket.driver.common.ui.listex.GroupedItemsExListAdapter;
import am.rocket.driver.common.utils.Base64;
import am.rocket.driver.common.utils.CxLog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.ParkingInfo;
import ru.cylevel.cx.utils.CxCollections;
import ru.cylevel.cx.utils.CxComparer;
import ru.cylevel.cx.utils.ItemConverter;
import ru.cylevel.cx.utils.ItemSelector;

public class PageParkings_1_1 extends CxViewPage {

	private ExpandableListView _exList;
	private final UIContent _owner;
	/**
	 * Shared with the tree adapter, which is given this list in the constructor; reloadItems
	 * clears and refills it in place.
	 */
	private final List<ParkingInfo> _parkings;

	private final GroupedItemsExListAdapter<ParkingInfo> _adapterTree;
	private final CxExpandableInfoListAdapter _adapterList;
	/**
	 * Backing list of the flat adapter, rebuilt in place by reloadItems.
	 */
	private final ArrayList<CxExpandableListGroupItem> _listItems;

	/**
	 * Builds each ParkingInfo by reading its fields from one level of the binary reader.
	 */
	public static final BinaryRWHelper.ReadAction<ParkingInfo> PARKING_INFO_READER = new BinaryRWHelper.ReadAction<ParkingInfo>() {
		@Override
		public ParkingInfo read(DataReaderLevel level) throws IOException {
			ParkingInfo p = new ParkingInfo();
			p.read(level);
			return p;
		}
	};

	/**
	 * Groups tree items by their caption.
	 */
	public static ItemConverter<ParkingInfo, String> PARKING_INFO_GET_GROUP = new ItemConverter<ParkingInfo, String>() {
		@Override
		public String convert(ParkingInfo source) {
			return source.GroupCaption;
		}
	};

	@Override
	public View createView(ViewGroup parent) {
		return inflate(parent, R.layout.page_parkings);
	}

	@Override
	protected void onViewCreated(View view) {
		super.onViewCreated(view);
		_exList = view.findViewById(R.id.parkings_exlist);
		// With no parkings loaded yet this picks the flat adapter; reloadItems swaps adapters
		// whenever the grouping of the loaded data calls for the other one.
		if (hasGroups())
			_exList.setAdapter(_adapterTree);
		else
			_exList.setAdapter(_adapterList);
		_exList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, final View v, int groupPosition, int childPosition, long id) {
				// Looks up the tapped parking in the tree's grouped children; the selection moves
				// only after the service call succeeds.
				final ParkingInfo item = _adapterTree.getChildren().get(groupPosition).get(childPosition);
				_owner.startCall("Taxi.SetParking", new UIContentBase.ServiceCallCB(_owner) {
					@Override
					protected void onSuccess(Map<String, Object> data, byte[] raw) {
						super.onSuccess(data, raw);
						_adapterTree.setSelection(item, v);
					}
				}, new ParamValue("ID", item.ID), new ParamValue("Name", item.Name));
				return true;
			}
		});
	}

	public PageParkings_1_1(UIContent owner, Context context) {
		super(context, R.drawable.art_655_flag1, R.string.title_page_parkings, "Parkings");
		_owner = owner;

		_parkings = new ArrayList<ParkingInfo>();
		_listItems = new ArrayList<CxExpandableListGroupItem>();

		_adapterList = new CxExpandableInfoListAdapter(context, _listItems);
		_adapterTree = new GroupedItemsExListAdapter<ParkingInfo>(_context, _parkings, PARKING_INFO_GET_GROUP,
				R.layout.cx_list_item_with_left_image, -1, R.drawable.art_655_flag1_disabled, R.drawable.art_655_flag1);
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
		String cached = _owner.serviceCallStr("Taxi.GetParkingsSync");
		// Text shorter than 4 characters counts as no cached data and triggers the asynchronous
		// request, whose callback parses the raw reply.
		if (cached == null || cached.length() < 4)
			_owner.startCall("Taxi.GetParkings", new UIContentBase.ServiceCallCB(_owner) {
				@Override
				protected void onSuccess(Map<String, Object> data, byte[] raw) {
					super.onSuccess(data, raw);
					reloadItems(raw);
				}
			});
		else
			reloadItems(Base64.decodeLines(cached));
	}

	protected void reloadItems(byte[] data) {
		try {
			_parkings.clear();
			BinaryRWHelper.readCollection(data, _parkings, PARKING_INFO_READER);
			// Each parking's Name is replaced by its formatted display text, which the rows and
			// the SetParking call then use.
			for (ParkingInfo pi : _parkings)
				pi.Name = ParkingInfo.getParkingInfoAsString(pi, true);
		} catch (IOException e) {
			// A read error shows a toast, but the code below still runs with whatever the list now
			// holds.
			CxLog.w(e, "UI: Unable to update parkings");
			_owner.showToast("Не удалось обновить информацию о стоянках");
		}

		// Fetched once per reload to mark the current parking in either layout.
		final Long idCurrentParking = _owner.serviceCallLong("Taxi.GetIDCurrentParking");
		boolean viewExists = _exList != null;

		// Grouped layout: the current parking becomes the tree's selection, and the adapter is
		// swapped in only if the view is using the other one.
		if (hasGroups()) {
			ParkingInfo currentPark = CxCollections.first(_parkings, new ItemSelector<ParkingInfo>() {
				@Override
				public boolean allow(ParkingInfo item) {
					return CxComparer.isEqual(item.ID, idCurrentParking);
				}
			});
			_adapterTree.setSelectedItem(currentPark);
			_adapterTree.refreshData(_parkings);
			if (viewExists) {
				if (_exList.getExpandableListAdapter() == _adapterTree)
					_adapterTree.notifyDataSetChanged();
				else
					_exList.setAdapter(_adapterTree);
				// The owner setting expands every group; otherwise only the group holding the
				// current parking opens, and none when that parking is absent or its group index
				// is not found.
				if (_owner.getExpandParkings()) {
					int gCount = _adapterTree.getGroupCount();
					for (int g = 0; g < gCount; ++g)
						_exList.expandGroup(g);
				} else if (currentPark != null) {
					int currentGroup = _adapterTree.getGroupIndexByItem(currentPark);
					if (currentGroup >= 0)
						_exList.expandGroup(currentGroup);
				}
			}
		} else {
			// Flat layout: one clickable row per parking, whose flag icon shows whether it is the
			// current one.
			_listItems.clear();
			for (NamedItem pi : _parkings) {
				boolean isCurrent = CxComparer.isEqual(pi.ID, idCurrentParking);
				_listItems.add(new ParkingItem(pi, isCurrent));
			}
			if (viewExists) {
				if (_exList.getExpandableListAdapter() == _adapterList)
					_adapterList.notifyDataSetChanged();
				else
					_exList.setAdapter(_adapterList);
			}
		}
	}

	class ParkingItem extends CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem> {

		private boolean _isCurrent;
		private NamedItem _parking;

		public ParkingItem(NamedItem parking, boolean isCurrent) {
			super(parking.Name, null, isCurrent ? R.drawable.art_655_flag1 : R.drawable.art_655_flag1_disabled);
			_parking = parking;
			_isCurrent = isCurrent;
		}

		@Override
		public void onClick(View v) {
			// Clicking the current parking again sends nothing.
			if (!_isCurrent)
				_owner.startCall("Taxi.SetParking", new ParamValue("ID", _parking.ID), new ParamValue("Name", _parking.Name));
		}
	}

	/**
	 * True when at least one parking has a caption with non-space text; a caption made only of
	 * spaces, for example, does not form a group.
	 */
	private boolean hasGroups() {
		return CxCollections.any(_parkings, new ItemSelector<ParkingInfo>() {
			@Override
			public boolean allow(ParkingInfo item) {
				return item.GroupCaption != null && item.GroupCaption.trim().length() > 0;
			}

		});
	}
}
