/*
 * Holds an OAuth token response: access and refresh tokens, type, lifetime, username, ssl flag and
 * device id. It is built either from explicit values or by reading a JSON object from a parser. In
 * that case known keys fill fields, a device entry is handed to parseDevice, and other values are
 * skipped. Parse errors are printed and leave whatever was read so far.
 */
package com.esri.core.internal.tasks.oauth;

import java.io.IOException;

import com.esri.core.internal.util.JsonUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class Token {
    private String accessToken;
    private String tokenType;
    private String refreshToken;
    private String deviceId;
    /**
     * Taken from expires_in; it stays 0 when that key is absent.
     */
    private int expiresIn;
    private String username;
    private boolean ssl;
    
    public Token(String accessToken, String tokenType, String refreshToken, int expiresIn)
    {
        this(accessToken, tokenType, refreshToken, null, expiresIn);
    }
    
    public Token(String accessToken, String tokenType, String refreshToken, String deviceId, int expiresIn)
    {
        this.accessToken = accessToken;
        this.tokenType = tokenType;
        this.refreshToken = refreshToken;
        this.deviceId = deviceId;
        this.expiresIn = expiresIn;
    }
    
    public Token(JsonParser parser){
    	
    	try {
    		if(JsonUtils.isObjectStart(parser)){
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String name = parser.getCurrentName();
					
					// device is handled before advancing, so parseDevice starts on the field name
					// itself.
					if ("device".equals(name)) {
						parseDevice(parser);
						continue;
					}
					
					// All remaining keys advance to their value here, so each branch below reads
					// the value token.
					parser.nextToken();
					if("deviceToken".equals(name)){
						// deviceToken value is ignored
						continue;
					}

					if ("access_token".equals(name)) {
						this.accessToken = parser.getText();
					} else if ("token_type".equals(name)) {
						this.tokenType = parser.getText();
					} else if ("expires_in".equals(name)) {
						this.expiresIn = parser.getIntValue();
					} else if ("refresh_token".equals(name)) {
						this.refreshToken = parser.getText();
					} else if ("username".equals(name)) {
						this.username = parser.getText();
					} else if ("ssl".equals(name)) {
						this.ssl = parser.getBooleanValue();						
					} else {
						// Unknown values that are objects or arrays are skipped whole, keeping the
						// loop at the top level.
						parser.skipChildren();
					}
					
				}
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}
		
    }
    
    /**
     * Consumes tokens up to the next END_OBJECT, calling getText whenever the current name is
     * deviceId.
     */
    private void parseDevice(JsonParser parser) throws IOException{
    	
    	while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			
			if("deviceId".equals(name)){
				this.deviceId = parser.getText();
			}
		}
    }
    
    public String getAccessToken() {
        return accessToken;
    }
    
    public String getDeviceId(){
    	return deviceId;
    }

    public String getTokenType() {
        return tokenType;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

	public String getUsername() {
		return username;
	}

	public boolean isSsl() {
		return ssl;
	}	
}
