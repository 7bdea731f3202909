/*
 * Holds, in static fields, one bounded queue of up to 250 download jobs shared by every producer
 * and by the consumers started through startDownloader. Each call to startDownloader starts one
 * more consumer thread on the same queue.
 */
package com.brisaria.kelloggs.app;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloaderQueue {

	private static BlockingQueue<FileDownloadData> DownloadQ = new ArrayBlockingQueue<FileDownloadData>(250);
	static Logger log = LoggerFactory.getLogger(DownloaderQueue.class);

	public static void addJob(FileDownloadData obj) {
		try {
			if (obj != null && obj instanceof FileDownloadData) {
				// The URL is recorded before put, so an interrupted put leaves it recorded with no
				// job queued; put blocks while the queue is full.
				DownloadService.downloadHistory.add(obj.getUrl());
				DownloadQ.put(obj);
			}
		} catch (InterruptedException e) {
			log.error("Error while putting jobs to the queue " + obj.toString());
		}
	}

	public static FileDownloadData pollJob() {
		// Returns null at once when the queue is empty instead of waiting.
		FileDownloadData fdd = DownloadQ.poll();
		return fdd;
	}

	public static boolean removeJob(FileDownloadData fdd) throws ClassCastException, NullPointerException {
		return DownloadQ.remove(fdd);
	}

	public static boolean isQueueEmpty() {
		return DownloadQ.isEmpty();
	}

	public static void clear() {
		DownloadQ.clear();
	}

	public static int getQueueSize() {
		return DownloadQ.size();
	}

	public static boolean checkElementExist(FileDownloadData obj) {
		try {
			if (obj != null && obj instanceof FileDownloadData) {
				// contains compares with equals, so duplicates are found only as far as
				// FileDownloadData defines equality.
				if (DownloadQ.contains(obj)) {
					return true;
				}
			}
		} catch (Exception e) {
			log.error("Error while checking element exist or not in queue " + obj.toString());
		}
		return false;
	}

	public static void startDownloader() {
		DownloadProcessor DownProcessor;
		try {
			DownProcessor = new DownloadProcessor(DownloadQ);
			new Thread(DownProcessor).start();
			log.info("Download thread Initialized.");
		} catch (Exception exp) {
			log.error("Error while starting downloader threads. " + exp.getMessage());
		}
	}
}
