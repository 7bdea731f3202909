// Stand-in for the io.hypertrack.smart_scheduler library, which no registry serves: a job is an
// id, its callback and how often it runs.
package io.hypertrack.smart_scheduler;

public class Job {

	private final int jobId;
	private final SmartScheduler.JobScheduledCallback callback;
	private final int jobType;
	private final String tag;
	private final long intervalMillis;
	private final int networkType;

	private Job(Builder builder) {
		jobId = builder.jobId;
		callback = builder.callback;
		jobType = builder.jobType;
		tag = builder.tag;
		intervalMillis = builder.intervalMillis;
		networkType = builder.networkType;
	}

	public int getJobId() {
		return jobId;
	}

	SmartScheduler.JobScheduledCallback getCallback() {
		return callback;
	}

	long getIntervalMillis() {
		return intervalMillis;
	}

	public static class Builder {
		private final int jobId;
		private final SmartScheduler.JobScheduledCallback callback;
		private final int jobType;
		private final String tag;
		private long intervalMillis;
		private int networkType;

		public Builder(int jobId, SmartScheduler.JobScheduledCallback callback, int jobType, String tag) {
			this.jobId = jobId;
			this.callback = callback;
			this.jobType = jobType;
			this.tag = tag;
		}

		public Builder setPeriodic(long intervalMillis) {
			this.intervalMillis = intervalMillis;
			return this;
		}

		public Builder setRequiredNetworkType(int networkType) {
			this.networkType = networkType;
			return this;
		}

		public Job build() {
			return new Job(this);
		}
	}
}
