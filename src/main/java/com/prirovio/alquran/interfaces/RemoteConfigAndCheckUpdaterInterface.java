package com.prirovio.alquran.interfaces;

public interface RemoteConfigAndCheckUpdaterInterface {
    void onRemoteConfigAndCheckUpdateDone(int versionApp);
}
