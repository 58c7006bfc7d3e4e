// Stand-in for the Facebook SDK (a sign-in service), written from the app's callers: the answer of
// a graph request; the app reads only the JSONObject that comes with it.
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
