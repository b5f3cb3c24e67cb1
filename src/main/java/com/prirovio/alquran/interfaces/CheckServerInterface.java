package com.prirovio.alquran.interfaces;

public interface CheckServerInterface {
    void onCheckServerIsLoaded(int server);
}
