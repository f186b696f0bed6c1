package com.transsion.gslb;

/**
 * Stand-in for the domain lookup SDK: there is one server, so a url resolves to itself.
 */
public class GslbSdk {
    public static String getDomain(String url, boolean useCache) {
        return url;
    }
}
