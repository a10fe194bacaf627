package com.esri.android.map.event;

/**
 * The answer of an {@link OnWebMapLoadListener} to a load error: the action, and the parameter
 * that it goes on with.
 */
public class MapLoadAction<T> {

  public enum Action {
    /** Open again with the parameter, such as new credentials. */
    CONTINUE_OPEN_WITH_THE_PARAMETER,
    /** Stop opening. */
    CANCEL_OPEN
  }

  private final Action action;
  private final T parameter;

  public MapLoadAction(Action action, T parameter) {
    this.action = action;
    this.parameter = parameter;
  }

  public Action getAction() {
    return action;
  }

  public T getParameter() {
    return parameter;
  }
}
