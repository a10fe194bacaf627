/*
 * Reads a CSV file, either local or downloaded over HTTP(S), and turns each row into a point
 * graphic on this feature layer. initLayer checks the configuration and resolves the URL to a
 * local file. initialUpdate then parses that file on the pool executor. parseCsv splits each row
 * with a regular expression and converts the values against the layer's fields. Rows that have
 * both coordinates are handed to GraphicBatch in groups of 1000, which projects them and adds the
 * graphics. localFile and isLocalSource carry state from initLayer to the parse step, so initLayer
 * must run first.
 */
package com.esri.android.map;

import android.util.Log;

import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.EsriHttpUtils;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.map.GraphicsUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A layer that constructed from a CSV file. The CSV layer will be displayed as a FeatureLayer whose graphics
 * are created from the records of the CSV file.
 * 
 * The CSV file will be downloaded to local storage, parsed row by row, and added to the FeatureLayer. The configuration for
 * the CSV layer is required and provides necessary information in parsing the CSV file. It basically specifics the where to
 * read the CSV file from and how to parse it.
 * 
 */
class CSVLayer extends ArcGISFeatureLayer {

  /**
   * Plain settings holder; initLayer rejects it unless all four values are set, and the delimiter
   * may be a tab or any non-blank string.
   */
  public static class CSVConfig {
    /**
     * The url property is required to initialize this class.
     * You can provide HTTP/HTTPs or local files.
     * 
     */
    public String url = null;

    /**
     * The field in the CSV file that hosts latitude values.
     */
    public String latitudeField = null;

    /**
     * The field name in the CSV file that hosts longitude values.
     */
    public String longitudeField = null;

    /**
     * The delimiter for the columns.
     * 
     */
    public String columnDelimiter = null;
  }

  /**
   * Private copy filled field by field in the constructor, so later changes to the caller's
   * CSVConfig have no effect on this layer.
   */
  final CSVConfig config = new CSVConfig();

  /**
   * Set by initLayer and read by the parse task; isLocalSource false means localFile is a
   * temporary download that is deleted after parsing.
   */
  File localFile;
  boolean isLocalSource = false;

  public CSVLayer(String layerDef, CSVConfig config, boolean initLayer) {
    super(layerDef, null, null, null, false);

    if (config != null) {
      this.config.url = config.url;
      this.config.latitudeField = config.latitudeField;
      this.config.longitudeField = config.longitudeField;
      this.config.columnDelimiter = config.columnDelimiter;

      // Initialization starts here only when asked; otherwise the caller must start it later.
      if (initLayer)
        ((Layer) this).startInitialization();
    } else {
      // With no config the layer reports INIT_FAILED_ARCGIS_FEATURE_LAYER at once and never starts
      // initialization.
      Log.e("ArcGIS", "Failed to initialize the ArcGISFeatureLayer. CSVConfig instance is null");
      changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_ARCGIS_FEATURE_LAYER));
    }
  }

  @Override
  protected void initLayer() {
    try {
      // Rejects blank URL or field names. The last clause rejects a delimiter that trims to empty
      // unless it is exactly a tab, so " " fails and "\t" passes.
      if (config.url == null || config.url.trim().equals("") || config.latitudeField == null
          || config.latitudeField.trim().equals("") || config.longitudeField == null || config.longitudeField.trim().equals("")
          || config.columnDelimiter == null
          || !(config.columnDelimiter.equals("\t") || !config.columnDelimiter.trim().equals(""))) {
        Log.w("ArcGIS", "Some property in CSVConfig object is missing! The CSV records will not be rendered!");
        throw new IllegalArgumentException("CSV Configuration parameter is mssing.");
      }
      URI uri = new URI(config.url);
      // A URL with no scheme yields null here, and the NullPointerException it causes ends in the
      // generic catch below as INIT_FAILED.
      String uriScheme = uri.getScheme();
      if (uriScheme.equals("file")) {
        localFile = new File(uri);
        isLocalSource = true;
      } else if (uriScheme.equals("http") || uriScheme.equals("https")) {
        // Any download failure propagates from here, so the catch below sets the failed status.
        downloadToTempFile(config.url);
        isLocalSource = false;
      } else
        throw new UnsupportedOperationException("The CSV file scheme " + uriScheme + " is not supported!");
    } catch (InterruptedException e) {
      Log.i("ArcGIS", "The operation is cancelled.");
    } catch (Exception e) {
      Log.e("ArcGIS", "Failed to initialize the CSV Layer.", e);
      if (e instanceof EsriSecurityException) {
        changeStatus(OnStatusChangedListener.STATUS.fromInt(((EsriSecurityException) e).getCode()));
      } else
        changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_ARCGIS_FEATURE_LAYER));
    }

    // Runs after both success and failure, so the base layer initialization always completes.
    super.initLayer();
  }

  @Override
  protected void initialUpdate() {
    super.initialUpdate();

    // Parsing runs off the calling thread; graphics appear in chunks as GraphicBatch flushes them.
    getPoolExecutor().submit(new Runnable() {

      @Override
      public void run() {
        try {
          parseCsv(localFile, getFields(), config.latitudeField, config.longitudeField, config.columnDelimiter,
              new GraphicBatch(1000), !isLocalSource);
        } catch (Exception e) {
          Log.w("ArcGIS", "Failed to parse the CSV file.", e);
        }
      }
    });
  }

  private class GraphicBatch {
    int batchSize = -1;

    GraphicBatch(int size) {
      batchSize = size;
    }

    int getBatchSize() {
      return batchSize;
    }

    /**
     * locations and props are parallel lists: the point at index i belongs to the attribute map at
     * index i.
     */
    void addRecords(List<Point> locations, List<Map<String, Object>> props) {
      if (locations.isEmpty())
        return;

      SpatialReference sr = getSpatialReference();
      List<Graphic> gs = new ArrayList<Graphic>();
      for (int index = 0; index < locations.size(); index++) {
        Point original = locations.get(index);
        // Each point is projected into the layer's spatial reference before it becomes a graphic.
        Point geo = GeometryEngine.project(original.getX(), original.getY(), sr);
        // A point that cannot be projected is dropped together with its attributes; the rest of
        // the batch is still added.
        if (geo.isEmpty()) {
          Log.i("ArcGIS", "The location of the CSV record can not be projected into map's SR.");
          continue;
        }
        Graphic g = new Graphic(geo, null, props.get(index));
        gs.add(g);
      }

      addGraphics(gs.toArray(new Graphic[0]));
    }
  }

  private void downloadToTempFile(String urlString) throws Exception {
    InputStream is = null;
    FileOutputStream fos = null;

    try {
      if (urlString != null) {
        // The temporary file is created before the request, so a failed request leaves a file that
        // the catch block removes.
        localFile = File.createTempFile("csv", null);
        fos = new FileOutputStream(localFile);
        is = EsriHttpUtils.executeGet(urlString, new ArrayList(), null).getEntity().getContent();
        byte[] buffer = new byte[4096];
        int size = 0;

        while ((size = is.read(buffer)) >= 0) {
          fos.write(buffer, 0, size);
        }

        fos.flush();
      }
    } catch (Exception e) {
      // Removes the partial file and rethrows so the caller sees the original error.
      if (localFile != null)
        localFile.delete();
      throw e;
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          Log.w("ArcGIS", "Failed to close input stream", e);
        }
      }

      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
          Log.w("ArcGIS", "Failed to close output stream", e);
        }
      }
    }
  }

  void parseCsv(File file, Field[] fields, String latitudeField, String longitudeField, String columnDelimiter,
      GraphicBatch batch, boolean deleteFileAfterParse) {
    // A tab is kept as it is because trim would strip it to nothing; other delimiters are trimmed,
    // so ", " becomes ",".
    String newdel = columnDelimiter.equals("\t") ? columnDelimiter : columnDelimiter.trim();
    // Worked example with ",": the row "A, B",10.5,20 matches case 1 for A, B, then case 3 twice,
    // for 10.5 (after the comma) and 20 (at end of line).
    String splitRegex = /** case 1 */
    "(?:\\s*\")(.*?)(?:\"" + Pattern.quote(newdel) + ")|" + /** case 2 */
    "(?:\\s*\")(.*?)(?:\"$)|" + /** case 3 */
    "(?<=" + Pattern.quote(newdel) + "|^)(?:\\s*)([^" + Pattern.quote(newdel) + "]*)(?:" + Pattern.quote(newdel) + "|$)";

    /*
     * There are three cases: 1. a quoted value followed by the delimiter, 2. a quoted value at the end of the line,
     * 3. an unquoted value.
     */

    List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
    List<Point> points = new ArrayList<Point>();
    // -1 means no batching; all records are then delivered in the single final flush.
    int batchSize = -1;
    if (batch != null && batch.getBatchSize() > 0) {
      batchSize = batch.getBatchSize();
    }

    // read csv file and parse field
    BufferedReader br = null;
    try {
      FileInputStream fis = new FileInputStream(file);
      br = new BufferedReader(new InputStreamReader(fis), 8192);
      
      boolean isHeader = true;
      String[] fieldNames = null;
      int numOfFields = -1;
      StringBuilder sb = new StringBuilder();
      String line;

      // used to determine if the quotation marks count to an even or odd number
      int qmCount = 0;
      
      Pattern pattern = Pattern.compile(splitRegex);
      // Physical lines are collected in sb until the accumulated quote count is even, so one CSV
      // statement can span several lines.
      while ((line = br.readLine()) != null) {
        sb.append(line);

        // Counts every quotation mark in this line. Example: "x has 1 (odd, keep reading), then
        // y",1 adds 1, giving 2, and "xy",1 is parsed as one statement.
        for (int j = 0; (j = line.indexOf('\"', j)) >= 0; j++)
          qmCount++;

        // if we count an odd number of quotation marks, then we make the assumption that we haven't
        // finished reading the line because we *do not properly* handle instances of line breaks in the value
        if (qmCount % 2 == 1)
          continue;
        else
          qmCount = 0;

        String csvStatement = sb.toString();
        sb = new StringBuilder();
        if (csvStatement == null || csvStatement.trim().equals("")) {
          continue;
        }

        // The first non-blank statement defines the column names, and every later row must split
        // into exactly that many values.
        if (isHeader) {
          isHeader = false;
          fieldNames = splitLine(csvStatement, pattern);
          numOfFields = fieldNames.length;
        } else {
          if (fieldNames != null && numOfFields > 0) {
            String[] recordValues = splitLine(csvStatement, pattern);
            if (recordValues.length != numOfFields) {
              Log.w("ArcGIS", "The record in CSV file has incorrect number of fields");
              continue;
            }

            Map<String, Object> record = new HashMap<String, Object>();
            double latitude = Double.NaN;
            double longitude = Double.NaN;
            for (int i = 0; i < numOfFields; i++) {
              String value = recordValues[i];
              String fieldName = fieldNames[i];
              Object fieldValue = null;

              // A value that fails number conversion is left out of the record, but the row is
              // still kept.
              try {
                fieldValue = GraphicsUtil.convertStringFieldValue(value, fieldName, fields);
              } catch (NumberFormatException e) {
                Log.w("ArcGIS", "Failed to parse the property of one CSV record", e);
                continue;
              }

              if (fieldValue == null)
                continue;

              // A latitude or longitude value that is not a Double stops the field loop early; the
              // coordinate usually stays NaN and the row is then skipped.
              try {
                if (fieldName.equals(latitudeField))
                  latitude = (Double) fieldValue;
                else if (fieldName.equals(longitudeField))
                  longitude = (Double) fieldValue;
              } catch (ClassCastException e) {
                Log.w("ArcGIS", "Failed to parse latiude/longitude of one CSV record", e);
                break;
              }

              record.put(fieldName, fieldValue);
            } // end for (fieldname)

            // Only rows with both coordinates become graphics; attribute-only rows are discarded.
            if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
              continue;
            }

            // x is longitude and y is latitude.
            points.add(new Point(longitude, latitude));
            records.add(record);
            // At 1000 records the batch is handed off and fresh lists are started, so the flushed
            // lists are not changed afterwards.
            if (batch != null && batchSize > 0 && records.size() == batchSize) {
              batch.addRecords(points, records);
              points = new ArrayList<Point>();
              records = new ArrayList<Map<String, Object>>();
            }
          }
        }
      }
    } catch (Exception e) {
      Log.e("ArcGIS", "Failed to parse the CSV file", e);
    } finally {
      if (br != null) {
        try {
          br.close();
          // The file is deleted only when the reader was opened and closed without error.
          if (deleteFileAfterParse)
            file.delete();
        } catch (IOException e) {
          Log.w("ArcGIS", "Failed to close the input stream!");
        }
      }

    }

    // Flushes the remainder, fewer than batchSize records; addRecords ignores an empty list.
    if (batch != null) {
      batch.addRecords(points, records);
    }

  }

  private String[] splitLine(String line, Pattern pattern) {
    Matcher matcher = pattern.matcher(line);
    ArrayList<String> data = new ArrayList<String>();
    while (matcher.find()) {
      String group = null;
      // Only the group of the alternative that matched is non-null, and the case 3 group can be an
      // empty string, as for an empty field.
      if (matcher.group(1) != null)
        group = matcher.group(1);
      else if (matcher.group(3) != null)
        group = matcher.group(3);
      else
        group = matcher.group(2);
      if (group.contains("\"\"")) // Convert an escaped "" (two quotation marks) to " (one quotation mark)
        group = group.replace("\"\"", "\"");
      data.add(group);
    }
    // With no matches this returns a one-element array holding null, which passes the header step
    // as a single column name.
    return data.toArray(new String[1]);
  }

}
