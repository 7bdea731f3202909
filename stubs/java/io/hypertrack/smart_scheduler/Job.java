// Stand-in for the io.hypertrack.smart_scheduler library, which no registry serves: a job is an
// id, its callback and how often it runs. The job type, tag and network type the app gives are
// accepted and not used.
package io.hypertrack.smart_scheduler;

public class Job {

	private final int jobId;
	private final SmartScheduler.JobScheduledCallback callback;
	private final long intervalMillis;

	private Job(Builder builder) {
		jobId = builder.jobId;
		callback = builder.callback;
		intervalMillis = builder.intervalMillis;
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
		private long intervalMillis;

		public Builder(int jobId, SmartScheduler.JobScheduledCallback callback, int jobType, String tag) {
			this.jobId = jobId;
			this.callback = callback;
		}

		public Builder setPeriodic(long intervalMillis) {
			this.intervalMillis = intervalMillis;
			return this;
		}

		public Builder setRequiredNetworkType(int networkType) {
			return this;
		}

		public Job build() {
			return new Job(this);
		}
	}
}
