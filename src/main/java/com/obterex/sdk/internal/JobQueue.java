package com.obterex.sdk.internal;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Jobs waiting for the SDK's install, run in the order they were added.
 */
public class JobQueue {

    public interface Job {
        void run();
    }

    private final ConcurrentLinkedQueue<Job> jobs = new ConcurrentLinkedQueue<>();

    public void add(Job job) {
        jobs.add(job);
    }

    /** The oldest job, removed from the queue, or null when the queue is empty. */
    public Job poll() {
        return jobs.poll();
    }
}
