// Stand-in for GraphResponse: the response handed to a GraphRequest callback; not the real SDK.
package com.facebook;

public final class GraphResponse {

    GraphResponse() {
    }
}
