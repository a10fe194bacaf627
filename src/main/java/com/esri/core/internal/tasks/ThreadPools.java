package com.esri.core.internal.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The executors that the library's asynchronous calls run on. Work that waits on the network gets
 * pools that grow as needed; edits and local (native) routing each run one at a time, in order.
 * All threads are daemons, so an idle pool never keeps the process alive.
 */
public final class ThreadPools {

  /** General work: service requests, symbol images, attachments, credentials. */
  public static final ExecutorService executor = newPool("task");
  public static final ExecutorService EXECUTOR = executor;
  public static final ExecutorService generalExecutor = executor;

  public static final ExecutorService queryPool = newPool("query");
  public static final ExecutorService geocodeExecutor = newPool("geocode");
  public static final ExecutorService findExecutor = newPool("find");
  public static final ExecutorService remotePool = newPool("route");
  public static final ExecutorService routingPool = remotePool;
  public static final ExecutorService localPool = newSerial("local-route");
  public static final ExecutorService editExecutor = newSerial("edit");

  /** A layer's tile and image requests, and its service requests, when it has no map surface. */
  public static final ExecutorService poolExecutor = newPool("layer");
  public static final ExecutorService serviceExecutor = newPool("layer-service");

  private ThreadPools() {
  }

  public static ExecutorService getExecutor() {
    return executor;
  }

  public static ExecutorService getThreadPool() {
    return executor;
  }

  static ThreadFactory daemons(final String name) {
    final AtomicInteger count = new AtomicInteger();
    return new ThreadFactory() {
      @Override
      public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
      }
    };
  }

  private static ExecutorService newPool(String name) {
    return Executors.newCachedThreadPool(daemons(name));
  }

  private static ExecutorService newSerial(String name) {
    return Executors.newSingleThreadExecutor(daemons(name));
  }
}
