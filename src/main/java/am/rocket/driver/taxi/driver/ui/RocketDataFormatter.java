package am.rocket.driver.taxi.driver.ui;

import am.rocket.driver.taxi.driver.order.PageCurrentOrder;
import am.rocket.driver.taxi.driver.service.rocket.Endpoint;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import ru.cylevel.cx.crossplatform.taxi.data.Order;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.AddressInfo;

/**
 * Reads what the Rocket server wraps into an order's info text: a JSON object with the payer
 * (Payer, a RocketOrderPayer), the tips (Tips), the estimated price (EstimatedPrice) and the info
 * itself (Content). An info that is no such object is the content alone.
 */
public final class RocketDataFormatter {

	private RocketDataFormatter() {
	}

	private static JSONObject read(String info) {
		if (info == null)
			return null;
		try {
			return new JSONObject(info);
		} catch (JSONException e) {
			return null;
		}
	}

	private static String get(String info, String name, String fallback) {
		JSONObject json = read(info);
		return json == null || json.isNull(name) ? fallback : json.optString(name, fallback);
	}

	/**
	 * Who pays, or null when the info does not tell.
	 */
	public static Endpoint.RocketOrderPayer getCurrentOrderPayerRocketWrapper(String info) {
		String payer = get(info, "Payer", null);
		try {
			return payer == null ? null : Endpoint.RocketOrderPayer.valueOf(payer);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * The title of the payer, "" when the info does not tell.
	 */
	public static String getCurrentOrderPayerRocketWrapperTitle(String info) {
		Endpoint.RocketOrderPayer payer = getCurrentOrderPayerRocketWrapper(info);
		if (payer == null)
			return "";
		switch (payer) {
			case ME:
				return "ОПЛАТА НАЛИЧНЫМИ";
			case CORPORATION:
				return "ОПЛАТА ОРГАНИЗАЦИЕЙ";
			case ROADSIDE:
				return "ЗАКАЗ С УЛИЦЫ";
			default:
				return "ОПЛАТА КАРТОЙ";
		}
	}

	public static String getCurrentOrderPayerRocketWrapperContent(String info) {
		if (info == null)
			return "Нет информации о заказе";
		return read(info) == null ? info : get(info, "Content", "");
	}

	/**
	 * The tips, "" when there are none.
	 */
	public static String getCurrentOrderTipsRocketWrapper(String info) {
		return get(info, "Tips", "");
	}

	/**
	 * The estimated price, or null.
	 */
	public static String getCurrentOrderEstimatedPriceRocketWrapper(String info) {
		return get(info, "EstimatedPrice", null);
	}

	private static String getAddress(AddressInfo address) {
		return address == null || address.Address == null ? "" : TextUtils.htmlEncode(address.Address);
	}

	/**
	 * The order as HTML, for the driver who is about to take it.
	 */
	public static String getOrderDetailsHtml(Order order) {
		StringBuilder html = new StringBuilder("<html><body>");
		html.append("<b>").append(order.Name == null ? "" : TextUtils.htmlEncode(order.Name)).append("</b><br/>");
		html.append("Подача: ").append(order.DeliveryTime == null ? "сразу" : PageCurrentOrder.TIME_FORMAT.format(order.DeliveryTime)).append("<br/>");
		if (order.Addresses != null) {
			html.append("Откуда: ").append(getAddress(order.Addresses.Delivery)).append("<br/>");
			for (int i = 0; order.Addresses.Destinations != null && i < order.Addresses.Destinations.length; i++)
				html.append("Куда: ").append(getAddress(order.Addresses.Destinations[i])).append("<br/>");
		}
		if (order.Cost != null)
			html.append("Стоимость: ").append(UIContent.formatCost(order.Cost)).append("<br/>");
		String price = getCurrentOrderEstimatedPriceRocketWrapper(order.Info);
		if (price != null)
			html.append("Ориентировочная стоимость: ").append(TextUtils.htmlEncode(price)).append("<br/>");
		String tips = getCurrentOrderTipsRocketWrapper(order.Info);
		if (!tips.isEmpty())
			html.append("Чаевые: ").append(TextUtils.htmlEncode(tips)).append("<br/>");
		String payer = getCurrentOrderPayerRocketWrapperTitle(order.Info);
		if (!payer.isEmpty())
			html.append(payer).append("<br/>");
		if (order.Info != null)
			html.append("<i>").append(TextUtils.htmlEncode(getCurrentOrderPayerRocketWrapperContent(order.Info))).append("</i>");
		return html.append("</body></html>").toString();
	}
}
