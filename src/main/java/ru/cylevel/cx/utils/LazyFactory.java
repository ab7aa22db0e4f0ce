package ru.cylevel.cx.utils;

import ru.cylevel.cx.exception.CxException;
import ru.cylevel.cx.exception.CxNullArgumentException;

/**
 * Represents instance of the class that created on first access to it.
 * Class for which instance is needed can be provided by type, or factory.
 *
 * @param <TValue> Type of the value.
 */
public class LazyFactory<TValue> extends Lazy<TValue> {

    /**
     * Exactly one of _type and _factory is set, each by its own constructor, which rejects null.
     */
    private Class<TValue> _type;
    private Factory<TValue> _factory;

    /**
     * Initializes a new instance of class <code>LazyFactory&lt;TValue&gt;</code>.
     *
     * @param type_ Type of value to create on first access.
     */
    public LazyFactory (Class<TValue> type_) {
        if (type_ == null) {
            throw new CxNullArgumentException("type_");
        }
        _type = type_;
    }

    /**
     * Initializes a new instance of class <code>LazyFactory&lt;TValue&gt;</code>
     *
     * @param factory_ Factory which can create instance of the value.
     */
    public LazyFactory (Factory<TValue> factory_) {
        if (factory_ == null) {
            throw new CxNullArgumentException("factory_");
        }
        _factory = factory_;
    }

    @Override
    protected TValue createValue () {
        try {
            // A supplied factory takes precedence; otherwise the type needs an accessible
            // no-argument constructor, as newInstance requires.
            return _factory == null ? _type.newInstance() : _factory.create();
        } catch (Exception ex) {
            // Checked and unchecked failures from either path surface as CxException, with the
            // original exception kept as cause.
            throw new CxException(ex, "Unable to create instance of class {0}", _type);
        }
    }

    /**
     * Represents method that can create instance of value.
     *
     * @param <TValue> Type of value.
     */
    public interface Factory<TValue> {
        TValue create ();
    }
}
