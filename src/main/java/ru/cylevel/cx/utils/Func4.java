/*
 * Function of four arguments that returns a result.
 */
package ru.cylevel.cx.utils;

public interface Func4<T1, T2, T3, T4, TResult> {
	TResult perform(T1 arg1, T2 arg2, T3 arg3, T4 arg4);
}
