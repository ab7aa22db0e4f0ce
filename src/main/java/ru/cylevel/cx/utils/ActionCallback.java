package ru.cylevel.cx.utils;

/**
 * Result of an asynchronous action: exactly one of the methods is called.
 */
public interface ActionCallback<T, E> {
	void onSuccess(T result);

	void onError(E error);
}
