package ru.cylevel.cx.data;

/**
 * Read/write lock shared by a data set, its rows and the provider that loads it. A read lock may
 * be taken while the write lock is held by the same thread; the reverse waits.
 */
public interface RWLock {
	void lockRead();

	void unlockRead();

	void lockWrite();

	void unlockWrite();
}
