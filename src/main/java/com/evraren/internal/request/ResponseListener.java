/*
 * Callback through which RequestHandler reports one finished request, with -1 as responseCode when
 * no status arrived.
 */
package com.evraren.internal.request;

public interface ResponseListener {

    /**
     * postData is the body that was sent; response is the body answered, "" when there is none.
     */
    void onResponse(String url, String postData, int responseCode, String response);
}
