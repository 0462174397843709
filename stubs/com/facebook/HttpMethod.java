// Stand-in for the Facebook SDK's HttpMethod, here because the Graph API is an outside service that
// cannot be reached here (see GraphRequest). Only the method the app uses.
package com.facebook;

public enum HttpMethod {
    GET
}
