package config;

import okhttp3.HttpUrl;

/**
 * Where the app's own server is: the system property "alquran.server", by default this machine
 * (the stand-in server in stubs/server listens there); and where the reverse-geocoding service is.
 */
public final class ServerConfig {

    private static String baseUrl = System.getProperty("alquran.server", "http://localhost:8765/");

    /** With a trailing slash. */
    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setBaseUrl(String url) {
        baseUrl = url.endsWith("/") ? url : url + "/";
    }

    public static String getRemoteConfigUrl() {
        return baseUrl + "config";
    }

    /** Where the reverse-geocoding web service is: the system property "alquran.geocoder", else its own address. */
    private static String geocoderBase = System.getProperty("alquran.geocoder");

    public static void setGeocoderBase(String url) {
        geocoderBase = url;
    }

    /** The lookup's address moved to the geocoder base, when one is set. */
    public static String geocoderUrl(String url) {
        HttpUrl base = geocoderBase == null ? null : HttpUrl.parse(geocoderBase);
        HttpUrl lookup = HttpUrl.parse(url);
        if (base == null || lookup == null) {
            return url;
        }
        return lookup.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build().toString();
    }
}
