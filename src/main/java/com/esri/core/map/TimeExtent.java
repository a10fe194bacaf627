package com.esri.core.map;

import java.util.Calendar;

/**
 * The TimeExtent class represents temporal extent which consists of starting and ending dates and times
 * at which location information occurs or is to be displayed.
 *
 */

public class TimeExtent {

  private Calendar startDate;
  private Calendar endDate;

  /**
   * Creates time extent for given point in time.
   * @param date Starting and ending date and time.
   */

  public TimeExtent(Calendar date) {
    // The same Calendar instance becomes both the start and the end, so changing it later moves
    // both ends at once.
    this(date, date);
  }

  /**
   * Creates time extent with with given starting and ending dates and times.
   * @param startDate Starting date and time.
   * @param endDate Ending date and time.
   */

  public TimeExtent(Calendar startDate, Calendar endDate) {
    // Both setters store the references as given, with no copy and no check that the start is
    // before the end.
    this.setStartDate(startDate);
    this.setEndDate(endDate);
  }


  /**
   * Returns starting date and time.
   * @return Returns starting date and time.
   */

  public Calendar getStartDate() {
    return startDate;
  }

  /**
   * Sets starting date and time.
   * @param startDate Starting date and time.
   */

  public void setStartDate(Calendar startDate) {
    this.startDate = startDate;
  }

  /**
   * Returns ending date and time.
   * @return Returns ending date and time.
   */

  public Calendar getEndDate() {
    return endDate;
  }

  /**
   * Sets ending date and time.
   * @param endDate Ending date and time.
   */

  public void setEndDate(Calendar endDate) {
    this.endDate = endDate;
  }

  /**
   * Checks if this TimeExtent intersects given date or not.
   * @param date Time to check for intersection.
   * @return Returns TRUE if time extent intersects the given date, FALSE otherwise.
   */

  public boolean intersects(Calendar date) {
    // If either end is unset, the extent is treated as open, and it never matches any date.
    if (date == null || startDate == null || endDate ==null)
      return false;

    // compareTo < 1 means <= 0, so both bounds are inclusive. For example, the extent 1000..2000
    // ms contains 2000.
    return startDate.compareTo(date) < 1 && endDate.compareTo(date) >-1;
  }

  /**
   * Checks if this TimeExtent intersects other TimeExtent or not.
   * @param timeExtent TimeExtent object to check for intersection with this time extent.
   * @return Returns TRUE if this TimeExtent object intersects with provided TimeExtent object, FALSE otherwise.
   */

  public boolean intersects(TimeExtent timeExtent) {
    // A null argument, or a missing end on either extent, means no intersection.
    if ( timeExtent == null || timeExtent.startDate == null ||
        timeExtent.endDate == null || startDate == null || endDate == null )
      return false;
    // Two ranges overlap when each one starts no later than the other ends. Bounds are inclusive,
    // so 0..10 and 10..20 intersect, but 0..10 and 11..20 do not.
    return timeExtent.startDate.compareTo(endDate) <= 0 &&
        timeExtent.endDate.compareTo(startDate) >= 0;
  }


  /**
   * Returns a new TimeExtent object whose start and end times are offset by given days, months and years.
   * @param years Number of years to add to start and end times of current TimeExtent object.
   * @param months Number of months to add to start and end times of current TimeExtent object.
   * @param days Number of days to add to start and end times of current TimeExtent object.
   * @return Returns new offset TimeExtent object.
   */

  public TimeExtent offset(int years, int months, int days) {
    return offset(years, months, days, 0, 0, 0, 0);
  }

  /**
   * Returns a new time extent whose start and end times are offset by given hours, minutes, seconds and milliseconds.
   *
   * @param hours Number of hours to add to start and end times of current TimeExtent object.
   * @param minutes Number of minutes to add to start and end times of current TimeExtent object.
   * @param seconds Number of seconds to add to start and end times of current TimeExtent object.
   * @param milliseconds Number of milliseconds to add to start and end times of current TimeExtent object.
   * @return Returns new offset TimeExtent object.
   */

  public TimeExtent offset(int hours, int minutes, int seconds, int milliseconds) {
    return offset(0, 0, 0, hours, minutes, seconds, milliseconds);
  }

  /**
   * Returns a new time extent whose start and end times are offset by given years, months, days, hours, minutes, seconds and milliseconds.
   * @param years Number of years to add to start and end times of current TimeExtent object.
   * @param months Number of months to add to start and end times of current TimeExtent object.
   * @param days Number of days to add to start and end times of current TimeExtent object.
   * @param hours Number of hours to add to start and end times of current TimeExtent object.
   * @param minutes Number of minutes to add to start and end times of current TimeExtent object.
   * @param seconds Number of seconds to add to start and end times of current TimeExtent object.
   * @param milliseconds Number of milliseconds to add to start and end times of current TimeExtent object.
   * @return Returns new offset TimeExtent object.
   */

  public TimeExtent offset(int years, int months, int days, int hours, int minutes, int seconds, int milliseconds) {
    // A null start or end date makes offsetCalendar throw a NullPointerException when it clones.
    Calendar newStartDate = offsetCalendar(startDate, years, months, days, hours, minutes, seconds, milliseconds);
    Calendar newEndDate = offsetCalendar(endDate, years, months, days, hours, minutes, seconds, milliseconds);
    // The new extent holds fresh copies, so the original extent is not modified.
    return new TimeExtent(newStartDate, newEndDate);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    TimeExtent other = (TimeExtent) obj;
    // Calendar.equals compares the time value and also calendar settings such as the time zone.
    // The same instant in two different zones is therefore not equal.
    if (startDate == null) {
      if (other.startDate != null)
        return false;
    } else if (!startDate.equals(other.startDate))
      return false;
    if (endDate == null) {
      if (other.endDate != null)
        return false;
    } else if (!endDate.equals(other.endDate))
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // This uses the same two fields as equals, which keeps the hash consistent with equality.
    result = prime * result + ((startDate == null) ? 0 : startDate.hashCode());
    result = prime * result + ((endDate == null) ? 0 : endDate.hashCode());
    return result;
  }


  @Override
  public String toString() {
    String result = null;

    // The text form is null only when both ends are unset.
    if (this.startDate == null && this.endDate == null) {
      return null;
    }

    // A single instant prints as one millisecond value, for example "1000". Otherwise it prints
    // "start,end", such as "1000,2000", and a missing end is left empty, as in "1000,".
    if (this.startDate!= null && this.startDate.equals(this.endDate)) {
      result = new Long(this.startDate.getTimeInMillis()).toString();
    } else {
      StringBuilder timeExtentBuffer = new StringBuilder();

      timeExtentBuffer.append(this.startDate == null ? "" : this.startDate.getTimeInMillis());
      timeExtentBuffer.append(",");
      timeExtentBuffer.append(this.endDate == null ? "" : this.endDate.getTimeInMillis());

      result = timeExtentBuffer.toString();
    }
    
    return result;
  }

  // Returns copy of Calendar with its fields offset by given amounts.
  private Calendar offsetCalendar(Calendar cal, int years, int months, int days, int hours, int minutes, int seconds, int milliseconds) {
    // The clone keeps the caller's Calendar unchanged.
    Calendar result = (Calendar) cal.clone();
    // The fields are added from largest to smallest, and Calendar.add clamps the day of the month
    // at each step. For example, Jan 31 plus one month gives Feb 28 in a non-leap year, and adding
    // one more day then gives Mar 1.
    result.add(Calendar.YEAR, years);
    result.add(Calendar.MONTH, months);
    result.add(Calendar.DAY_OF_MONTH, days);
    // add on HOUR shifts the time by whole hours, the same as HOUR_OF_DAY would.
    result.add(Calendar.HOUR, hours);
    result.add(Calendar.MINUTE, minutes);
    result.add(Calendar.SECOND, seconds);
    result.add(Calendar.MILLISECOND, milliseconds);
    return result;
  }
}
