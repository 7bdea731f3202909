/*
 * Holds one process-wide FIFO queue of at most 250 JSON jobs. Producers call addJob, and the
 * JobProcessor thread started by startConsumer takes jobs from the same queue.
 */
package com.brisaria.kelloggs.app;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobsQueue {
  // Create a shared queue

  private static BlockingQueue<JSONObject> queue = new ArrayBlockingQueue<JSONObject>(250);
  static Logger log = LoggerFactory.getLogger(JobsQueue.class);


  /**
   * Null and empty objects are ignored. put blocks while the queue is full. If the wait is
   * interrupted, the job is dropped and the thread's interrupt flag is restored.
   */
  public static void addJob(JSONObject obj) {
    try {
      if(obj!=null && obj instanceof JSONObject && obj.length()>0)
      queue.put(obj);
    } catch (InterruptedException e) {
      log.error("Error while putting jobs to the queue "+obj.toString());
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Returns null at once when the queue is empty. A job polled here is one the consumer thread
   * will not process.
   */
  public static JSONObject pollJob() {
    JSONObject obj = queue.poll();
    return obj;
  }

  public static boolean removeJob(JSONObject obj) throws ClassCastException, NullPointerException {
    return queue.remove(obj);
  }

  public static boolean isQueueEmpty() {
    return queue.isEmpty();
  }

  public static int getQueueSize() {
    return queue.size();
  }

  /**
   * Each call starts another consumer thread on the same queue, so jobs may then be processed in
   * parallel and out of order.
   */
  public static void startConsumer() {
    try {
      JobProcessor processor =  new JobProcessor(queue, Constants.APPJOBS_FILE_NAME);
      (new Thread(processor)).start();
      log.info("Jobs consumer thread Initialized.");
    } catch (Exception exp) {
     log.error("Error while starting jobs consumer thread. "+exp.getMessage());
    }
    
  }

}
