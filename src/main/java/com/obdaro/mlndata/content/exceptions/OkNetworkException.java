package com.obdaro.mlndata.content.exceptions;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * A request that failed: either it could not be completed (IO error) or the server answered
 * with an unsuccessful status.
 */
public class OkNetworkException extends Exception {

    public OkNetworkException(Request request, IOException cause) {
        super(String.format("Request failed for %s: %s", request.url(), cause.getMessage()), cause);
    }

    public OkNetworkException(Response response) {
        super(String.format("Unsuccessful response %d %s for %s",
                response.code(), response.message(), response.request().url()));
    }
}
