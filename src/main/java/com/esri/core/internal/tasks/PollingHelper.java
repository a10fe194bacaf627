package com.esri.core.internal.tasks;

import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;

/**
 * Asks a service for the status of a long job, again and again, until the job is done.
 *
 * @param <R> the status object a request returns
 * @param <S> the status read from it
 */
public class PollingHelper<R, S> {

  /** Fetches and reads the status of the job being polled. */
  public interface StatusCallback<R, S> {
    R getStatusObject(String url, UserCredentials credentials) throws Exception;

    S getStatus(R statusObject);

    boolean isComplete(S status);

    /** The status object that stands for a request that failed with this exception. */
    R determineFailedStatus(Exception e);
  }

  /** Hears each status that polling reads. */
  public interface PollingStatusCallback<R> {
    void statusUpdated(R statusObject);
  }

  private PollingStatusCallback<R> statusCallback;
  private CallbackListener<?> listener;

  /** The status callback hears each status; the listener hears the error that ends polling. */
  public void setStatusCallback(PollingStatusCallback<R> statusCallback, CallbackListener<?> listener) {
    this.statusCallback = statusCallback;
    this.listener = listener;
  }

  /**
   * Polls from the given status, waiting the interval (ms) between requests, until the status is
   * complete, a request fails or the thread is interrupted.
   *
   * @return the last status object: the failed status after an error, null if none was read
   */
  public R poll(long interval, String url, UserCredentials credentials, S status, StatusCallback<R, S> helper) {
    R statusObject = null;
    while (!helper.isComplete(status) && !Thread.currentThread().isInterrupted()) {
      try {
        statusObject = helper.getStatusObject(url, credentials);
        status = helper.getStatus(statusObject);
      } catch (Exception e) {
        if (listener != null) {
          listener.onError(e);
        }
        return helper.determineFailedStatus(e);
      }
      if (statusCallback != null) {
        statusCallback.statusUpdated(statusObject);
      }
      if (!helper.isComplete(status)) {
        try {
          Thread.sleep(interval);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    }
    return statusObject;
  }
}
