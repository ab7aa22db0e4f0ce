package ru.cylevel.cx.data;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class CxRWLockTest {

	@Test
	public void readerWaitingLongerThanTheTimeoutGetsTheWriterReported() throws Exception {
		long timeout = CxRWLock.SAFE_LOCK_TIMEOUT_MSEC;
		CxRWLock.SAFE_LOCK_TIMEOUT_MSEC = 200;
		try {
			CxRWLock lock = new CxRWLock("table-owner");
			CountDownLatch locked = new CountDownLatch(1);
			CountDownLatch release = new CountDownLatch(1);
			Thread writer = new Thread(() -> {
				lock.lockWrite();
				locked.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
				}
				lock.unlockWrite();
			});
			writer.start();
			locked.await();
			try {
				lock.lockRead();
				fail();
			} catch (CxSafeRWLockTimeoutException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("Unable to enter the lock in 200 milliseconds (IsReadLock: true"));
				assertTrue(e.getMessage(), e.getMessage().contains("Owner: table-owner"));
				StringWriter text = new StringWriter();
				e.printStackTrace(new PrintWriter(text));
				assertTrue(text.toString(), text.toString().contains("Thread that has the write lock ID: " + writer.getId()));
			}
			release.countDown();
			writer.join();

			// free again; a read lock taken under the write lock outlives it
			lock.lockWrite();
			lock.lockRead();
			lock.unlockWrite();
			lock.unlockRead();
		} finally {
			CxRWLock.SAFE_LOCK_TIMEOUT_MSEC = timeout;
		}
	}
}
