/*
 * Shows the driver's bonuses on three swipeable tabs: active bonuses, a promo code and the bonus
 * history. createView builds the tab pager and routes page changes to onPageSelected, which passes
 * position 0, 1 or 2 to showActives, showCode or showHistory. Each of these hides its tab view,
 * takes the first result of an Endpoint call and fills the tab on the main thread. It reveals the
 * tab once filled, or shows a toast on error. onClick copies or shares the shown code, or submits
 * the typed code through Endpoint.bonusApply.
 */
package am.rocket.driver.taxi.driver.ui;

import am.rocket.driver.R;
import am.rocket.driver.common.ui.CxViewPage;
import am.rocket.driver.taxi.driver.service.rocket.Endpoint;
import am.rocket.driver.taxi.driver.service.rocket.model.Settings;
import am.rocket.driver.taxi.driver.service.rocket.model.bonus.BonusActiveList;
import am.rocket.driver.taxi.driver.ui.chat.CxMessageListAdapter;
import am.rocket.driver.taxi.driver.ui.chat.RocketBonusListAdapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Html;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.ViewPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.ViewPagerItems;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import ru.cylevel.cx.crossplatform.taxi.data.ChatMessage;

public class PageBonuses extends CxViewPage implements ViewPager.OnPageChangeListener, View.OnClickListener {
	
	private static final String TAG = "PageBonuses";
	
	private ViewPager viewPager;
	private ViewPagerItemAdapter adapter;
	
	private RocketBonusListAdapter _activesAdapter;
	private TextView _codeCodeView;	
	private TextView _codeDescriptionView;
	private EditText _codeInputEditView;
	/**
	 * The pending promo-code apply request, kept so that a repeated send can cancel it.
	 */
	private Disposable applyDisposable;
	private CxMessageListAdapter _historyAdapter;

	private UIContent _owner;
	
	public PageBonuses(UIContent owner, Context context) {
		super(context, R.drawable.ic_present, R.string.title_page_bonuses, "Bonuses");
		_owner = owner;
	}

	@Override
	public View createView(ViewGroup container) {
		View view = inflate(container, R.layout.page_bonuses);
		viewPager = view.findViewById(R.id.viewpager);		
		SmartTabLayout viewPagerTab = view.findViewById(R.id.viewpagertab);
		adapter = new ViewPagerItemAdapter(ViewPagerItems.with(_owner.getActivity())
			.add("Активные", R.layout.page_bonuses_tab_active)
			.add("Промокод", R.layout.page_bonuses_tab_code)
			.add("История", R.layout.page_bonuses_tab_history)
			.create());
		viewPager.setAdapter(adapter);
		viewPagerTab.setViewPager(viewPager);
		viewPagerTab.setOnPageChangeListener(this);
		return view;
	}

	@Override
	public void onShow() {
		super.onShow();		
		// Selecting the page that is already current does not trigger onPageSelected. So when tab
		// 0 is already showing, its load is posted to run after 500 ms instead.
		if (viewPager.getCurrentItem() == 0) {
            new Handler().postDelayed(()-> onPageSelected(0), 500);
        }
		viewPager.setCurrentItem(0);
	}

	@Override
	public void onClick(View view) {
		// Send has no branch of its own. The code is applied by the block after the switch; copy
		// and share return before it.
		switch(view.getId()) {
		case R.id.send:
			break;
		case R.id.copy:
			ClipboardManager clipboard = (ClipboardManager) _owner.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);        	
			ClipData clip = ClipData.newPlainText("Rocket bonus code", _codeCodeView.getText());
			clipboard.setPrimaryClip(clip);
			Toast.makeText(_owner.getActivity(), "Скопирована в буфер обмена", Toast.LENGTH_SHORT).show();
			return;
		case R.id.share:
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Rocket bonus code");
			shareIntent.putExtra(Intent.EXTRA_TEXT, _codeCodeView.getText());
			_owner.getActivity().startActivity(Intent.createChooser(shareIntent, "Поделиться с помощью"));
			return;
		}
		// An empty input does nothing. A still-pending apply is disposed and its progress bar
		// hidden before the new request shows another one.
		if(!_codeInputEditView.getText().toString().isEmpty()){
			if(applyDisposable != null && !applyDisposable.isDisposed()){
				applyDisposable.dispose();
				_owner.getActivity().hideProgressBar();
			}
			_owner.getActivity().showProgressBar();
			applyDisposable = Endpoint.bonusApply(_codeInputEditView.getText().toString())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(result -> {
					_owner.getActivity().hideProgressBar();
					_codeInputEditView.setText("");
				}, e -> {
					_owner.getActivity().hideProgressBar();
					_owner.showToast("Не удалось применить промокод");
					e.printStackTrace();
				});
		}
	}
	
	/**
	 * Runs each time the code tab is selected. It binds the views that onClick reads and fetches
	 * the code again.
	 */
	private void showCode(View view) {
		view.setVisibility(View.GONE);
		_codeCodeView = view.findViewById(R.id.code);
		_codeDescriptionView = view.findViewById(R.id.description);
		_codeInputEditView = view.findViewById(R.id.input);
		view.findViewById(R.id.send).setOnClickListener(this);
		view.findViewById(R.id.copy).setOnClickListener(this);
		view.findViewById(R.id.share).setOnClickListener(this);
		
		Endpoint.bonusGetOrCreate()
			.take(1)
			.observeOn(AndroidSchedulers.mainThread())
			.withLatestFrom(Observable.just(view), Pair::new)
			.subscribe(arg -> {
				_codeCodeView.setText(arg.first);
				Settings settings = Settings.readSettings();
				// A missing settings object, or a null or empty bonuses title, gives an empty
				// description. A non-empty title is rendered as HTML.
				String description = settings != null && settings.getBonusesTitle() != null && !settings.getBonusesTitle().isEmpty() ? settings.getBonusesTitle() : "";
				_codeDescriptionView.setText(Html.fromHtml(description));
				arg.second.setVisibility(View.VISIBLE);
			}, e -> {
				_owner.showToast("Не удалось обновить информацию о бонусах");
				e.printStackTrace();
			});
	}
	
	private void showActives(View view) {
		view.setVisibility(View.GONE);
		ListView listView = view.findViewById(R.id.listView);
		// The adapter is created only on the first visit. Later visits reuse it and reset it to an
		// empty list, so old bonuses are not shown while the new request loads.
		if ( listView.getAdapter() == null )
			listView.setAdapter(_activesAdapter = RocketBonusListAdapter.create(listView.getContext()));		
		_activesAdapter.setData(new BonusActiveList());
		Endpoint.getBonusesActive()
			.take(1)
			.withLatestFrom(Observable.just(view), Pair::new)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(arg -> {
				_activesAdapter.setData(arg.first);
				arg.second.setVisibility(View.VISIBLE);
			}, e -> {
				_owner.showToast("Не удалось обновить информацию о бонусах");
				e.printStackTrace();
			});
	}
	
	private void showHistory(View view) {
		view.setVisibility(View.GONE);
		ListView listView = view.findViewById(R.id.listView);
		// Uses the same create-once and clear-before-load pattern as the active tab, with a chat
		// message adapter.
		if ( listView.getAdapter() == null )
			listView.setAdapter(_historyAdapter = CxMessageListAdapter.create(view.getContext()));		
		_historyAdapter.setData(new ArrayList<>());
		Endpoint.getBonusesHistory()
			.take(1)
			.withLatestFrom(Observable.just(view), Pair::new)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(arg -> {				
				List<ChatMessage> messages = new ArrayList<>();
				ChatMessage message;
				// Each entry becomes an ordinary chat message dated with its received time. For
				// example, value 50 with translation "bonus" gives the name "50 bonus".
				for (int i = 0; i < arg.first.getHistory().size(); i++) {
					message = new ChatMessage();
					message.MessageType = ChatMessage.Type.Message;
					message.Date = arg.first.getHistory().get(i).getReceivedAt();
					message.Name = arg.first.getHistory().get(i).getValue() + " " + arg.first.getHistory().get(i).getTranslation();
					messages.add(message);
				}
				_historyAdapter.setData(messages);
				arg.second.setVisibility(View.VISIBLE);
			}, e -> {
				_owner.showToast("Не удалось обновить информацию о бонусах");
				e.printStackTrace();
			});
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageSelected(int position) {
		// Positions outside 0 to 2 are ignored.
		switch(position) {
		case 0:
			showActives(adapter.getPage(position));
			break;
		case 1:
			showCode(adapter.getPage(position));
			break;
		case 2:
			showHistory(adapter.getPage(position));
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {}
}
