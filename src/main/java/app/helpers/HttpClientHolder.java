/*
 * Lazily builds one OkHttpClient; synchronization makes concurrent first calls share the same
 * instance.
 */
package app.helpers;

import okhttp3.OkHttpClient;

public abstract class HttpClientHolder {

    private static OkHttpClient client;

    public static synchronized OkHttpClient getClient(){
        if(client == null){
            client = new OkHttpClient.Builder().build();
        }
        return client;
    }
}
