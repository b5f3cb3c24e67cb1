package com.prirovio.alquran.interfaces;

import app.download.DownloadEvent;

public interface MsgDownloadInterface {
    void update(DownloadEvent event);

    void error(DownloadEvent event);

    void successDownload(DownloadEvent event);

    void successExtract(DownloadEvent event);
}
