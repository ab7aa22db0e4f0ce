/*
 * Wraps one ReentrantReadWriteLock so that both lock methods go through a timed tryLock. After a
 * lock succeeds, it records the holding thread and a stack trace, and the unlock methods drop that
 * record. When a wait times out, lock builds its exception from these records, so the report shows
 * who held the lock and where it was last taken.
 */
package ru.cylevel.cx.data;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ru.cylevel.cx.exception.CxException;

/**
 * Reentrant read/write lock that waits at most SAFE_LOCK_TIMEOUT_MSEC and then throws
 * CxSafeRWLockTimeoutException with the call stacks of the last lock calls and the threads that
 * hold the lock.
 */
public class CxRWLock implements RWLock {

	/**
	 * How long each lock call waits, for every lock in the process.
	 */
	public static final long SAFE_LOCK_TIMEOUT_MSEC = 60000;

	/**
	 * The counter gives each lock a process-wide number, used in the error messages.
	 */
	private static final AtomicLong _lockCounter = new AtomicLong();

	private final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	private final long _lockNumber;
	private final Object _owner;
	/**
	 * Holds one entry per read acquisition, so a thread holding the read lock reentrantly appears
	 * once per hold; remove drops one entry at a time.
	 */
	private final List<Thread> _threadsRead = new ArrayList<>();
	private volatile Thread _threadWrite;
	/**
	 * The stack-trace exceptions are created but never thrown; they only record the call stack of
	 * the last acquisition.
	 */
	private volatile Exception _callStackRead;
	private volatile Exception _callStackWrite;

	public CxRWLock(Object owner) {
		_owner = owner;
		_lockNumber = _lockCounter.incrementAndGet();
	}

	@Override
	public void lockRead() {
		lock(_lock.readLock(), true);
		// The record is made only after the lock is held, so the lists name holders and never
		// waiters.
		_callStackRead = new Exception("Read lock");
		synchronized (_threadsRead) {
			_threadsRead.add(Thread.currentThread());
		}
	}

	@Override
	public void unlockRead() {
		synchronized (_threadsRead) {
			_threadsRead.remove(Thread.currentThread());
		}
		_lock.readLock().unlock();
	}

	@Override
	public void lockWrite() {
		lock(_lock.writeLock(), false);
		_callStackWrite = new Exception("Write lock");
		_threadWrite = Thread.currentThread();
	}

	@Override
	public void unlockWrite() {
		_lock.writeLock().unlock();
		// With a reentrant write hold, the thread still owns the lock after one unlock;
		// _threadWrite is cleared only when its last hold is released.
		if (!_lock.isWriteLockedByCurrentThread())
			_threadWrite = null;
	}

	private void lock(Lock lock, boolean isReadLock) {
		boolean locked;
		try {
			locked = lock.tryLock(SAFE_LOCK_TIMEOUT_MSEC, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			// The interrupt flag is restored before the CxException is thrown, so callers further
			// up can still see it.
			Thread.currentThread().interrupt();
			throw new CxException(e, "Interrupted while waiting for the lock {0}", _lockNumber);
		}
		if (!locked) {
			List<Thread> threadsRead;
			synchronized (_threadsRead) {
				// The reader list is copied under its monitor, so the exception keeps a snapshot
				// that later lock calls cannot change.
				threadsRead = new ArrayList<>(_threadsRead);
			}
			throw new CxSafeRWLockTimeoutException(_lockNumber, isReadLock, _owner, _callStackRead, _callStackWrite, threadsRead, _threadWrite);
		}
	}
}
