/*
 * Downloads a WMTS capabilities document and parses it with WMTSCapabilitiesHandler into a
 * WMTSServiceInfo. The constructor splits any query string off the service URL into a key-value
 * map. In KVP mode, fetchCapabilities sends the generated OGC parameters merged with that map; in
 * REST mode it requests the full service URL with no parameters. execute delegates to
 * fetchCapabilities.
 */
package com.esri.core.internal.tasks.wmts;

import com.esri.core.internal.io.handler.EsriHttpUtils;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.ogc.wmts.WMTSServiceInfo;
import com.esri.core.ogc.wmts.WMTSServiceMode;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class WMTSCapabilitiesTask extends ServiceTask {
    private static final long serialVersionUID = 1L;

    private String baseUrl = null;
    private Map<String,String> queryParams = null;

    public WMTSCapabilitiesTask(WMTSCapabilitiesParams params, String url, UserCredentials userCredentials,
                                TaskListener<WMTSServiceInfo> listener) {
        super(params, url, userCredentials, listener);

        // If the URL contains query params then store them apart from the base URL;
        // they are added to the request in KVP mode
        if (serviceURL.contains("?")) {
            String[] urlSplit = serviceURL.split("\\?");
            baseUrl = urlSplit[0];
            if (urlSplit.length == 2) {
                String[] pairs = urlSplit[1].split("&");
                queryParams = new HashMap<String, String>();
                for (int i=0; i<pairs.length; i++) {
                    String[] components = pairs[i].split("=", 2);
                    queryParams.put(components[0], components.length > 1 ? components[1] : "");
                }
            }
        }

        if (params == null) {
            throw new EsriServiceException("The WMTS get capabilities task requires input parameters");
        }
        if (!params.validate()) {
            throw new EsriServiceException("At least one parameter is missing or incorrect. ");
        }
    }

    public WMTSCapabilitiesTask(WMTSCapabilitiesParams params, String url, UserCredentials userCredentials) {
        this(params, url, userCredentials, null);
    }

    public WMTSServiceInfo fetchCapabilities() throws Exception {
        Map<String,String> reqParams = null;

        // Only apply the OGC parameters (Service, Version, etc)
        // when in KVP mode
        if (((WMTSCapabilitiesParams)actionInput).getServiceMode() == WMTSServiceMode.KVP) {
            reqParams = actionInput.generateRequestParams();
            if (queryParams != null) {
                // The URL's own parameters are added last, so they replace generated ones with the
                // same key, such as a Version given in the URL.
                reqParams.putAll(queryParams);
            }
        }
        // The base URL is used in KVP mode when the service URL had a query; otherwise the full URL.
        String targetUrl = (baseUrl == null || reqParams == null) ? serviceURL : baseUrl;
        InputStream is = EsriHttpUtils.openStream(targetUrl, reqParams, this.getServiceCredentials());

        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness is required, because the handler compares element URIs and reads the
        // xlink href by namespace.
        factory.setNamespaceAware(true);
        SAXParser parser = factory.newSAXParser();
        XMLReader xmlReader = parser.getXMLReader();
        try {
            // External entities are turned off where the parser supports this; otherwise parsing
            // goes ahead with the parser defaults.
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // the parser does not support turning these features off
        }

        WMTSCapabilitiesHandler handler = new WMTSCapabilitiesHandler();

        xmlReader.setContentHandler(handler);

        InputSource input = new InputSource();
        InputStreamReader reader = null;
        try {
            // Supplying a character stream fixes the decoding to UTF-8, so an encoding named in
            // the XML declaration is not used.
            reader = new InputStreamReader(is, "UTF-8");
            input.setCharacterStream(reader);

            xmlReader.parse(input);
        }
        finally {
            if (reader != null) {
                // Closing the reader also closes the HTTP input stream beneath it.
                reader.close();
            }
        }

        return handler.getServiceInfo();
    }

    @Override
    public Object execute() throws Exception {
        return fetchCapabilities();
    }
}
