package com.prirovio.alquran.bookmarkonline;

public interface AuthDeleteAccountInterface {
    void onDeleteAccountDone(int result);
}
