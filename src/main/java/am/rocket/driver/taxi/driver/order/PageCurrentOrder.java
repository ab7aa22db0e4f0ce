/*
 * Shows the driver's current taxi order as an expandable list whose groups depend on the order
 * state. refreshItems rebuilds the shared group list from _owner's state and service flags, then
 * refreshItemsContent asks every group to refresh and notifies the adapter. A UI timer with a 1000
 * interval repeats only the content refresh while the page is active and the service runs.
 * Clickable groups send state changes and other requests through _owner.startCall. The Running
 * button chains arrival-time, parking and area dialogs with rollback callbacks. After a paid
 * close, pendingCalculationsOrder freezes both refresh paths while Endpoint.getInfo is polled,
 * until the result dialog is dismissed.
 */
package am.rocket.driver.taxi.driver.order;

import am.rocket.driver.R;
import am.rocket.driver.common.ui.CxDialogs;
import am.rocket.driver.common.ui.CxViewPage;
import am.rocket.driver.common.ui.listex.CxExpandableInfoListAdapter;
import am.rocket.driver.common.ui.listex.CxExpandableListChildItem;
import am.rocket.driver.common.ui.listex.CxExpandableListGroupItem;
import am.rocket.driver.common.ui.listex.CxExpandableListGroupItemDoubleText;
import am.rocket.driver.common.ui.listex.CxExpandableListGroupItemText;
import am.rocket.driver.common.ui.listex.CxExpandableListGroupItemTextBase;
import am.rocket.driver.common.ui.listex.CxExpandableListGroupItemTextImageClickable;
import am.rocket.driver.common.ui.listex.CxExpandableListGroupItemTextImageSimple;
import am.rocket.driver.common.utils.CxLog;
import am.rocket.driver.taxi.driver.service.rocket.Endpoint;
import am.rocket.driver.taxi.driver.ui.RocketDataFormatter;
import am.rocket.driver.taxi.driver.ui.UIContent;
import am.rocket.driver.taxi.driver.ui.UIContentBase;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.data.Order;
import ru.cylevel.cx.crossplatform.taxi.data.Parking;
import ru.cylevel.cx.crossplatform.utils.InternalClock;
import ru.cylevel.cx.utils.Action1;
import ru.cylevel.cx.utils.Action2;

/**
 * The anonymous group items below are created by field initializers, which run before the
 * constructor assigns _owner. They read _owner only inside refresh, setupView and click handlers,
 * which run after construction.
 */
public class PageCurrentOrder extends CxViewPage {

  /**
   * Log tag, used by the payment polling mapper.
   */
  private final static String TAG = "___PageCurrentOrder";
  /**
   * Counts unforced content refreshes so the adapter is notified only on every tenth one. A forced
   * refresh short-circuits before the increment and resets the count to zero.
   */
  private int _refreshCount = 0;
  /**
   * A 24-hour hour:minute pattern for the delivery time, e.g. 9:05 in the morning prints as
   * "09:05".
   */
  public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
  /**
   * True from the start of paid-close polling until the success or error dialog is dismissed.
   * While it is true, refreshItems and refreshItemsContent return at once, so the list stays
   * frozen with the progress bar shown.
   */
  private boolean pendingCalculationsOrder = false;


  // группа элементов для информации по заказу
  private CxExpandableListGroupItemTextImageSimple<CxExpandableListChildItem> _itemOrderInfo = new CxExpandableListGroupItemTextImageSimple<CxExpandableListChildItem>("<Информация о заказе>", R.drawable.art_215_info) {
    @Override
    public void refresh() {
      // The label is built by the formatter from the owner's raw current-order info string on
      // every content refresh.
      setText(RocketDataFormatter.getCurrentOrderPayerRocketWrapperContent(_owner.getCurrentOrderInfo()));
    }

    @Override
    public void setupView(View view) {
      super.setupView(view);
      // Runs after super.setupView so that the base class's setup cannot leave this info row
      // clickable.
      view.setClickable(false);
    }
  };
  // группа элементов для ожидания клиента
  private CxExpandableListGroupItemDoubleText<CxExpandableListChildItem> _itemOrderWaiting = new GroupItemDoubleTextAllowRefresh("0:00:00", null, null, R.layout.cx_list_group_item_order_active, R.drawable.art_031_clock) {
    @Override
    public void refresh() {
      // Elapsed time since the last state change, formatted by getTimeInState, e.g. "0:02:05"
      // after 125 seconds.
      setText(getTimeInState(_owner.getStateChangeTime()));
      // Second text line; it only reaches the view when super.refresh calls refreshExtraText.
      _extraText = _owner.getClientNotificationInfo();

      // A null answer counts as no warning. The check runs on every content refresh, so the
      // information dialog is shown each time the owner reports true.
      Boolean speedWarning = _owner.needSpeedWarning();
      if (speedWarning != null && speedWarning) {
        CxDialogs.information(_owner.getActivity(), "Движение при статусе \"Жду\"! Возможно вы забыли сменить статус.", null);
      }

      // Must come after both texts are set, because GroupItemDoubleTextAllowRefresh.refresh pushes
      // them to the view.
      super.refresh();
    }
  };
  // группа элементов для статуса - Едет на заказ
  private CxExpandableListGroupItemDoubleText<CxExpandableListChildItem> _itemOrderMovingTo = new GroupItemDoubleTextAllowRefresh("0:00:00", null, null, R.layout.cx_list_group_item_order_active, R.drawable.art_618_timer) {
    // Whether the delivery time has already passed. refresh sets it, and refreshExtraTextColor
    // reads it both on refresh and when a view is bound later.
    private boolean _isLate = false;

    @Override
    public void refresh() {
      // Cleared first because the branches below append to it, so text from the previous tick is
      // not repeated.
      _extraText = "";

      Date deliveryTime = _owner.getDeliveryTime();
      if (deliveryTime != null) {
        Date now = InternalClock.now();

        // Seconds left until delivery, negative once it has passed. Example: delivery 12:10:00 and
        // now 12:07:30 gives 150, shown as "0:02:30". With now at 12:11:05 it gives -65, shown as
        // "-0:01:05" with the late text.
        int seconds = (int) (deliveryTime.getTime() - now.getTime()) / 1000;
        // Exactly zero seconds still counts as on time.
        if (seconds >= 0) {
          setText(getSecAsHHMMSS(seconds));
          _isLate = false;
          _extraText += "Подача: " + TIME_FORMAT.format(deliveryTime);
        } else {
          setText("-" + getSecAsHHMMSS(-seconds));
          _isLate = true;
          _extraText += "ОПОЗДАНИЕ! Подача: " + TIME_FORMAT.format(deliveryTime);
        }
      } else {
        _isLate = false;
        setText("0:00:00");
        _extraText += "Не задано время подачи";
      }
      // Recomputed here because _isLate may have just flipped. Without this call the colour would
      // change only on the next view bind.
      refreshExtraTextColor();
      super.refresh();
    }

    @Override
    public void setupView(View view) {
      super.setupView(view);

      // The tips and estimated-price rows live inside this group's layout. Their visibility comes
      // from the same info string that the separate tips item uses.
      String orderInfo = _owner.getCurrentOrderInfo();
      String tipsRocketWrapper = RocketDataFormatter.getCurrentOrderTipsRocketWrapper(orderInfo);
      String estimatedPriceRocketWrapper = RocketDataFormatter.getCurrentOrderEstimatedPriceRocketWrapper(orderInfo);

      // The tips container shows whenever order info exists, even if the tips text is empty.
      view.findViewById(R.id.tips_container).setVisibility(orderInfo == null ? View.GONE : View.VISIBLE);
      ((TextView)view.findViewById(R.id.text_tips)).setText(tipsRocketWrapper);

      // The price row is hidden when there is no info, or when the price text is null or empty.
      view.findViewById(R.id.estimated_price_container).setVisibility((orderInfo == null || estimatedPriceRocketWrapper == null || estimatedPriceRocketWrapper.isEmpty()) ? View.GONE : View.VISIBLE);
      ((TextView)view.findViewById(R.id.text_estimated_price)).setText(estimatedPriceRocketWrapper);

      refreshExtraTextColor();
    }

    // _viewExtraText is null until a view has been bound, so refresh ticks before that leave the
    // colour alone. Late uses the warning colour; otherwise the light colour is used.
    private void refreshExtraTextColor() {
      if (_viewExtraText != null) {
        int color = _isLate ? R.color.text_color_warn : R.color.text_color_light3;
        _viewExtraText.setTextColor(_owner.getActivity().getResources().getColor(color));
      }
    }
  };

  // группа элементов для статуса - Выполняю
  private CxExpandableListGroupItemDoubleText<CxExpandableListChildItem> _itemOrderRunning = new GroupItemDoubleTextAllowRefresh("0:00:00", null, null, R.layout.cx_list_group_item_order_active, R.drawable.art_416_play) {
    @Override
    public void refresh() {
      // Same content as the waiting item, but without the speed check.
      setText(getTimeInState(_owner.getStateChangeTime()));
      _extraText = _owner.getClientNotificationInfo();
      super.refresh();
    }
  };
  // группа элементов для простоя
  private CxExpandableListGroupItemDoubleText<CxExpandableListChildItem> _itemOrderStandby = new GroupItemDoubleTextAllowRefresh("0:00:00", null, null, R.layout.cx_list_group_item_order_active, R.drawable.art_417_pause) {
    @Override
    public void refresh() {
      // Same as the running item. The icon and the surrounding list differ by state.
      setText(getTimeInState(_owner.getStateChangeTime()));
      _extraText = _owner.getClientNotificationInfo();
      super.refresh();
    }
  };
  // группа элементов для фиксированной стоимости
  private CxExpandableListGroupItemText<CxExpandableListChildItem> _itemOrderFixed = new CxExpandableListGroupItemText<CxExpandableListChildItem>("0,00", null, R.layout.cx_list_group_item_order_fixed) {
    @Override
    public void refresh() {
      // "0,00" from the constructor is only a placeholder until this first refresh replaces it
      // with the owner's cost text.
      setText(_owner.getCurrentOrderCostText());
      refreshText();
    }
  };
  // группа элементов для стоимости заказа со скидкой
  private DiscountCostItem _itemOrderDiscount = new DiscountCostItem();

  // группа элементов для ОЖИДАНИЕ КЛИЕНТА
  private CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem> _itemWaiting = new CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem>("Ожидание клиента", R.drawable.art_031_clock) {
    @Override
    public void onClick(View view) {
      // Switches straight to Waiting, with no confirmation dialog.
      _owner.startCall("Taxi.SetOrderState", new ParamValue("State", Order.States.Waiting));
    }
  };
  /**
   * Payer row: its label and visibility are set only when a view is bound, not on refresh ticks.
   */
  private CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem> _itemRocketPayer = new CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem>(null, R.drawable.art_703_charges) {
    @Override
    public void setupView(View view) {
      super.setupView(view);

      String rocketOrderDetails = _owner.getCurrentOrderInfo();
      String payerTitle = RocketDataFormatter.getCurrentOrderPayerRocketWrapperTitle(rocketOrderDetails);

      setText(payerTitle);
      // Only an exact empty title hides the row. A null title leaves it visible with no text.
      view.setVisibility("".equals(payerTitle) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
    }
  };
  private CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem> _itemRocketTips = new CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem>(null, R.drawable.art_709_coins) {
    @Override
    public void setupView(View view) {
      super.setupView(view);

      String rocketOrderDetails = _owner.getCurrentOrderInfo();
      String tips = RocketDataFormatter.getCurrentOrderTipsRocketWrapper(rocketOrderDetails);

      // The row is hidden when the tips text is exactly empty; any other value is shown after the
      // prefix.
      setText("ЧАЕВЫЕ: " + tips);
      view.setVisibility("".equals(tips) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
    }
  };

  // группа элементов для статуса - Выполняю
  private CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem> _itemRunning = new CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem>("Выполнение", R.drawable.art_416_play) {

    // Fetches planning params, then guides the driver through arrival time, then parking (if any),
    // then taximeter area (if needed), before Running is sent. Each later dialog can be dismissed
    // to return to the previous one with its earlier selection kept.
    @Override
    public void onClick(View view) {
      _owner.startCall("Taxi.GetPlanningParams", new UIContentBase.ServiceCallCB(_owner) {
        @Override
        protected void onSuccess(Map<String, Object> resultData, byte[] binData) {
          // Parkings arrive as a base64 string in the result map. The message is what the owner
          // reports if decoding fails.
          List<Parking> parkings = _owner.readParkingsInfoFromB64((String)resultData.get("ParkingsList"), "Ошибка при получении списка стоянок");
          String arrivalTimesData = (String)resultData.get("ArrivalTimes");
          // The first visit preselects index 0 in the arrival-time list.
          boolean dialogShown = showSelectArrivalTimeDialog(arrivalTimesData, parkings, 0);
          // When the owner shows no arrival-time dialog, Running goes ahead with no arrival time,
          // no parking and no rollback.
          if (!dialogShown) {
            checkAndSetOrderRunning(null, null, null);
          }
        }

        // Re-entered from rollbacks with the last chosen index, so returning to this step keeps
        // the driver's earlier choice. It returns the owner's report of whether a dialog was
        // shown.
        private boolean showSelectArrivalTimeDialog(final String arrivalTimesData, final List<Parking> parkings, int selectedArrivalTimeIndex) {
          return _owner.showArrivalTimesDialog("Укажите время выполнения заказа", false, true, arrivalTimesData, selectedArrivalTimeIndex, new Action2<Integer, List<NamedItem>>() {
            @Override
            public void perform(final Integer selectedIndex, final List<NamedItem> arrivalTimes) {
              // The ID sent to the server is the NamedItem's ID, not its list position.
              final Long selectedArrivalTimeID = arrivalTimes.get(selectedIndex).ID;
              // Without parkings the parking step is skipped. The area rollback then reopens this
              // time dialog at the same index.
              if (parkings == null || parkings.isEmpty()) {
                checkAndSetOrderRunning(selectedArrivalTimeID, null, new Action1<Boolean>() {
                  @Override
                  public void perform(Boolean argument) {
                    // возвращаемся к выбору времени прибытия
                    showSelectArrivalTimeDialog(arrivalTimesData, parkings, selectedIndex);
                  }
                });
              } else {
                // Passes -1 as the initial parking index on the first visit. A rollback from the
                // area dialog passes the previously chosen index instead.
                selectParkingAndSetOrderRunning(arrivalTimesData, parkings, -1, selectedIndex, selectedArrivalTimeID);
              }
            }
          });
        }

        // Parking dialog step. Picking a parking moves on to the area check. Dismissing it runs
        // the second Action1, which reopens the time dialog. Example: with time index 2 and
        // parking index 1 chosen, dismissing the area dialog reopens parking at 1, and dismissing
        // that reopens time at 2.
        private void selectParkingAndSetOrderRunning(final String arrivalTimesData, final List<Parking> parkings, int initialParkingIndex, final int selectedArrivalTimeIndex, final Long selectedArrivalTimeID) {
          if (parkings != null && !parkings.isEmpty()) {
            _owner.showSelectParkingDialog("Укажите район завершения заказа", parkings, initialParkingIndex, new Action1<Integer>() {
              @Override
              public void perform(Integer selectedParkingIndex) {
                // Converts the chosen position to the parking's ID for the server call.
                Long selectedParkingID = parkings.get(selectedParkingIndex).ID;
                checkAndSetOrderRunning(selectedArrivalTimeID, selectedParkingID, new Action1<Boolean>() {
                  @Override
                  public void perform(Boolean argument) {
                    // возвращаемся к выбору стоянки
                    if (parkings != null && !parkings.isEmpty()) {
                      selectParkingAndSetOrderRunning(arrivalTimesData, parkings, selectedParkingIndex, selectedArrivalTimeIndex, selectedArrivalTimeID);
                    }
                  }
                });
              }
            }, new Action1<Boolean>() {
              @Override
              public void perform(Boolean argument) {
                // возвращаемся к выбору времени прибытия
                showSelectArrivalTimeDialog(arrivalTimesData, parkings, selectedArrivalTimeIndex);
              }
            });
          } else {
            checkAndSetOrderRunning(selectedArrivalTimeID, null, null);
          }
        }
      });
    }

    // Asks for a taximeter area only when the order has a taximeter tariff, the server reports no
    // current area, and area data is non-empty. In every other case the state is set directly. If
    // an area dialog is shown, the state changes only after an area is picked. Dismissing the
    // dialog runs rollback, which reopens the previous dialog.
    private void checkAndSetOrderRunning(final Long idArrivalTime, final Long idParking, final Action1<Boolean> rollback) {
      Map<String, Object> taximeterAreasInfo = null;
      if (_owner.hasCurrentOrderTariff()) {
        // Synchronous service call, made only when the order has a tariff; otherwise the map stays
        // null and Running is sent directly.
        taximeterAreasInfo = _owner.serviceCallAsMap("Taxi.GetTaximeterAreasInfo");
      }

      if (taximeterAreasInfo != null) {
        // A null CURRENT value means the server has no area set yet, which is the only case that
        // can open the area dialog.
        final Long currentArea = (Long)taximeterAreasInfo.get("CURRENT");
        String areasBinDataBase64 = (String) taximeterAreasInfo.get("DATA_BASE64");

        if (currentArea == null && areasBinDataBase64 != null && areasBinDataBase64.length() > 0) {
          showSelectAreaDialog(currentArea, areasBinDataBase64, new Action2<List<NamedItem>, Integer>() {
            @Override
            public void perform(List<NamedItem> areas, Integer selectedIndex) {
              // Passes true here, while a pick from the taximeter-areas row passes false. The
              // state change follows only after the area is stored.
              _owner.setCurrentArea(selectedIndex, areas, true);
              setOrderRunning(idArrivalTime, idParking);
            }
          }, rollback);
        } else {
          setOrderRunning(idArrivalTime, idParking);
        }
      } else {
        setOrderRunning(idArrivalTime, idParking);
      }
    }
  }
  ;
  // группа элементов для ПРОСТОЙ
  private CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem> _itemStandby = new CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem>("Простой", R.drawable.art_417_pause) {
    @Override
    public void onClick(View view) {
      _owner.startCall("Taxi.SetOrderState", new ParamValue("State", Order.States.Standby));
    }
  };
  // группа элементов для завершения заказа
  private CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem> _itemCloseOrder = new CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem>("Завершить заказ", R.drawable.art_418_stop_playing) {
    // One listener instance per item, reused for every confirmation of that item.
    private DialogInterface.OnClickListener _okAction = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Sends FixOrder with no parameters once the driver confirms.
        _owner.startCall("Taxi.FixOrder");
      }
    };

    @Override
    public void onClick(View view) {
      CxDialogs.confirm(_owner.getActivity(), "Завершить заказ?", _okAction);
    }
  };
  private CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem> _itemRefuseByDriver = new CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem>("Отказ от заказа", R.drawable.art_201_delete2) {
    private DialogInterface.OnClickListener _okAction = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Sends the same Refused state as the client-refusal item; only the confirmation text
        // differs.
        _owner.startCall("Taxi.SetOrderState", new ParamValue("State", Order.States.Refused));
      }
    };

    @Override
    public void onClick(View view) {
      CxDialogs.confirm(_owner.getActivity(), "Отказаться от заказа?", _okAction);
    }
  };
  private CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem> _itemRefuseByClient = new CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem>("Клиент отказался", R.drawable.art_284_user_delete) {
    private DialogInterface.OnClickListener _okAction = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Same request as the driver-refusal item; the two are offered in different states
        // (MovingTo versus Waiting).
        _owner.startCall("Taxi.SetOrderState", new ParamValue("State", Order.States.Refused));
      }
    };

    @Override
    public void onClick(View view) {
      CxDialogs.confirm(_owner.getActivity(), "Клиент отказался от заказа?", _okAction);
    }
  };
  private CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem> _itemSetCost = new CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem>("Изменить стоимость", R.drawable.art_100_pen) {
    @Override
    public void onClick(View view) {
      // The input is prefilled with the owner's current cost. The entered Double is sent as the
      // Cost parameter, and null is passed for the last handler.
      CxDialogs.inputDouble(_owner.getActivity(), "Укажите стоимость заказа", _owner.getCurrentOrderCost(), new Action1<Double>() {
        @Override
        public void perform(Double argument) {
          _owner.startCall("Taxi.SetOrderCost", new ParamValue("Cost", argument));
        }
      }, null);
    }
  };
  private CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem> _itemPaid = new CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem>("Оплачен", R.drawable.art_206_ok) {
    private DialogInterface.OnClickListener _okAction = new DialogInterface.OnClickListener() {
      // Holds the running polling chain, so that a new getInfo disposes the previous one instead
      // of running two pollers.
      private Disposable getInfoDisposable;
      // Number of empty replies seen for the current order; the tenth one ends polling.
      private int requestCounter = 0;
      private boolean done = false;
      // Order ID being polled, captured when the driver confirms the paid close.
      private long IDOrder = 0;

      // Starts the poll for IDOrder and expands replies through getMapper until one is final. The
      // final value is delivered on the main thread: "OK" shows the success dialog, and anything
      // else shows it as an error. A stream error shows a fixed error text instead.
      private void getInfo() {
        if (getInfoDisposable != null && !getInfoDisposable.isDisposed()) {
          getInfoDisposable.dispose();
        }
        getInfoDisposable = Endpoint.getInfo(IDOrder, "")
                .flatMap(getMapper())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                  if ("OK".equals(result)) {
                    showSuccess();
                  } else {
                    showError(result);
                  }
                }, throwable -> {
                  throwable.printStackTrace();
                  showError("Не удалось получить результат оплаты");
                });
      }

      // Each reply either ends the chain with Observable.just(result) or schedules another getInfo
      // after 3 seconds, passed through this same mapper. Example: replies "", "", "OK" give
      // counter 2, two 3-second waits, then success. Ten empty replies end with "" after nine
      // waits (27 seconds), and showError then gets an empty message.
      private Function<String, ObservableSource<? extends String>> getMapper() {
        return (result) -> {
          Log.e(TAG, "getInfo:map: " + result);
          if ("".equals(result)) {
            requestCounter++;
            if (requestCounter >= 10) {
              done = true;
            }
          } else if ("OK".equals(result)) {
            done = true;
          } else if (result.length() > 0 || done) {
            done = true;
          }
          return done ? Observable.just(result) : Observable.just(true)
                  .delay(3, TimeUnit.SECONDS)
                  .flatMap(tick -> Endpoint.getInfo(IDOrder, ""))
                  .flatMap(getMapper());
        };
      }

      // The CloseOrder request is always sent first. Polling for the payment result runs only for
      // payers other than the three listed. A null payer also differs from all three, so it polls
      // as well.
      @Override
      public void onClick(DialogInterface dialog, int which) {
        final boolean paidWithCard = false;
        final boolean isPaid = true;

        _owner.startCall("Taxi.CloseOrder", new ParamValue("IsPaid", isPaid), new ParamValue("paidWithCard", paidWithCard));

        final String orderDetails = _owner.getCurrentOrderInfo();
        Endpoint.RocketOrderPayer rocketOrderPayer = RocketDataFormatter.getCurrentOrderPayerRocketWrapper(orderDetails);
        if (rocketOrderPayer != Endpoint.RocketOrderPayer.ME &&
            rocketOrderPayer != Endpoint.RocketOrderPayer.CORPORATION &&
            rocketOrderPayer != Endpoint.RocketOrderPayer.ROADSIDE) {
          // The progress bar stays up until showSuccess or showError's dialog is dismissed.
          showProgressBar();
          IDOrder = _owner.getCurrentOrder();
          // Each order's polling starts anew.
          requestCounter = 0;
          done = false;
          // Freezes the list so that timer refreshes do not rebuild it while the result is
          // pending.
          pendingCalculationsOrder = true;
          getInfo();
        }
      }
    };

    @Override
    public void onClick(View view) {
      // The close and any polling happen only after this confirmation.
      CxDialogs.confirm(_owner.getActivity(), "Закрыть заказ в состоянии \"Оплачен\"?", _okAction);
    }
  };
  private CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem> _itemNotPaid = new CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem>("Не оплачен", R.drawable.art_204_delete3) {
    private DialogInterface.OnClickListener _okAction = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Closes as unpaid with card payment false, with no polling and no freeze.
        _owner.startCall("Taxi.CloseOrder", new ParamValue("IsPaid", false), new ParamValue("paidWithCard", false));
      }
    };

    @Override
    public void onClick(View view) {
      CxDialogs.confirm(_owner.getActivity(), "Закрыть заказ в состоянии \"Не оплачен\"?", _okAction);
    }
  };
  private CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem> _itemCallToClient
      = new CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem>("Позвонить клиенту", R.drawable.art_636_phone) {

    private DialogInterface.OnClickListener _okAction = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Fetched synchronously at confirm time, so the number is current. Blank or
        // whitespace-only numbers stop here with a toast.
        String phoneNumber = _owner.serviceCallStr("Taxi.GetClientPhone");
        if (phoneNumber == null || phoneNumber.trim().length() == 0) {
          _owner.showToast("Телефон клиента не задан");
          return;
        }

        // Runtime permissions apply from API 23. The request does not block: the call intent below
        // starts in the same pass, and any Throwable it raises is logged and reported by toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          if (ActivityCompat.checkSelfPermission(_owner.getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(_owner.getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 10055);
          }
        }
        try {
          Intent callIntent = new Intent(Intent.ACTION_CALL);
          // The number is appended as is to a tel: URI.
          callIntent.setData(Uri.parse("tel:" + phoneNumber));
          _owner.getActivity().startActivity(callIntent);
        } catch (Throwable err) {
          CxLog.w(err, "Unable to call to number: " + phoneNumber);
          _owner.showToast("Не удалось позвонить клиенту");
        }
      }
    };

    @Override
    public void onClick(View view) {
      CxDialogs.confirm(_owner.getActivity(), "Позвонить клиенту?", _okAction);
    }
  };

  /**
   * Source of all order data, dialogs and service calls for this page.
   */
  private final UIContent _owner;
  /**
   * Created in onViewCreated, so refresh paths check it for null until the view exists.
   */
  private CxExpandableInfoListAdapter _adapter;
  /**
   * The same list object the adapter holds. refreshItems clears and refills it in place, so the
   * adapter sees the new groups after notifyDataSetChanged.
   */
  private ArrayList<CxExpandableListGroupItem> _listItems;
  private ExpandableListView _exList;
  /**
   * These three items need the owner at construction time, so they are created in the constructor
   * rather than as field initializers.
   */
  private CxExInfoListGroupItemTaximeterValues _itemTaximeterValues;
  private CxExInfoListGroupItemTaximeterAreas _itemTaximeterAreas;
  private final CxExpandableListGroupItemTextBase<CxExpandableListChildItem> _itemAddresses;


  /**
   * Passes the page icon, the title string and the "CurrentOrder" key to the base page.
   */
  public PageCurrentOrder(UIContent owner, Context context) {
    super(context, R.drawable.art_212_thunderbolt, R.string.title_page_current_order, "CurrentOrder");
    _owner = owner;
    _listItems = new ArrayList<>();
    _itemTaximeterValues = new CxExInfoListGroupItemTaximeterValues(owner, "0,00");
    _itemTaximeterAreas = new CxExInfoListGroupItemTaximeterAreas(owner);
    _itemAddresses = new CxGroupItemAddresses(owner);
  }

  @Override
  public View createView(ViewGroup parent) {
    return inflate(parent, R.layout.page_current_order);
  }

  @Override
  protected void onViewCreated(View view) {
    super.onViewCreated(view);

    _exList = view.findViewById(R.id.list_ex_order);
    // The adapter is bound to _listItems itself, not a copy. Later rebuilds therefore need only a
    // notify.
    _adapter = new CxExpandableInfoListAdapter(view.getContext(), _listItems);
    _exList.setAdapter(_adapter);
  }

  @Override
  public void onShow() {
    super.onShow();
    refreshItems();
  }

  @Override
  public void onHide() {
    // An area dialog left open would outlive the page, so it is closed before the base class hides
    // the page.
    _owner.closeDialogSelectArea();
    super.onHide();
  }

  @Override
  public void refresh() {
    // An external refresh rebuilds the group list, not just the texts.
    super.refresh();
    refreshItems();
  }

  @Override
  protected void setIsVisible(boolean value) {
    super.setIsVisible(value);
    collapseAndScrollToTheTop(value);
  }

  /**
   * Runs only when the page becomes hidden. It collapses every group and selects the first row, so
   * the page reopens at the top.
   */
  private void collapseAndScrollToTheTop(boolean isShow) {
    if (!isShow && _exList != null && _adapter != null) {
      int groupCount = _adapter.getGroupCount();

      if (groupCount > 0) {
        for(int idx=0; idx<groupCount; ++idx) {
          _exList.collapseGroup(idx);
        }
        _exList.setSelection(0);
      }
    }
  }

  @Override
  protected Handler getHandler() {
    // Timer callbacks run on the activity's handler.
    return _owner.getActivity().getHandler();
  }

  @Override
  protected int getUpdateUIInterval() {
    return 1000;
  }

  @Override
  protected boolean shouldStartRefreshUITimer() {
    // The timer runs only while this page is active and the owner's service is active.
    return isActive() && _owner.isServiceActive();
  }

  @Override
  protected void onRefreshUITimer() {
    // With no state known, this tick does nothing beyond a warning.
    Integer state = _owner.getCurrentOrderState();
    if (state == null) {
      CxLog.w("UI: Unable to refresh CurrentOrder (CurrentOrderState is null)");
      return;
    }

    // Only refreshes the existing groups' contents. Changing which groups appear needs
    // refreshItems.
    if (_owner.getModulesReady()) {
      refreshItemsContent(true);
    }

    // A planned-order warning is only logged here; no dialog is shown.
    Boolean show = _owner.needPlannedWarning();
    if (show != null && show) {
      CxLog.d(20, "Сообщение о запланированном заказе");
    }
  }

  /**
   * Refreshes every group, then notifies the adapter. A forced call always notifies; otherwise
   * only every tenth call does, via _refreshCount.
   */
  private void refreshItemsContent(boolean forced) {
    if (pendingCalculationsOrder) return;

    if (_adapter != null && _listItems != null) {
      for (CxExpandableListGroupItem group : _listItems) {
        group.refresh();
      }
      if (forced || ((++_refreshCount) % 10) == 0) {
        _adapter.notifyDataSetChanged();
        _refreshCount = 0;
      }
    }
  }

  public boolean isPendingCalculationsOrder() {
    return pendingCalculationsOrder;
  }

  /**
   * Rebuilds the whole group list for the current state, then forces a content refresh. The order
   * of the add calls is the display order.
   */
  private void refreshItems() {
    if (pendingCalculationsOrder) return;

    Integer currentOrderState = _owner.getCurrentOrderState();

    // Cleared first, so a null state or unready modules leaves an empty list, and the adapter is
    // notified of that.
    _listItems.clear();

    if (currentOrderState == null || !_owner.getModulesReady()) {
      CxLog.w("{0}.refreshItems: Current order state is null", PageCurrentOrder.this.getClass().getSimpleName());
      if (_adapter != null) _adapter.notifyDataSetChanged();
      return;
    }

    // Running and Payment both count as a payment stage (see paymentStage).
    switch (currentOrderState.intValue()) {
      // Driving to the client: a countdown to delivery and a button to start waiting. An optional
      // skip straight to Running is offered when the server allows skipping states.
      case Order.States.MovingTo: { // Едет на заказ
        _owner.closeDialogSelectArea();
        _listItems.add(_itemOrderMovingTo);
        _listItems.add(_itemWaiting);
        if (canSkipOrderStates()) {
          _listItems.add(_itemRunning);
        }
        // Every serviceCallBool here is a synchronous service query, made again on each rebuild.
        if (_owner.serviceCallBool("Taxi.CanCancelOrderByDriver")) {
          _listItems.add(_itemRefuseByDriver);
        }
        _listItems.add(_itemAddresses);
        addCallToClient();
        _listItems.add(_itemRocketPayer);
        _listItems.add(_itemRocketTips);
        _listItems.add(_itemOrderInfo);
      }
      break;

      // While waiting, the Running button is always offered, and client refusal only if the server
      // allows it.
      case Order.States.Waiting: { // Жду
        _listItems.add(_itemOrderWaiting);
        _listItems.add(_itemRunning);
        if (_owner.serviceCallBool("Taxi.CanCancelOrderByClient")) {
          _listItems.add(_itemRefuseByClient);
        }
        _listItems.add(_itemAddresses);
        addCallToClient();
        _listItems.add(_itemRocketPayer);
        _listItems.add(_itemRocketTips);
        _listItems.add(_itemOrderInfo);
      }
      break;

      // With a taximeter, the taximeter values lead the list; otherwise a running timer with
      // Standby and Close buttons is shown.
      case Order.States.Running: { // Выполняю
        if (_owner.hasTaximeter()) {
          _listItems.add(_itemTaximeterValues);
          boolean showTaximeter = _owner.isTaximeterActive();
          // Inside this case the state is always Running, so this is always true here. The
          // payment items therefore appear exactly when the taximeter is not active.
          boolean paymentStage =
              currentOrderState != null &&
                  (currentOrderState == Order.States.Running || currentOrderState == Order.States.Payment);
          if (_owner.hasTaximeterAreas() && showTaximeter) {
            _listItems.add(_itemTaximeterAreas);
          }
          if (paymentStage && !showTaximeter) {
            if (_owner.hasDiscountCard()) {
              _listItems.add(_itemOrderDiscount);
            }
            _listItems.add(_itemPaid);
            if (_owner.serviceCallBool("Taxi.CanCloseOrderUnpaid")) {
              _listItems.add(_itemNotPaid);
            }
          } else {
            // Reached while the taximeter is active, so only Close is offered then.
            _listItems.add(_itemCloseOrder);
          }
        } else {
          _listItems.add(_itemOrderRunning);
          _listItems.add(_itemStandby);
          _listItems.add(_itemCloseOrder);
        }
        _listItems.add(_itemAddresses);
        addCallToClient();
        _listItems.add(_itemRocketPayer);
        _listItems.add(_itemRocketTips);
        _listItems.add(_itemOrderInfo);
      }
      break;

      // Standby offers Running to resume, and Close.
      case Order.States.Standby: {
        _owner.closeDialogSelectArea();
        _listItems.add(_itemOrderStandby);
        _listItems.add(_itemRunning);
        _listItems.add(_itemCloseOrder);
        _listItems.add(_itemAddresses);
        addCallToClient();
        _listItems.add(_itemRocketPayer);
        _listItems.add(_itemRocketTips);
        _listItems.add(_itemOrderInfo);
      }
      break;

      // Payment shows taximeter values or the fixed cost, the optional discount, then the close
      // and cost actions. Unlike the other states it has no addresses or call-to-client item.
      case Order.States.Payment: {
        _owner.closeDialogSelectArea();
        if (_owner.hasTaximeter()) {
          _listItems.add(_itemTaximeterValues);
        } else {
          _listItems.add(_itemOrderFixed);
        }
        if (_owner.hasDiscountCard()) {
          _listItems.add(_itemOrderDiscount);
        }
        _listItems.add(_itemPaid);
        if (_owner.serviceCallBool("Taxi.CanCloseOrderUnpaid")) {
          _listItems.add(_itemNotPaid);
        }
        if (_owner.serviceCallBool("Taxi.CanSetOrderCost")) {
          _listItems.add(_itemSetCost);
        }
        _listItems.add(_itemRocketPayer);
        _listItems.add(_itemRocketTips);
        _listItems.add(_itemOrderInfo);
      }
      break;

      default: {
        CxLog.w("{0}.refreshItems: Invalid current order state: {1}", PageCurrentOrder.this.getClass().getSimpleName(), currentOrderState);
        return;
      }
    }

    // Pushes fresh texts into the newly chosen groups and notifies the adapter.
    refreshItemsContent(true);
  }

  /**
   * Added in the same position in each non-payment state, right after the addresses.
   */
  private void addCallToClient() {
    if (_owner.serviceCallBool("Taxi.CanDirectCallToClient")) {
      _listItems.add(_itemCallToClient);
    }
  }

  /**
   * Synchronous query of whether intermediate order states may be skipped, used only for the
   * MovingTo list.
   */
  private Boolean canSkipOrderStates() {
    return _owner.serviceCallBool("Taxi.CanSkipOrdersStates");
  }

  /**
   * The freeze and progress bar are lifted only when the dialog button is pressed. The owner then
   * refreshes the whole UI with its online and modules-ready flags.
   */
  private void showSuccess() {
    CxDialogs.information(_owner.getActivity(), "Оплата успешно произведена.", (dialog, which) -> {
      pendingCalculationsOrder = false;
      hideProgressBar();
      _owner.refreshUI(_owner.getIsOnline(), _owner.getModulesReady());
    });
  }

  /**
   * Starts from default headers with the raw result as the message. If the result parses as JSON,
   * string fields R, Y and N replace header1, header2 and message in that order. A missing key
   * stops at that point: with only R present, header1 changes and the rest keep their defaults.
   */
  private void showError(String result) {
    String header1 = "Внимание!";
    String header2 = "Невозможно закрыть заказ";
    String message = result;
    try {
      JSONObject json = new JSONObject(result);
      header1 = json.getString("R");
      header2 = json.getString("Y");
      message = json.getString("N");
    } catch (Exception e) {
      e.printStackTrace();
    }
    CxDialogs.confirmRedYellowTitle(_owner.getActivity(), header1, header2, message, "OK", (dialog, which) -> {
      pendingCalculationsOrder = false;
      hideProgressBar();
      _owner.refreshUI(_owner.getIsOnline(), _owner.getModulesReady());
    });
  }

  /**
   * Hours are not wrapped. Example: 3725 gives "1:02:05", and 90000 gives "25:00:00". Callers pass
   * non-negative values and add any minus sign themselves.
   */
  public static String getSecAsHHMMSS(int seconds) {
    int ss = seconds % 60;
    int mm = (seconds / 60) % 60;
    int hh = (seconds / 3600);
    return String.format("%d:%02d:%02d", hh, mm, ss);
  }

  /**
   * Drops the seconds and pads hours to two digits. Example: 3725 gives "01:02".
   */
  public static String getSecAsHHMM(int seconds) {
    int mm = (seconds / 60) % 60;
    int hh = (seconds / 3600);
    return String.format("%02d:%02d", hh, mm);
  }

  /**
   * Time since stateChangeTime on the internal clock. Zero or negative elapsed seconds give
   * "0:00:00 -", and a null time gives "0:00:00 *". Example: 125 seconds gives "0:02:05".
   */
  public String getTimeInState(Date stateChangeTime) {
    String result;
    if (stateChangeTime != null) {
      Date now = InternalClock.now();
      int seconds = (int) (now.getTime() - stateChangeTime.getTime()) / 1000;
      if (seconds > 0) {
        result = getSecAsHHMMSS(seconds);
      } else {
        result = "0:00:00 -";
      }
    } else {
      result = "0:00:00 *";
    }
    return result;
  }

  /**
   * The owner decodes the area list from the base64 data. With no areas, only a toast is shown and
   * neither callback runs. In checkAndSetOrderRunning that leaves the state unchanged.
   */
  public void showSelectAreaDialog(final Long currentArea, String taximeterAreaBinData, final Action2<List<NamedItem>, Integer> onSelected, final Action1<Boolean> onDismissed) {
    List<NamedItem> areas = _owner.getTaximeterAreas(taximeterAreaBinData);
    if (areas != null && !areas.isEmpty()) {
      _owner.showSelectAreaDialog(currentArea, areas, onSelected, onDismissed);
    } else {
      CxLog.w("Unable show select area dialog (no taximeter areas)");
      _owner.showToast("В тарифе отсутствуют режимы");
    }
  }

  /**
   * Null arrival-time or parking IDs are still sent, as ParamValue entries with null values.
   */
  private void setOrderRunning(Long selectedArrivalTimeID, Long selectedParkingID) {
    _owner.startCall("Taxi.SetOrderState",
        new ParamValue("State", Order.States.Running),
        new ParamValue("IDArrivalTime", selectedArrivalTimeID),
        new ParamValue("IDParking", selectedParkingID));
  }

  /**
   * Row that shows the current area name, with the available areas text in its layout. Tapping it
   * opens the area dialog, and the row itself is the selection callback.
   */
  class CxExInfoListGroupItemTaximeterAreas
      extends CxExpandableListGroupItemTextImageClickable<CxExpandableListChildItem>
      implements Action2<List<NamedItem>, Integer>
  {
    private String _areasText;
    /**
     * Shadows the page's _owner. The constructor receives the same owner object.
     */
    private UIContent _owner;

    public CxExInfoListGroupItemTaximeterAreas(UIContent owner) {
      super("Город", R.drawable.art_140_bullets, R.layout.cx_list_group_item_taximeter_areas);
      _owner = owner;
    }

    @Override
    public void refresh() {
      // Two synchronous service calls on every content refresh. The areas text is cached for
      // setupView.
      setText(_owner.serviceCallStr("Taxi.GetCurrentAreaName"));
      _areasText = _owner.serviceCallStr("Taxi.GetAvailableAreasText");
      refreshText();
    }

    @Override
    public void setupView(View view) {
      super.setupView(view);

      TextView txtItemList = view.findViewById(R.id.text_items_list);
      if (txtItemList != null) {
        // Shows the text cached by the last refresh, so a view bound before any refresh shows
        // null.
        txtItemList.setText(_areasText);
      }
    }

    @Override
    public void onClick(View view) {
      // Reads the area info afresh on each tap. No dismiss callback is passed, so closing the
      // dialog just returns to the page.
      Map<String, Object> taximeterAreasInfo = _owner.serviceCallAsMap("Taxi.GetTaximeterAreasInfo");
      Long currentArea = (Long)taximeterAreasInfo.get("CURRENT");
      String areasBinDataBase64 = (String)taximeterAreasInfo.get("DATA_BASE64");

      PageCurrentOrder.this.showSelectAreaDialog(currentArea, areasBinDataBase64, this, null);
    }

    @Override
    public void perform(List<NamedItem> areas, Integer selectedIndex) {
      // Passes false, unlike the Running flow's area pick, which passes true.
      _owner.setCurrentArea(selectedIndex, areas, false);
    }
  }

  /**
   * Base for the timer rows. Subclasses set their text and _extraText, then call this refresh to
   * push both to the view.
   */
  class GroupItemDoubleTextAllowRefresh extends CxExpandableListGroupItemDoubleText<CxExpandableListChildItem> {
    public GroupItemDoubleTextAllowRefresh(String text, String extraText, CxExpandableListChildItem child, int layoutId, int iconResId) {
      super(text, extraText, child, layoutId, iconResId);
    }

    @Override
    public void refresh() {
      refreshText();
      refreshExtraText();
    }
  }

  class DiscountCostItem extends CxExpandableListGroupItemText<CxExpandableListChildItem> {
    public DiscountCostItem() {
      super("0,00", null, R.layout.cx_list_group_item_discount_cost);
    }

    @Override
    public void refresh() {
      // An inner class, so it reads the page's _owner. Text is the owner's discounted cost,
      // replacing the "0,00" placeholder.
      setText(_owner.getCurrentOrderDiscountedCostText());
      refreshText();
    }
  }
}
