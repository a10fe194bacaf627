package com.esri.core.internal.tasks;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The executors of one map surface, for its layers' image and service requests. When the surface
 * goes away, {@link #cancelAll()} cancels what its layers submitted and has not finished; the
 * executors stay usable.
 */
public final class PendingTasks {

  public final Pool poolExecutor = new Pool("map-layer");
  public final Pool serviceExecutor = new Pool("map-service");

  public void cancelAll() {
    poolExecutor.cancelAll();
    serviceExecutor.cancelAll();
  }

  /** A pool of up to eight threads that remembers the futures of submitted work until it has run. */
  public static final class Pool extends ThreadPoolExecutor {
    private final Set<Future<?>> pending = ConcurrentHashMap.newKeySet();

    Pool(String name) {
      super(8, 8, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), ThreadPools.daemons(name));
      allowCoreThreadTimeOut(true);
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
      return track(super.newTaskFor(callable));
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
      return track(super.newTaskFor(runnable, value));
    }

    private <T> RunnableFuture<T> track(RunnableFuture<T> future) {
      pending.add(future);
      return future;
    }

    @Override
    protected void afterExecute(Runnable task, Throwable error) {
      pending.remove(task);
    }

    void cancelAll() {
      for (Future<?> future : pending) {
        future.cancel(true);
        remove((Runnable) future);
      }
      pending.clear();
    }
  }
}
