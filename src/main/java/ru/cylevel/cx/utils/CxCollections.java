package ru.cylevel.cx.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CxCollections {

	private CxCollections() {
	}

	/**
	 * Adds to destination each item of source that the selector allows.
	 */
	public static <T> void copy(T[] source, Collection<T> destination, ItemSelector<T> selector) {
		if (source != null)
			for (T item : source)
				if (selector.allow(item))
					destination.add(item);
	}

	/**
	 * The first item that the selector allows, or null.
	 */
	public static <T> T first(Iterable<T> items, ItemSelector<T> selector) {
		if (items != null)
			for (T item : items)
				if (selector.allow(item))
					return item;
		return null;
	}

	/**
	 * The first item that matches param, or null.
	 */
	public static <T, TParam> T first(Iterable<T> items, TParam param, ItemSelectorWithParam<T, TParam> selector) {
		if (items != null)
			for (T item : items)
				if (selector.allow(item, param))
					return item;
		return null;
	}

	public static <T> boolean any(Iterable<T> items, ItemSelector<T> selector) {
		if (items != null)
			for (T item : items)
				if (selector.allow(item))
					return true;
		return false;
	}

	public static <T> List<T> select(T[] items, ItemSelector<T> selector) {
		List<T> result = new ArrayList<T>();
		copy(items, result, selector);
		return result;
	}

	/**
	 * Converts each source item and puts it into allowed when the selector allows the source item,
	 * else into other. intoBottom appends, otherwise the converted items go before the ones already
	 * there, in source order. Returns how many went into allowed.
	 */
	public static <TSource, TDestination> int convertAndSplit(Iterable<TSource> source, List<TDestination> allowed,
			List<TDestination> other, boolean intoBottom, ItemSelector<TSource> selector,
			ItemConverter<TSource, TDestination> converter) {
		int allowedPos = intoBottom ? allowed.size() : 0;
		int otherPos = intoBottom ? other.size() : 0;
		int count = 0;
		if (source != null)
			for (TSource item : source) {
				if (selector.allow(item)) {
					allowed.add(allowedPos++, converter.convert(item));
					count++;
				} else
					other.add(otherPos++, converter.convert(item));
			}
		return count;
	}
}
