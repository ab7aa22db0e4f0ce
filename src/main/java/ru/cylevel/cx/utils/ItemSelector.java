/*
 * Predicate telling whether an item is allowed, used by the CxCollections filters.
 */
package ru.cylevel.cx.utils;

public interface ItemSelector<T> {
	boolean allow(T item);
}
