package com.brisaria.kelloggs.app;

// thread that downloads the file described by the given FileDownloadData,
// which holds the data about the file & the path to download it to.
public class MultiFileDownloader extends Thread {

    private FileDownloadData fdd = null;

    /**
     * Package-private, so only classes in this package can create the thread.
     */
    MultiFileDownloader(FileDownloadData fd) {
        fdd = fd;
    }

    @Override
    public void run() {
        // Runs on this thread when start() is called; calling run() directly downloads on the
        // caller's thread.
        FileDownloader.downloadFile(fdd);
    }
}
