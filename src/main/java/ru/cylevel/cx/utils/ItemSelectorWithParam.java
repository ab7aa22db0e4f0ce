package ru.cylevel.cx.utils;

/**
 * Tells whether an item matches a given parameter.
 */
public interface ItemSelectorWithParam<T, TParam> {
	boolean allow(T item, TParam param);
}
