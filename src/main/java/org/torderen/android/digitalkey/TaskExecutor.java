/*
 * Process-wide thread pool for running tasks off the caller's thread.
 */
package org.torderen.android.digitalkey;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * TaskExecutor
 */
class TaskExecutor {
  private static final int POOL_SIZE = Runtime.getRuntime().availableProcessors() + 1;
  /**
   * The SynchronousQueue holds no tasks, so each submission needs an idle or new thread. Once 64
   * threads are busy, the default policy rejects further tasks with RejectedExecutionException.
   * Idle threads above the core size exit after 60 seconds.
   */
  private final ExecutorService executor = new ThreadPoolExecutor(POOL_SIZE, 64, 60,
        TimeUnit.SECONDS, new SynchronousQueue<>());

  public static synchronized TaskExecutor getInstance() {
    return InstanceHolder.INSTANCE;
  }

  public synchronized void execute(Runnable task) {
    executor.execute(task);
  }

  private static class InstanceHolder {
    private static final TaskExecutor INSTANCE = new TaskExecutor();
  }

}
