package com.prirovio.alquran.bookmarkonline;

public interface AuthLoginInterface {
    void onLoginDone(int result);
}
