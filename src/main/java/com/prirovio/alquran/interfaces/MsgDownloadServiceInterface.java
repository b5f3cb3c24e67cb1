package com.prirovio.alquran.interfaces;

import app.download.DownloadEvent;

public interface MsgDownloadServiceInterface {
    void startService();

    void checkIfServiceNeedsToStop();

    void error(DownloadEvent event);

    void sendProgress(DownloadEvent event);

    void successDownloaded(DownloadEvent event);

    void successExtracted(DownloadEvent event);
}
