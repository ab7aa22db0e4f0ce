/*
 * A named value belonging to one provider. The name and the provider are fixed and non-null from
 * construction, and the value starts out null. setValue asks the provider's canChangeParams on
 * each call before it stores the value.
 */
package ru.cylevel.cx.data;

import ru.cylevel.cx.data.provider.DataProvider;
import ru.cylevel.cx.exception.CxInvalidOperationException;
import ru.cylevel.cx.exception.CxNullArgumentException;

/**
 * Named query parameter of a provider. Its value can be changed only while the provider allows it.
 */
public class DataParameter {
	private final DataProvider _provider;
	private final String _name;
	private Object _value;

	public DataParameter(DataProvider provider, String name) {
		if (provider == null)
			throw new CxNullArgumentException("provider_");
		if (name == null)
			throw new CxNullArgumentException("name_");
		_provider = provider;
		_name = name;
	}

	public String getName() {
		return _name;
	}

	public Object getValue() {
		return _value;
	}

	public void setValue(Object value) {
		// getValue makes no such check, so the value can be read in any provider state.
		if (!_provider.canChangeParams())
			throw new CxInvalidOperationException("Parameter {0} can not be changed now", _name);
		_value = value;
	}
}
