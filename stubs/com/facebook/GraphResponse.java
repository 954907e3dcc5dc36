// Stand-in for com.facebook.GraphResponse (Facebook SDK core, not served): handed to Graph callbacks beside the object.
package com.facebook;

public class GraphResponse {
}
