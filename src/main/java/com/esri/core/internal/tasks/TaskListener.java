package com.esri.core.internal.tasks;

/**
 * Hears how a {@link ServiceTask} ends: with its result, or with the error that stopped it.
 */
public interface TaskListener<T> {

  /**
   * @param state 1 when the task completed; a task may report other states itself, such as -1
   *          after an error
   */
  void onCompletion(short state, T result);

  void onError(Throwable e);
}
