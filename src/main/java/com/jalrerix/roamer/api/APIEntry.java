/*
 * Describes one endpoint for ApiController: a url plus request options that default to POST with
 * authentication required.
 */
package com.jalrerix.roamer.api;

import com.jalrerix.roamer.api.http.HTTPController;

public class APIEntry {
    public String url;
    public HTTPController.Method method = HTTPController.Method.POST;
    public boolean needAuth = true;
    public boolean needHeadDeCompression = false;
    public String headKey;

    public APIEntry(String url) {
        this.url = url;
    }
}
