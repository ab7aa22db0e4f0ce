package am.rocket.driver.taxi.driver.utils;

import am.rocket.driver.common.data.BinaryRWHelper;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;

/**
 * Readers of the items that the service passes to the UI in binary form.
 */
public final class DataHelper {

	public static final BinaryRWHelper.ReadAction<NamedItem> NAMED_ITEM_READER = new BinaryRWHelper.ReadAction<NamedItem>() {
		@Override
		public NamedItem read(DataReaderLevel level) throws IOException {
			return new NamedItem(level);
		}
	};

	private DataHelper() {
	}
}
