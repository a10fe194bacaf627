package com.esri.core.internal.tasks;

import java.io.Serializable;
import java.util.Map;

/**
 * The input of a {@link ServiceTask}: the request parameters it sends.
 */
public abstract class TaskParams implements Serializable {
  private static final long serialVersionUID = 1L;

  public abstract Map<String, String> generateRequestParams() throws Exception;

  /** Whether the parameters are complete enough to send; true unless a subclass checks more. */
  public boolean validate() {
    return true;
  }
}
