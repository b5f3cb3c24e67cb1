package com.prirovio.alquran.bookmarkonline;

public interface AuthExportInterface {
    void onExportDone(int result);
}
