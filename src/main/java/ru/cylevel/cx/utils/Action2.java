/*
 * Callback that takes two arguments and returns nothing.
 */
package ru.cylevel.cx.utils;

public interface Action2<T1, T2> {
	void perform(T1 arg1, T2 arg2);
}
