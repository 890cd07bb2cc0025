/* Stand-in for Play services' Api (not served): names an API a GoogleApiClient uses. */
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public interface ApiOptions {
        NoOptions NO_OPTIONS = new NoOptions();

        final class NoOptions implements ApiOptions {
            private NoOptions() {
            }
        }
    }

    /** A connection to the API's service. */
    public interface Client {
        void disconnect(String reason);
    }
}
