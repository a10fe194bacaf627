package com.esri.core.geometry;

/**
 * Contains MGRS conversion modes.
 *
 * <p>Values: {@code
 * <ul>
 *      <li>mgrsAutomatic</li>
 *      <li>mgrsNewStyle</li>
 *      <li>mgrsOldStyle</li>
 *      <li>mgrsNewWith180InZone01</li>
 *      <li>mgrsOldWith180InZone01</li>
 * </ul>
 * }</p>
 *
 * @deprecated
 */
@Deprecated
public interface MgrsConversionMode {
  /**
   * Automatic mode.
   */
  public static final int mgrsAutomatic = 0;

  /**
   * New style MGRS.
   */
  public static final int mgrsNewStyle = 256;

  /**
   * Old style MGRS.
   */
  public static final int mgrsOldStyle = 512;

  /**
   * New style MGRS with 180 in zone 01.
   */
  public static final int mgrsNewWith180InZone01 = 4352;

  /**
   * Old style MGRS with 180 in zone 01.
   */
  public static final int mgrsOldWith180InZone01 = 4608;
}
