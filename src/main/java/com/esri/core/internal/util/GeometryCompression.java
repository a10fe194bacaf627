package com.esri.core.internal.util;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Polyline;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the compressed geometry of route directions: signed numbers in base 32 (digits 0-9 and
 * a-v), each starting with '+' or '-'. The first number is the factor the coordinates were
 * multiplied by, and then come x and y differences from the previous vertex. A leading 0 marks the
 * newer form: 0, the version, the flags, then the factor; z and m values, when the flags say so,
 * follow a '|' and are not read here.
 */
public final class GeometryCompression {

  private static final Pattern NUMBER = Pattern.compile("[+-][0-9a-v]+");

  private GeometryCompression() {
  }

  /** The path that the string describes, or null when it holds no vertex. */
  public static Geometry decompress(String compressed) {
    if (compressed == null) {
      return null;
    }
    List<Long> numbers = new ArrayList<Long>();
    Matcher m = NUMBER.matcher(compressed.split("\\|")[0]);
    while (m.find()) {
      String token = m.group();
      long value = Long.parseLong(token.substring(1), 32);
      numbers.add(token.charAt(0) == '-' ? -value : value);
    }
    int next = numbers.isEmpty() || numbers.get(0) != 0 ? 1 : 4;
    if (numbers.size() < next + 2) {
      return null;
    }
    double factor = numbers.get(next - 1);
    Polyline line = new Polyline();
    long x = 0;
    long y = 0;
    for (int i = next; i + 1 < numbers.size(); i += 2) {
      x += numbers.get(i);
      y += numbers.get(i + 1);
      if (i == next) {
        line.startPath(x / factor, y / factor);
      } else {
        line.lineTo(x / factor, y / factor);
      }
    }
    return line;
  }
}
