// Stand-in for com.google.android.gms.common.api.Api (Google Play services base: served, but its client connects only through the Play services app): names an API a client is built with.
package com.google.android.gms.common.api;

/**
 * An API that a {@link GoogleApiClient} can be built with, taking options of type O.
 */
public final class Api<O> {
}
