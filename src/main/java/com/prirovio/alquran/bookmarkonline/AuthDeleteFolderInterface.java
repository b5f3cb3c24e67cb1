package com.prirovio.alquran.bookmarkonline;

public interface AuthDeleteFolderInterface {
    void onDeleteFolderDone(int result);
}
