/*
 * Consumes download jobs from a shared blocking queue and runs each one on a fixed thread pool
 * that every instance shares through a static field. The pool is built once when the class loads,
 * and terminateAllThreads shuts it down for good.
 */
package com.brisaria.kelloggs.app;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadProcessor implements Runnable {

	private static int NUMBER_OF_CORES = 0;
	static ExecutorService threadExecutor = null;
	protected BlockingQueue<FileDownloadData> DownloadQ = null;
	Logger log = LoggerFactory.getLogger(DownloadProcessor.class);

	public DownloadProcessor(BlockingQueue<FileDownloadData> DownloadQ) {
		this.DownloadQ = DownloadQ;

	}

	static {
		try {
			NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
            // With 4 reported processors the pool gets 5 threads; the default constant applies
            // only when the count is not positive or the lookup throws, and finally creates the
            // pool either way.
            if(NUMBER_OF_CORES > 0){
            	NUMBER_OF_CORES = NUMBER_OF_CORES + 1;
            }else{
            	NUMBER_OF_CORES = Constants.DEFAULT_DOWNLOAD_THREAD_COUNT;
            }
		} catch (Exception e) {
			NUMBER_OF_CORES = Constants.DEFAULT_DOWNLOAD_THREAD_COUNT;
			e.printStackTrace();
		} finally {
			threadExecutor = Executors.newFixedThreadPool(NUMBER_OF_CORES);
		}
	}

	public void run() {

		while (true) {
			try {
				process();
			} catch (InterruptedException e) {
				// An interrupt while waiting ends this consumer thread; other failures are logged
				// and the loop keeps going.
				return;
			} catch (JSONException e) {
				log.error("Error inside run of consumer " + e.getMessage());
			}
		}
	}

	private void process() throws InterruptedException, JSONException {

		try {
			FileDownloadData fdd = DownloadQ.take();
			MultiFileDownloader mfd = new MultiFileDownloader(fdd);
			// After terminateAllThreads the pool rejects new tasks, so execute throws, the error
			// is logged and the job is dropped while this thread keeps taking jobs.
			threadExecutor.execute(mfd);
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			log.error("Error while polling from queue " + e.getMessage());
		}
	}
	
	public static void terminateAllThreads(){
		
		try{
			// shutdownNow interrupts running workers without waiting, so the terminated flag
			// printed next can still be false.
			threadExecutor.shutdownNow();
			System.out.println("######## is terminated ####### == "+threadExecutor.isTerminated());
			System.out.println("######## is Shutdown ####### == "+threadExecutor.isShutdown());
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
	}
}
