/*
 * Maps an item to another type, as CxCollections.convertAndSplit uses it.
 */
package ru.cylevel.cx.utils;

public interface ItemConverter<TSource, TDestination> {
	TDestination convert(TSource item);
}
