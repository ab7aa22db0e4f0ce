/*
 * Shows the markups on the current order and, for drivers allowed to edit them, the markups they
 * can add, with confirm dialogs that send add or remove calls through the owner. Two data sets are
 * loaded through the repository: the full markup catalogue and the active markups for the current
 * order. The list is built only once both sets and the adapter exist. After that the page listens
 * for reloads of both sets and rebuilds on each one. Closing temporary data unsubscribes and
 * releases both sets, so the next onShow loads again.
 */
package am.rocket.driver.taxi.driver.ui;

import am.rocket.driver.R;
import am.rocket.driver.common.data.DataActionCallback;
import am.rocket.driver.common.data.GetDataRequestParamsTyped;
import am.rocket.driver.common.ui.CxDialogs;
import am.rocket.driver.common.ui.CxViewPage;
import am.rocket.driver.common.ui.list.CxListAdapter;
import am.rocket.driver.common.ui.list.CxListItemBase;
import am.rocket.driver.common.ui.list.CxListNoItemInfo;
import am.rocket.driver.common.ui.list.CxListSeparator;
import am.rocket.driver.taxi.driver.data.ActiveMarkupsSet;
import am.rocket.driver.taxi.driver.data.MarkupsSet;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ru.cylevel.cx.crossplatform.data.binary.DataProxy;
import ru.cylevel.cx.crossplatform.data.binary.DataProxyReloadListener;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.data.ActiveMarkup;
import ru.cylevel.cx.crossplatform.taxi.data.Markup;

public class PageMarkups extends CxViewPage implements DataProxyReloadListener {

	/**
	 * Created in onViewCreated; until then tryReload builds nothing and returns false.
	 */
	private CxListAdapter _adapter;

	/**
	 * Catalogue set, looked up by ID to find each active markup's name; released on close, or in
	 * onShow when it is held without its partner.
	 */
	private MarkupsSet _markups;
	private ActiveMarkupsSet _activeMarkups;

	private final UIContent _owner;

	/**
	 * When the page is no longer active, the freshly loaded set is released instead of kept. When
	 * active, the progress bar is hidden and reload listeners added only if tryReload built the
	 * list, which needs the other set already stored, so whichever callback arrives second does
	 * this.
	 */
	private DataActionCallbackEx<MarkupsSet> _markupsLoadCallback = new DataActionCallbackEx<MarkupsSet>() {
		@Override
		public void onSuccess(MarkupsSet result) {
			if (isActive()) {
				_markups = result;
				if (tryReload()) {
					hideProgressBar();
					subscribeOnReload();
				}
			} else if (result != null) {
				result.release();
				hideProgressBar();
			}
		}
	};
	/**
	 * Same flow as the catalogue callback, for the per-order active set; a load error only hides
	 * the progress bar and leaves the field null.
	 */
	private DataActionCallback<ActiveMarkupsSet> _activeMarkupsLoadCallback = new DataActionCallback<ActiveMarkupsSet>() {

		@Override
		public void onSuccess(ActiveMarkupsSet result) {
			if (isActive()) {
				_activeMarkups = result;
				if (tryReload()) {
					hideProgressBar();
					subscribeOnReload();
				}
			} else if (result != null) { 
				result.release();
			}
		}

		@Override
		public void onError(boolean isNetworkError, String message) {
			hideProgressBar();
		}
	};

	public PageMarkups(UIContent owner, Context context) {
		super(context, R.drawable.art_708_salary, R.string.title_page_markups, "Markups");
		_owner = owner;
	}

	@Override
	public View createView(ViewGroup parent) {
		return inflate(parent, R.layout.page_markups);
	}

	@Override
	protected void onViewCreated(View view) {
		super.onViewCreated(view);
		_adapter = new CxListAdapter(_context);
		((ListView) view.findViewById(R.id.listView)).setAdapter(_adapter);
	}

	/**
	 * Rebuilds the whole list from scratch and returns true once both sets and the adapter are
	 * present, false with the list untouched otherwise. Active entries are shown only when
	 * ViewOnTerminal is set and their IDMarkup is found in the catalogue. They get a remove item
	 * when both the edit permission and CanDelete hold, else a plain item. With permission, every
	 * catalogue markup with Terminal or All access is listed as addable, including one that is
	 * already active.
	 */
	private boolean tryReload() {
		boolean result = false;
		if (_markups != null && _activeMarkups != null && _adapter != null) {
			boolean canEdit = _owner.serviceCallBool("Taxi.CanEditMarkups");
			_adapter.clear();
			_adapter.add(new CxListSeparator("Текущие наценки"));
			int activeCount = 0;
			for (ActiveMarkup activeMarkup : _activeMarkups.getInnerList()) {
				if (activeMarkup.ViewOnTerminal) {
					final Markup markup = (Markup) _markups.getDataItemByID(activeMarkup.IDMarkup);
					if (markup != null) {
						_adapter.add(canEdit && activeMarkup.CanDelete ?
								new Active(activeMarkup, markup) :
								new ActiveOnlyView(markup));
						++activeCount;
						result = true;
					}
				}
			}
			// An info row stands in for an empty active section, for example when every active
			// entry is hidden or has no catalogue match.
			if (activeCount == 0)
				_adapter.add(new CxListNoItemInfo("Нет активных наценок"));
			if (canEdit) {
				_adapter.add(new CxListSeparator("Доступные наценки"));
				for (Markup markup : _markups.getInnerList()) {
					if (markup.Accessibility == Markup.Access.Terminal || markup.Accessibility == Markup.Access.All) {
						_adapter.add(new Available(markup));
					}
				}
			}
			result = true;
		}
		return result;
	}

	@Override
	public void onShow() {
		super.onShow();
		final boolean hasMarkups = _markups != null;
		final boolean hasActive = _activeMarkups != null;
		// Only one of the two sets is held: release it, both get loaded again below
		if (hasMarkups != hasActive) {
			if (hasMarkups) {
				_markups.release();
				_markups = null;
			} else {
				_activeMarkups.release();
				_activeMarkups = null;
			}
		}
		// Both sets were kept from an earlier show, so only the listeners and the list need
		// restoring.
		if (hasMarkups && hasActive) {
			subscribeOnReload();
			tryReload();
		} else {
			// The active set is filtered by the owner's current order ID, passed as inIDOrder.
			Long orderID = _owner.getCurrentOrder();
			GetDataRequestParamsTyped markupsLoader =
			GetDataRequestParamsTyped.newLocal("Taxi.Markup", "Taxi.Markups", _markupsLoadCallback);
			GetDataRequestParamsTyped activeMarkupsLoader =
			GetDataRequestParamsTyped.newLocal("Taxi.ActiveMarkup", "Taxi.Markups.Active", _activeMarkupsLoadCallback, true,
					new ParamValue[] { new ParamValue("inIDOrder", orderID) });
			// A result below 2 shows the progress bar, which the callbacks hide again.
			if (getRepository().load(markupsLoader, activeMarkupsLoader) < 2)
				showProgressBar();
		}
	}

	/**
	 * Removable active markup; clicking asks for confirmation first.
	 */
	class Active extends CxListItemBase implements DialogInterface.OnClickListener {

		private ActiveMarkup _active;
		private Markup _markup;

		public Active(ActiveMarkup active, Markup markup) {
			super();
			this._active = active;
			this._markup = markup;
		}

		public String getItemText() {
			return _markup.Name;
		}

		@Override
		public void onItemClick(View view) {
			CxDialogs.confirm(_owner.getActivity(), "Удалить наценку " + _markup.Name + "?", this);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Before calling, both the active entry and its catalogue item must still be in the
			// currently held sets, so a confirm after a reload or close that dropped them sends
			// nothing. The call carries the active entry's own ID, not the catalogue ID.
			if (PageMarkups.this.isActive()) {
				if (_activeMarkups.getDataItemByID(_active.ID) != null && _markups.getDataItemByID(_markup.ID) != null) {
					_owner.startCall("Taxi.RemoveMarkup", new ParamValue("IDMarkup", _active.ID));
				}
			}
		}

		@Override
		public boolean allowClick() {
			return true;
		}

		@Override
		public int getItemType() {
			return 2;
		}

		@Override
		public int getTextViewID() {
			return R.id.cx_list_item_text;
		}

		@Override
		public int getViewLayoutID() {
			return R.layout.cx_list_item_remove;
		}
	}

	/**
	 * Addable catalogue markup; on confirm it sends the catalogue ID after checking that the
	 * catalogue still holds it.
	 */
	class Available extends CxListItemBase implements DialogInterface.OnClickListener {

		private Markup _markup;

		public Available(Markup markup) {
			super();
			this._markup = markup;
		}

		public String getItemText() {
			return _markup.Name;
		}

		@Override
		public void onItemClick(View view) {
			CxDialogs.confirm(_owner.getActivity(), "Добавить наценку " + _markup.Name + "?", this);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (PageMarkups.this.isActive() && _markups.getDataItemByID(_markup.ID) != null) {
				_owner.startCall("Taxi.AddMarkup", new ParamValue("IDMarkup", _markup.ID));
			}
		}

		@Override
		public boolean allowClick() {
			return true;
		}

		@Override
		public int getItemType() {
			return 2;
		}

		@Override
		public int getTextViewID() {
			return R.id.cx_list_item_text;
		}

		@Override
		public int getViewLayoutID() {
			return R.layout.cx_list_item_add;
		}

	}

	/**
	 * Read-only row for an active markup the driver may not remove; it keeps the base class click
	 * behaviour.
	 */
	class ActiveOnlyView extends CxListItemBase {

		private Markup _markup;

		public ActiveOnlyView(Markup markup) {
			super();
			this._markup = markup;
		}

		public String getItemText() {
			return _markup.Name;
		}

		@Override
		public int getItemType() {
			return 2;
		}

		@Override
		public int getTextViewID() {
			return R.id.cx_list_item_text;
		}

		@Override
		public int getViewLayoutID() {
			return R.layout.cx_list_item;
		}
	}

	/**
	 * Unsubscribes before releasing, so no reload callback reaches sets that are being freed.
	 */
	@Override
	protected void closeTemporaryData() {
		super.closeTemporaryData();
		unsubscribeOnReload();
		releaseData();
	}

	/**
	 * The nested finally blocks make sure both fields are nulled and the catalogue is still
	 * released even if releasing the active set throws.
	 */
	private void releaseData() {
		try {
			if (_activeMarkups != null) {
				try {
					_activeMarkups.release();
				} finally {
					_activeMarkups = null;
				}
			}
		} finally {
			if (_markups != null) {
				try {
					_markups.release();
				} finally {
					_markups = null;
				}
			}
		}
	}

	/**
	 * Both fields must be non-null here; callers reach it only after tryReload succeeded or after
	 * onShow found both sets held.
	 */
	private void subscribeOnReload() {
		_markups.addOnReload(this);
		_activeMarkups.addOnReload(this);
	}

	private void unsubscribeOnReload() {
		if (_markups != null)
			_markups.removeOnReload(this);
		if (_activeMarkups != null)
			_activeMarkups.removeOnReload(this);
	}

	@Override
	public void beforeReload(DataProxy source) {

	}

	/**
	 * Any reload of either set rebuilds the full list from the current data.
	 */
	@Override
	public void afterReload(DataProxy source) {
		tryReload();
	}
}
