// Stand-in for com.facebook.GraphResponse (Facebook SDK core: served, but its login and Graph requests need Facebook's servers): handed to Graph callbacks beside the object.
package com.facebook;

/**
 * Carries no error or JSON, unlike the real response.
 */
public class GraphResponse {
}
