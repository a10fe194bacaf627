package com.esri.core.tasks.na;

/**
 * The error of a route task: a solve that its conditions stopped, or a network
 * or resource that could not be used. The message holds each condition's
 * messages, one a line.
 */
public class NetworkAnalystException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  NetworkAnalystException(String message) {
    super(message);
  }

  NetworkAnalystException(SolveCondition[] conditions, RouteParameters params) {
    super(messages(conditions, params));
  }

  private static String messages(SolveCondition[] conditions, RouteParameters params) {
    StringBuilder text = new StringBuilder();
    for (SolveCondition condition : conditions) {
      String[] messages = condition.getMessagesForCondition(params);
      for (int i = 0; messages != null && i < messages.length; i++)
        text.append(text.length() == 0 ? "" : "\n").append(messages[i]);
    }
    return text.toString();
  }
}
