package com.prirovio.alquran.bookmarkonline;

import java.util.ArrayList;

public interface AuthRenameFolderInterface {
    void onRenameFolderDone(ArrayList<String> result);
}
