/*
 * Reports a failed attempt to enter a read/write lock within CxRWLock.SAFE_LOCK_TIMEOUT_MSEC. When
 * printed, it adds lock diagnostics after the normal trace: the call stacks saved at the last read
 * and write acquisitions, then the live stacks of the threads that currently hold the lock. The
 * PrintStream and PrintWriter paths mirror each other and each pair of helpers differs only in the
 * output type.
 */
package ru.cylevel.cx.data;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.List;

import ru.cylevel.cx.exception.CxInvalidOperationException;

public class CxSafeRWLockTimeoutException extends CxInvalidOperationException {

  /**
   * Each of these is printed only for its stack trace; null means no acquisition of that kind was
   * recorded.
   */
  private final Exception _callStackExceptionRead;
  private final Exception _callStackExceptionWrite;
  private final List<Thread> _threadsRead;
  private final Thread _threadWrite;

  public CxSafeRWLockTimeoutException(long lockNumber, boolean isReadLock, Object owner, Exception callStackExceptionRead, Exception callStackExceptionWrite, List<Thread> threadsRead,
      Thread threadWrite) {
    // Placeholders {0}..{4} take the timeout, lock kind, lock number, owner and the id of the
    // thread that gave up waiting.
    super("Unable to enter the lock in {0} milliseconds (IsReadLock: {1}, Lock number: {2} Owner: {3} ThreadID: {4})", CxRWLock.SAFE_LOCK_TIMEOUT_MSEC, isReadLock, lockNumber, owner, Thread.currentThread().getId());
    this._callStackExceptionRead = callStackExceptionRead;
    this._callStackExceptionWrite = callStackExceptionWrite;
    this._threadsRead = threadsRead;
    this._threadWrite = threadWrite;
  }

  @Override
  public void printStackTrace(PrintStream s) {
    // Holding the stream's monitor for the whole dump keeps other code that synchronizes on the
    // same stream from interleaving its output with these sections.
    synchronized (s) {
      super.printStackTrace(s);
      if (_callStackExceptionRead != null) {
        s.append("\nLast read lock call stack:\n");
        _callStackExceptionRead.printStackTrace(s);
      } else {
        s.append("\nLast read lock thread is null.");
      }

      if (_callStackExceptionWrite != null) {
        s.append("\nLast write lock call stack:");
        _callStackExceptionWrite.printStackTrace(s);
      } else {
        s.append("\nLast write lock thread is null.");
      }

      // Both a null list and an empty list produce the "no threads" line here.
      if (_threadsRead != null && !_threadsRead.isEmpty()) {
        s.append("\nThreads having read lock:");
        for (Thread threadRead : _threadsRead) {
          // A failure while printing one reader is reported inline so the remaining readers are
          // still printed.
          try {
            printThreadCallStack(s, true, threadRead);
          } catch (Exception e) {
            s.append("\nError while printing thread call stack");
          }
        }
      } else {
        s.append("\nThere are no threads having read lock.");
      }

      if (_threadWrite != null) {
        printThreadCallStack(s, false, _threadWrite);
      } else {
        s.append("\nThere is no thread having write lock.");
      }
    }
  }

  @Override
  public void printStackTrace(PrintWriter s) {
    synchronized (s) {
      super.printStackTrace(s);
      if (_callStackExceptionRead != null) {
        s.append("\nLast read lock call stack:\n");
        _callStackExceptionRead.printStackTrace(s);
      } else {
        s.append("\nLast read lock thread is null.");
      }

      if (_callStackExceptionWrite != null) {
        s.append("\nLast write lock call stack:");
        _callStackExceptionWrite.printStackTrace(s);
      } else {
        s.append("\nLast write lock thread is null.");
      }

      // In this overload only a null list produces the "no threads" line; an empty list prints
      // nothing for readers.
      if (_threadsRead != null) {
        for (Thread threadRead : _threadsRead) {
          try {
            printThreadCallStack(s, true, threadRead);
          } catch (Exception e) {
            s.append("\nError while printing thread call stack");
          }
        }
      } else {
        s.append("\nThere are no threads having read lock.");
      }

      if (_threadWrite != null) {
        printThreadCallStack(s, false, _threadWrite);
      } else {
        s.append("\nThere is no thread having write lock.");
      }
    }
  }

  protected void printThreadCallStack(PrintWriter s, boolean isReadLock, Thread t) {
    // Thread.getStackTrace is a snapshot taken now, so it shows where the holder is at print time,
    // not where it took the lock; it is empty for a thread that is not alive.
    StackTraceElement[] elements = t.getStackTrace();
    if (elements != null) {
      s.append("\n Thread that has the ").append(isReadLock ? "read" : "write").append(" lock ");
      s.append("ID: " + t.getId());
      s.append(" Current call stack:\n");
      printStackTraceAsCause(s, elements);
    }
  }

  protected void printThreadCallStack(PrintStream s, boolean isReadLock, Thread t) {
    StackTraceElement[] elements = t.getStackTrace();
    if (elements != null) {
      s.append("\n Thread that has the ").append(isReadLock ? "read" : "write").append(" lock ");
      s.append("ID: " + t.getId());
      s.append(" Current call stack:\n");
      printStackTraceAsCause(s, elements);
    }
  }

  private void printStackTraceAsCause(PrintWriter s, StackTraceElement[] causedTrace) {
    // Frames use the JVM's own "\tat frame" layout so they read like the surrounding trace.
    for (int i = 0; i < causedTrace.length; i++) {
      s.println("\tat " + causedTrace[i]);
    }
  }

  private void printStackTraceAsCause(PrintStream s, StackTraceElement[] causedTrace) {
    for (int i = 0; i < causedTrace.length; i++) {
      s.println("\tat " + causedTrace[i]);
    }
  }
}
