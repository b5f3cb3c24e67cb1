package config;

/**
 * Where the app's own server is: the system property "alquran.server", by default this machine
 * (the stand-in server in stubs/server listens there).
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
}
