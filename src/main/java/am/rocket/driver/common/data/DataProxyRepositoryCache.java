package am.rocket.driver.common.data;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ru.cylevel.cx.crossplatform.data.binary.DataProxy;
import ru.cylevel.cx.crossplatform.data.binary.DataProxyFactory;
import ru.cylevel.cx.crossplatform.data.binary.DataProxyRepository;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.utils.ItemSelectorWithParam;

/**
 * Finds the proxies already loaded by their view name and parameters, so that a view is loaded
 * once and shared.
 */
public abstract class DataProxyRepositoryCache extends DataProxyRepository {

	protected static final ItemSelectorWithParam<GetDataRequestParamsEx, GetDataRequestParamsEx> SELECTOR_EQUAL_GET_DATA_PARAM = new ItemSelectorWithParam<GetDataRequestParamsEx, GetDataRequestParamsEx>() {
		@Override
		public boolean allow(GetDataRequestParamsEx item, GetDataRequestParamsEx param) {
			return item.isEqualRequest(param);
		}
	};

	private final Map<String, Map<ParameterValuesParcelable, DataProxy>> _existing = new HashMap<String, Map<ParameterValuesParcelable, DataProxy>>();
	private final Map<DataProxy, String> _viewNames = new HashMap<DataProxy, String>();
	private final Map<DataProxy, ParameterValuesParcelable> _parameters = new HashMap<DataProxy, ParameterValuesParcelable>();

	protected DataProxyRepositoryCache(DataProxyFactory factory) {
		super(factory);
	}

	/**
	 * The proxy loaded for the view with these parameters, or null. A released one stays here until
	 * the server is told it is closed: a reuse takes it back.
	 */
	protected synchronized DataProxy getExisting(String viewName, ParameterValuesParcelable params) {
		Map<ParameterValuesParcelable, DataProxy> map = _existing.get(viewName);
		return map == null ? null : map.get(params);
	}

	protected synchronized Map<ParameterValuesParcelable, DataProxy> getExistingProxies(String viewName) {
		return _existing.get(viewName);
	}

	protected synchronized void addExisting(String viewName, Map<ParameterValuesParcelable, DataProxy> proxies) {
		_existing.put(viewName, proxies);
	}

	protected synchronized void initializeNewProxy(DataProxy proxy, String id, String viewName, ParameterValuesParcelable params,
			DataReaderLevel level) throws IOException {
		initializeNewProxy(proxy, id, level);
		_viewNames.put(proxy, viewName);
		_parameters.put(proxy, params);
	}

	protected synchronized String getProxyViewName(DataProxy proxy) {
		return _viewNames.get(proxy);
	}

	protected synchronized ParameterValuesParcelable getProxyParameters(DataProxy proxy) {
		return _parameters.get(proxy);
	}
}
