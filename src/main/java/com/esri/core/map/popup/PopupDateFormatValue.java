package com.esri.core.map.popup;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A date format value. Date formatting descriptors can be used to set the format for displaying
 * date and time values in a popup window.
 *
 */


public class PopupDateFormatValue extends PopupFormatValue {

  /**
   * Specifies the format of a date
   */
  public enum DATE_FORMAT {
    /** Specifies the following DateTime Format: MM/dd/yyyy. Sample Date: 01/04/2005. */
    SHORTDATE,
    /** Specifies the following DateTime Format : MMM yyyy. Sample Date: Jan 2005. */
    SHORTMONTHYEAR,
    /** Specifies the following DateTime Format : MMMM dd, yyyy. Sample Date: January 04, 2005. */
    LONGMONTHDAYYEAR,
    /** Specifies the following DateTime Format : dd MM yyyy. Sample Date: 04 01 2005. */
    DAYSHORTMONTHYEAR,
    /** Specifies the following DateTime Format : EEEE, MMMM dd, yyyy. Sample Date: Tuesday, January 04, 2005. */
    LONGDATE,
    /** Specifies the following DateTime Format : MM/dd/yyyy h:mm a. Sample Date: 01/04/2005 4:58 AM. */
    SHORTDATESHORTTIME,
    /** Specifies the following DateTime Format : MM/dd/yyyy HH:mm. Sample Date: 01/04/2005 04:58. */
    SHORTDATESHORTTIME24,
    /** Specifies the following DateTime Format : MMMM yyyy. Sample Date: January 2005. */
    LONGMONTHYEAR,
    /** Specifies the following DateTime Format: yyyy. Sample Date: 2005. */
    YEAR;

    /**
     * Matching against the constant names ignores case, so "shortDate" gives SHORTDATE. Null or an
     * unknown name returns null, and passing that null to setFormat throws.
     */
    public static DATE_FORMAT fromString(String value) {
      if (value != null) {
        for (DATE_FORMAT v : values()) {
          if (value.equalsIgnoreCase(v.toString())) {
            return v;
          }
        }
      }
      return null;
    }

  }

  /**
   * These fields are package-private because PopupFormatValue.toJson reads them directly.
   */
  SimpleDateFormat formatter = null;
  DATE_FORMAT dateFormat = null;

  /**
   * Creates PopupDateFormatValue object.
   */
  public PopupDateFormatValue() {
    // Until a DATE_FORMAT is applied, the formatter uses the default locale pattern and dateFormat
    // stays null.
    this.formatter = new SimpleDateFormat();
  }

  /**
   * Creates PopupDateFormatValue object.
   * @param format Date format.
   */
  public PopupDateFormatValue(DATE_FORMAT format) {
    // this() has to run first, because setFormat applies its pattern to the formatter that this()
    // creates.
    this();
    this.setFormat(format);
  }

  /**
   * Returns current date formatter.
   * @return Returns current date formatter.
   */
  public SimpleDateFormat getFormat() {
    return this.formatter;
  }

  /**
   * Sets date formatter.
   * @param format Date formatter.
   */
  public void setFormat(SimpleDateFormat format) {
    // Replacing the formatter does not update dateFormat.
    this.formatter = format;
  }

  /**
   * Sets required format of date.
   * @param format Date format.
   */
  public void setFormat(DATE_FORMAT format) {
    // The pattern is applied to the current formatter in place. That includes a formatter passed
    // in through setFormat(SimpleDateFormat), which is modified too. dateFormat is updated only
    // after a pattern has been applied.
    if (DATE_FORMAT.SHORTDATE.equals(format)) {
      this.formatter.applyPattern("MM/dd/yyyy");
    } else if (DATE_FORMAT.LONGMONTHDAYYEAR.equals(format)) {
      this.formatter.applyPattern("MMMM dd, yyyy");
    } else if (DATE_FORMAT.SHORTMONTHYEAR.equals(format)) {
      this.formatter.applyPattern("MMM yyyy");
    } else if (DATE_FORMAT.DAYSHORTMONTHYEAR.equals(format)) {
      this.formatter.applyPattern("dd MM yyyy");
    } else if (DATE_FORMAT.LONGDATE.equals(format)) {
      this.formatter.applyPattern("EEEE, MMMM dd, yyyy");
    } else if (DATE_FORMAT.SHORTDATESHORTTIME.equals(format)) {
      this.formatter.applyPattern("MM/dd/yyyy h:mm a");
    } else if (DATE_FORMAT.SHORTDATESHORTTIME24.equals(format)) {
      this.formatter.applyPattern("MM/dd/yyyy HH:mm");
    } else if (DATE_FORMAT.LONGMONTHYEAR.equals(format)) {
      this.formatter.applyPattern("MMMM yyyy");
    } else if (DATE_FORMAT.YEAR.equals(format)) {
      this.formatter.applyPattern("yyyy");
    } else {
      // A null or unmatched format throws here, and the formatter keeps its previous pattern.
      throw new IllegalArgumentException("Invalid format");
    }
    this.dateFormat = format;
  }

  @Override
  public String formattedValue(Object value) {
    // null becomes an empty string. A Long is read as epoch milliseconds. Other types, including
    // Integer, fall through to toString without any date formatting.
    if (value == null) {
      return "";
    } else if (value instanceof Long) {
      return this.formatter.format(new Date((Long) value));
    } else if (value instanceof Date) {
      return this.formatter.format((Date) value);
    } else {
      return value.toString();
    }
  }

}
