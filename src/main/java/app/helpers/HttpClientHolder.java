package app.helpers;

import G1.y_2;

public abstract class HttpClientHolder {

    private static y_2 client;

    /**
     * Synchronized so that concurrent first calls cannot create two clients.
     */
    public static synchronized y_2 getClient(){
        if(client == null){
            client = new y_2.a_2().a();
        }
        return client;
    }
}
