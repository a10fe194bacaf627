package com.esri.core.map;

/**
 * A layer whose content changes over time.
 */
public interface TimeAwareLayer {

	boolean isTimeAware();

	TimeExtent getTimeExtent();

	TimeExtent getTimeInterval();

	void setTimeInterval(TimeExtent timeInterval);

	TimeInfo getTimeInfo();
}
