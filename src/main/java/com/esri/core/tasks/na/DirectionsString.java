package com.esri.core.tasks.na;

/**
 * One piece of the text of a direction, such as a street name or a length,
 * with its type.
 */
public class DirectionsString {

  private final DirectionsStringType type;
  private final String value;

  public DirectionsString(DirectionsStringType type, String value) {
    this.type = type;
    this.value = value;
  }

  public DirectionsStringType getType() {
    return type;
  }

  public String getValue() {
    return value;
  }

  @Override
  public int hashCode() {
    return 31 * (type == null ? 0 : type.hashCode()) + (value == null ? 0 : value.hashCode());
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DirectionsString))
      return false;
    DirectionsString other = (DirectionsString) obj;
    return type == other.type && (value == null ? other.value == null : value.equals(other.value));
  }

  @Override
  public String toString() {
    return type + ": " + value;
  }
}
