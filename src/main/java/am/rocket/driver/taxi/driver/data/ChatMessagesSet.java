package am.rocket.driver.taxi.driver.data;

import ru.cylevel.cx.crossplatform.taxi.data.ChatMessage;

/**
 * The driver's chat messages (proxy type Taxi.ChatMessage, view Taxi.Terminal.Chat).
 */
public class ChatMessagesSet extends ItemsSet<ChatMessage> {

	@Override
	protected ChatMessage newItem() {
		return new ChatMessage();
	}
}
