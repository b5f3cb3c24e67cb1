package com.prirovio.alquran.bookmarkonline;

import java.util.ArrayList;

public interface AuthImportInterface {
    void onImportDone(ArrayList<String> result);
}
