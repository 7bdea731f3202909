// Stand-in for the io.hypertrack.smart_scheduler library, which no registry serves: runs each
// added job's callback every interval, off the main thread, until the job is removed.
package io.hypertrack.smart_scheduler;

import android.content.Context;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SmartScheduler {

	public interface JobScheduledCallback extends Serializable {
		void onJobScheduled(Context context, Job job);
	}

	private static SmartScheduler instance;
	private final Context context;
	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
	private final Map<Integer, ScheduledFuture<?>> jobs = new ConcurrentHashMap<Integer, ScheduledFuture<?>>();

	private SmartScheduler(Context context) {
		this.context = context;
	}

	public static synchronized SmartScheduler getInstance(Context context) {
		if (instance == null) {
			instance = new SmartScheduler(context.getApplicationContext());
		}
		return instance;
	}

	public synchronized boolean addJob(final Job job) {
		if (jobs.containsKey(job.getJobId()) || job.getIntervalMillis() <= 0) {
			return false;
		}
		jobs.put(job.getJobId(), executor.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				try {
					job.getCallback().onJobScheduled(context, job);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}, job.getIntervalMillis(), job.getIntervalMillis(), TimeUnit.MILLISECONDS));
		return true;
	}

	public synchronized boolean removeJob(int jobId) {
		ScheduledFuture<?> future = jobs.remove(jobId);
		if (future == null) {
			return false;
		}
		future.cancel(false);
		return true;
	}

	public boolean contains(int jobId) {
		return jobs.containsKey(jobId);
	}
}
