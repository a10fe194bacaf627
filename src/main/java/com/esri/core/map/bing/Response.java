package com.esri.core.map.bing;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Holds a deserialized response from Bing.
 *
 * @param <T> the result type.
 */
public class Response<T extends Result> {
  
  /** The authentication result code */
  private String authenticationResultCode;

  /** The brand logo URI */
  private URL brandLogoUri;

  /** The copyright info*/
  private String copyright;

  /** The status code */
  private int statusCode;

  /** The status description */
  private String statusDescription;

  /** The Trace ID */
  private String traceId;

  /** The resources */
  private List<T> results;
  
  /** The class of the result type that we need to instantiate */
  private Class<T> resultClass;

  /** The out spatial reference. */
  private int outSR = -1;

  /**
   * Creates an instance of the response with the given class.
   * 
   * @param resultClass the class to be instantiated by the deserializer.
   */
  public Response(Class<T> resultClass) {
    // resultClass is created reflectively for each resource, so it needs an accessible no-argument
    // constructor.
    this.resultClass = resultClass;
  }
  
  /**
   * Returns the authentication result code.
   * 
   * @return the authentication result code.
   */
  public String getAuthenticationResultCode() {
    return this.authenticationResultCode;
  }

  /**
   * Returns the URL of the brand logo.
   * 
   * @return the URL of the brand logo.
   */
  public URL getBrandLogoUri() {
    return this.brandLogoUri;
  }

  /**
   * Returns the copyright info.
   * 
   * @return the copyright info.
   */
  public String getCopyright() {
    return this.copyright;
  }

  /**
   * Returns the status code for the response.
   * 
   * @return the status code for the response.
   */
  public int getStatusCode() {
    return this.statusCode;
  }

  /**
   * Returns the status description for the response.
   * 
   * @return the status description for the response.
   */
  public String getStatusDescription() {
    return this.statusDescription;
  }

  /**
   * Returns the trace id for the response.
   * 
   * @return the trace id for the response.
   */
  public String getTraceId() {
    return this.traceId;
  }

  /**
   * Returns the resources in the response.
   * 
   * @return the resources in the response.
   */
  public List<T> getResults() {
    return this.results;
  }
  
  /**
   * Returns the outSR, if any, used to project the results.
   * 
   * @return the outSR, if any, used to project the results.
   */
  public int getOutSR() {
    return this.outSR;
  }
  
  /**
   * Sets the outSR to use to project the results.
   * 
   * @param outSR the outSR to use to project the results.
   */
  public void setOutSR(int outSR) {
    // Call this before fromJson. Each result is parsed with the outSR in effect at that moment,
    // and -1 means none was set.
    this.outSR = outSR;
  }

  /**
   * Deserializes the json response.
   * 
   * @param parser the json.
   * @throws Exception if there is a problem deserializing.
   */
  public void fromJson(JsonParser parser) throws Exception {
    // The parser must be on the response's START_OBJECT.
    if (!JsonUtils.isObjectStart(parser)) {
      throw new EsriServiceException("This response cannot be parsed.");
    }

    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String currentName = parser.getCurrentName();
      parser.nextToken();
      
      if ("authenticationResultCode".equals(currentName)) {
          this.authenticationResultCode = parser.getText();
      } else if ("brandLogoUri".equals(currentName)) {
          // A brandLogoUri that is not a valid URL throws MalformedURLException, which aborts the
          // whole parse.
          this.brandLogoUri = new URL(parser.getText());
      } else if ("copyright".equals(currentName)) {
        this.copyright = parser.getText();
      } else if ("statusCode".equals(currentName)) {
        this.statusCode = parser.getIntValue();
      } else if ("statusDescription".equals(currentName)) {
        this.statusDescription = parser.getText();
      } else if ("traceId".equals(currentName)) {
        this.traceId = parser.getText();
      } else if ("resourceSets".equals(currentName)) {
        // Resources from every resource set are flattened into one list. The list is null if
        // resourceSets is absent, and it is replaced if the key appears twice.
        this.results = new ArrayList<T>();

        // Loop until ']'
        while (parser.nextToken() != JsonToken.END_ARRAY) {
          // Loop until '}'
          while (parser.nextToken() != JsonToken.END_OBJECT) {
            String resourcesName = parser.getCurrentName();
            parser.nextToken();
            // At this point the parser is on the resources array's START_ARRAY, and each nextToken
            // below lands on an element's START_OBJECT.
            if ("resources".equals(resourcesName)) {
              // Loop until ']'
              while (parser.nextToken() != JsonToken.END_ARRAY) {
                // result.fromJson must leave the parser on that element's END_OBJECT. Otherwise
                // the next nextToken will not reach the following element or the END_ARRAY.
                T result = resultClass.newInstance();
                result.fromJson(parser, this.outSR);
                this.results.add(result);
              }
            } else {
              // Resource-set members other than resources are skipped whole.
              parser.skipChildren();
            }
          }
        }
      } else {
        // Ignore it
        parser.skipChildren();
      }
    }
  }
}
