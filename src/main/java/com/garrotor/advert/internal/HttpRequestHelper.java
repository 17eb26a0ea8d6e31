/*
 * Runs one HTTP request on a connection the caller supplies and reports the result through the
 * handler callbacks. Codes 204 and 205 go to onBadResponse, other 2xx codes to
 * onResponseSuccessful, and all other codes to onInvalidRequest. Interrupted I/O and a
 * NullPointerException go to onCanceled. The connection is always closed afterwards, so the
 * handler must read the body inside onResponseSuccessful.
 */
package com.garrotor.advert.internal;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

public class HttpRequestHelper
{
    public interface HttpRequestHandler {
        void onInvalidRequest(Exception e);
        void onCanceled(Exception e);
        void onResponseSuccessful(URLConnection connection);
        void onBadResponse(Exception e);
    }
    private HttpRequestHandler handler;
    private HttpURLConnection connection;

    public HttpRequestHelper(HttpRequestHandler handler, HttpURLConnection connection) {
        this.handler = handler;
        this.connection = connection;
    }
    
    /**
     * Codes 204 and 205 carry no body, so they are kept out of the success branch; subclasses may
     * override this check.
     */
    protected boolean isContentResponseCode(int responseCode) {
    	return responseCode != 204 && responseCode != 205; 
    }

    public void doRequest() throws IOException
    {
        try
        {
            Logger.logDebug( "Requesting: " + connection.getURL().toString() );
            // This call sends the request; any other IOException propagates to the caller after
            // the finally block.
            int code = connection.getResponseCode();
            if (!isContentResponseCode(code)) {
                Logger.logDebug( "Got response " + code + ", no content response");
                handler.onBadResponse(new Exception("bad response"));
            } else if ( code >= HttpURLConnection.HTTP_OK && code < HttpURLConnection.HTTP_MULT_CHOICE ) // 200..299
            {

                handler.onResponseSuccessful(connection);
                Logger.logDebug( "Got response " + code );

            }
            else
            {
                handler.onInvalidRequest(new Exception("invalid request"));
                Logger.logDebug( "Ad request failed with status " + code );
            }

        }
        catch ( InterruptedIOException e )
        {
            handler.onCanceled(e);
        }
        catch ( NullPointerException e )
        {
            Logger.logDebug( "Ad request failed through proxy" );
            handler.onCanceled(e);
        }
        finally
        {
            if ( connection != null ) try
            {
                // For 4xx or 5xx codes this call throws, and the catch below logs it.
                if ( connection.getInputStream() != null )
                    connection.getInputStream().close();

                connection.disconnect();
            }
            catch ( IOException e )
            {
                Logger.logDebug( "Failed to consume content", e );
            }
        }
    }
}
