package com.prirovio.alquran.bookmarkonline;

public interface AuthDeleteItemInterface {
    void onDeleteItemDone(int result);
}
