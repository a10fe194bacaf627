package com.esri.core.map;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Parameters used when performing raster operations on ArcGIS image layers
 */
public class ImageServiceParameters implements Serializable
{

  /**
   * Package-private fields below are read directly elsewhere in the package.
   */
  private static final long serialVersionUID = 1L;

  /**
   * ArcGIS image server resampling algorithms
   * 
   */
  public enum RSP
  {
    /**
     * Bilinear interpolation
     */
    RSP_BILINEAR_INTERPOLATION("RSP_BilinearInterpolation"),
    /**
     * Bicubic interpolation
     */
    RSP_CUBIC_CONVOLUTION("RSP_CubicConvolution"),
    /**
     * Majority
     */
    RSP_MAJORITY("RSP_Majority"),
    /**
     * Nearest Neighbor
     */
    RSP_Nearest_Neighbor("RSP_NearestNeighbor");

    private final String label;

    private RSP(String label) {
      this.label = label;
    }

    /**
     * Returns the label, not the constant name.
     */
    @Override
    public String toString() {
      return label;
    }

    /**
     * getting enum types from strings
     * 
     * @param text
     *          , string of the enum type to be fetched
     * @return enum type
     */
    public static RSP fromString(String text) {
      // Compares against labels, not constant names. "RSP_NearestNeighbor" gives
      // RSP_Nearest_Neighbor, while "RSP_Nearest_Neighbor" gives null.
      if (text != null) {
        for (RSP b : RSP.values()) {
          if (text.equals(b.label)) {
            return b;
          }
        }
      }
      return null;
    }
  }

  /**
   * Output raster format for intermediate results.
   * 
   */
  public enum IMAGE_FORMAT
  {
    /**
     * JPG_PNG image format
     */
    JPG_PNG("jpgpng"),
    /**
     * PNG image format
     */
    PNG("png"),
    /**
     * PNG8 image format
     */
    PNG8("png8"),
    /**
     * PNG24
     */
    PNG24("png24"),
    /**
     * JPG
     */
    JPG("jpg"),
    /**
     * BMP
     */
    BMP("bmp"),
    /**
     * GIF
     */
    GIF("gif"),
    /**
     * TIFF
     */
    TIFF("tiff"),

    /**
     * PNG32
     */
    PNG32("png32");

    private final String label;

    private IMAGE_FORMAT(String label) {
      this.label = label;
    }

    @Override
    public String toString() {
      return label;
    }

    /**
     * getting enum types from strings
     * 
     * @param text
     *          , enum type to be fetched
     * @return enum type
     */
    public static IMAGE_FORMAT fromString(String text)
    {
      // Same labels as ImageFormat. Matching is exact, and null or unknown text gives null.
      if (text == null)
      {
        return null;
      }
      for (IMAGE_FORMAT b : IMAGE_FORMAT.values())
      {
        if (text.equals(b.label))
        {
          return b;
        }
      }

      return null;
    }
  };

  /**
   * The pixel type describes the number of bits used for each value as well as its sign.
   * 
   */
  public enum PIXEL_TYPE
  {
    /**
     * C128
     */
    C128,
    /**
     * C64
     */
    C64,
    /**
     * F32
     */
    F32,
    /**
     * F64
     */
    F64,
    /**
     * S16
     */
    S16,
    /**
     * S32
     */
    S32,
    /**
     * S8
     */
    S8,
    /**
     * U1
     */
    U1,
    /**
     * U16
     */
    U16,
    /**
     * U2
     */
    U2,
    /**
     * U32
     */
    U32,
    /**
     * U4
     */
    U4,
    /**
     * U8
     */
    U8,
    /**
     * Unknown
     */
    UNKNOWN,
  };

  /**
   * Defines how no data pixels participate within the process operation.
   * <ul>
   * <li><b>esriNoDataMatchAny</b> = Any incoming pixel having no data will output as no data.</li>
   * <li><b>esriNoDataMatchAll</b> = All incoming pixels must be no data for output to be no data.</li>
   * </ul>
   * 
   */
  public enum NoDataInterpretation {
    /**
     * Labels are what fromString accepts and what toString returns.
     */
    NO_DATA_MATCH_ANY("esriNoDataMatchAny"), NO_DATA_MATCH_ALL("esriNoDataMatchAll");

    private final String label;

    private NoDataInterpretation(String label) {
      this.label = label;
    }

    /**
     * interpretation of type esri no data type from string
     * 
     * @param text
     * @return mapping for no data interpretation
     */
    public static NoDataInterpretation fromString(String text) {
      // "esriNoDataMatchAny" gives NO_DATA_MATCH_ANY. Null or any other text gives null.
      if (text == null)
      {
        return null;
      }
      for (NoDataInterpretation b : NoDataInterpretation.values())
      {
        if (text.equals(b.label))
        {
          return b;
        }
      }

      return null;
    }

    @Override
    public String toString() {
      return label;
    }

  };

  IMAGE_FORMAT format = null;

  PIXEL_TYPE pixelType;

  String noData;

  NoDataInterpretation noDataInterpretation;

  RSP interpolation;

  /**
   * Starts at -1 until set. The -1 takes part in equals and hashCode like any other value.
   */
  int compressionQuality = -1;

  int[] bandIds;

  MosaicRule mosaicRule;

  RasterFunction renderingRule;

  public ImageServiceParameters()
  {
  }

  /**
   * Construct from another {@link ImageServiceParameters}. The settings of rhs are taken.
   * 
   * @param rhs
   */
  public ImageServiceParameters(ImageServiceParameters rhs)
  {
    // A null rhs leaves every setting at its default: null, except compressionQuality at -1.
    if (rhs != null)
    {
      format = rhs.format;
      pixelType = rhs.pixelType;
      noData = rhs.noData;
      noDataInterpretation = rhs.noDataInterpretation;
      interpolation = rhs.interpolation;
      compressionQuality = rhs.compressionQuality;
      // The array is copied, so later edits to either object's bandIds do not affect the other.
      // Enums and the String are shared.
      if (rhs.bandIds == null) bandIds = null;
      else
      {
        bandIds = new int[rhs.bandIds.length];
        System.arraycopy(rhs.bandIds, 0, bandIds, 0, bandIds.length);
      }
      // Built through the MosaicRule and RasterFunction copy constructors rather than sharing the
      // reference.
      if (rhs.mosaicRule == null) mosaicRule = null;
      else
        mosaicRule = new MosaicRule(rhs.mosaicRule);

      if (rhs.renderingRule == null) renderingRule = null;
      else
        renderingRule = new RasterFunction(rhs.renderingRule);
    }
  }

  /**
   * Returns the desired format for the intermediate result.
   * 
   * @see IMAGE_FORMAT
   * @return the desired format for the intermediate result
   */
  public IMAGE_FORMAT getFormat()
  {
    return format;
  }

  /**
   * Sets the desired format for the intermediate result.<br>
   * Use enum {@link IMAGE_FORMAT}
   * 
   * @see IMAGE_FORMAT
   * @param format
   */
  public void setFormat(IMAGE_FORMAT format)
  {
    this.format = format;
  }

  /**
   * Returns the pixel type of the output image.
   * 
   * @see PIXEL_TYPE
   * @return the pixel type of the output image
   */
  public PIXEL_TYPE getPixelType()
  {
    return pixelType;
  }

  /**
   * Sets the pixel type of the output image.
   * 
   * @see PIXEL_TYPE
   * @param pixelType
   */
  public void setPixelType(PIXEL_TYPE pixelType)
  {
    this.pixelType = pixelType;
  }

  /**
   * Returns the pixel value representing No Data cells in the image.
   * 
   * @return the pixel value representing No Data cells in the image.
   */
  public String getNoData()
  {
    return noData;
  }

  /**
   * Sets the pixel value representing No Data cells in the image.
   * 
   * @param noData
   */
  public void setNoData(String noData)
  {
    this.noData = noData;
  }

  /**
   * Returns the interpretation of no data pixels (see {@link NoDataInterpretation})
   * 
   * @return the interpretation of no data pixels
   */
  public NoDataInterpretation getNoDataInterpretation()
  {
    return noDataInterpretation;
  }

  /**
   * Sets the interpretation of no data pixels (see {@link NoDataInterpretation})
   * 
   * @param noDataInterpretation
   */
  public void setNoDataInterpretation(NoDataInterpretation noDataInterpretation)
  {
    this.noDataInterpretation = noDataInterpretation;
  }

  /**
   * Returns the resampling algorithm.
   * 
   * @return the resampling algorithm
   * @see RSP
   */
  public RSP getInterpolation()
  {
    return interpolation;
  }

  /**
   * Sets the resampling algorithm.
   * 
   * @param interpolation
   */
  public void setInterpolation(RSP interpolation)
  {
    this.interpolation = interpolation;
  }

  /**
   * Returns the quality of the compressed image. The higher the value, the better the image quality.
   * 
   * @return the quality of the compressed image
   * @see ImageServiceParameters#setCompressionQuality(int)
   */
  public int getCompressionQuality()
  {
    return compressionQuality;
  }

  /**
   * Sets a quality for compressing images. The higher the value, the better the image quality.
   * 
   * @param compressionQuality
   * @see ImageServiceParameters#getCompressionQuality()
   */
  public void setCompressionQuality(int compressionQuality)
  {
    this.compressionQuality = compressionQuality;
  }

  /**
   * Returns the list of bands to be mapped to a color and appear in the output image.
   * 
   * @return the list of bands to be mapped to a color and appear in the output image
   * @see ImageServiceParameters#setBandIds(int[])
   */
  public int[] getBandIds()
  {
    // Returns the stored array itself, so edits by the caller change these parameters.
    return bandIds;
  }

  /**
   * Sets the list of bands to be mapped to a color and appear in the output image.
   * 
   * @param bandIds
   * @see ImageServiceParameters#getBandIds()
   */
  public void setBandIds(int[] bandIds)
  {
    // Stores the caller's array without copying it.
    this.bandIds = bandIds;
  }

  /**
   * Returns the definition of the mosaic used to return tiles from the mosaic dataset.
   * 
   * @return the definition of the mosaic used to return tiles from the mosaic dataset
   */
  public MosaicRule getMosaicRule()
  {
    return mosaicRule;
  }

  /**
   * Sets the definition of the mosaic used to return tiles from the mosaic dataset.
   * 
   * @param mosaicRule
   */
  public void setMosaicRule(MosaicRule mosaicRule)
  {
    this.mosaicRule = mosaicRule;
  }

  /**
   * Returns {@link RasterFunction} to manipulate raster data.
   * 
   * @return {@link RasterFunction}
   * @see RasterFunction
   */
  public RasterFunction getRenderingRule()
  {
    return renderingRule;
  }

  /**
   * Sets {@link RasterFunction} to manipulate raster data.
   * 
   * @param renderingRule
   * @see RasterFunction
   */
  public void setRenderingRule(RasterFunction renderingRule)
  {
    this.renderingRule = renderingRule;
  }

  /**
   * Covers exactly the fields equals compares. Keep both in step when adding a field.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Arrays.hashCode hashes the contents, matching Arrays.equals in equals.
    result = prime * result + Arrays.hashCode(bandIds);
    result = prime * result + compressionQuality;
    result = prime * result + ((format == null) ? 0 : format.hashCode());
    result = prime * result + ((interpolation == null) ? 0 : interpolation.hashCode());
    result = prime * result + ((mosaicRule == null) ? 0 : mosaicRule.hashCode());
    result = prime * result + ((noData == null) ? 0 : noData.hashCode());
    result = prime * result + ((pixelType == null) ? 0 : pixelType.hashCode());
    result = prime * result + ((renderingRule == null) ? 0 : renderingRule.hashCode());
    result = prime * result + ((noDataInterpretation == null) ? 0 : noDataInterpretation.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Uses exact class, so an instance of a subclass never equals an ImageServiceParameters.
    if (getClass() != obj.getClass())
      return false;
    ImageServiceParameters other = (ImageServiceParameters) obj;
    // Compares contents, and two null arrays are equal.
    if (!Arrays.equals(bandIds, other.bandIds))
      return false;
    if (compressionQuality != other.compressionQuality)
      return false;
    // Enums are compared by identity, and null equals null.
    if (format != other.format)
      return false;
    if (interpolation != other.interpolation)
      return false;
    if (mosaicRule == null)
    {
      if (other.mosaicRule != null)
        return false;
    }
    else if (!mosaicRule.equals(other.mosaicRule))
      return false;
    if (noData == null ? other.noData != null : !noData.equals(other.noData))
      return false;
    if (noDataInterpretation != other.noDataInterpretation)
        return false;
    if (pixelType != other.pixelType)
      return false;
    if (renderingRule == null)
    {
      if (other.renderingRule != null)
        return false;
    }
    else if (!renderingRule.equals(other.renderingRule))
      return false;
    return true;
  }

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("ImageServiceParameters [format=");
    builder.append(format);
    builder.append(", pixelType=");
    builder.append(pixelType);
    builder.append(", noData=");
    builder.append(noData);
    builder.append(", noDataInterpretation=");
    builder.append(noDataInterpretation);
    builder.append(", interpolation=");
    builder.append(interpolation);
    builder.append(", compressionQuality=");
    builder.append(compressionQuality);
    builder.append(", bandIds=");
    // Arrays.toString prints the band values, or "null" when no array is set.
    builder.append(Arrays.toString(bandIds));
    builder.append(", mosaicRule=");
    builder.append(mosaicRule);
    builder.append(", renderingRule=");
    builder.append(renderingRule);
    builder.append("]");
    return builder.toString();
  }

}
