/*
 * A pooled runnable that writes a byte buffer to a PlaybackStream at a given offset. The caller
 * gets a job from acquire, fills buffer, and sets offset and length. When run, the job writes,
 * marks an app update and returns itself to the pool.
 */
package com.nordelia.dandy;

import java.util.ArrayList;
import java.util.Iterator;

public class WriteJob implements Runnable {

	private long offset = 0L;
	private int length = 0;
	private int capacity = 0;
	private boolean inUse = false;
	public byte[] buffer = null;
	private PlaybackStream sink = null;

	private static ArrayList<WriteJob> pool = new ArrayList<WriteJob>();

	private WriteJob(PlaybackStream sink, int bufferSize) {
		this.capacity = bufferSize;
		this.sink = sink;
		this.buffer = new byte[bufferSize];
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public void setLength(int length) {
		this.length = length;
	}

	@Override
	public void run() {
		sink.writeBytes(buffer, length, offset);
		AppState.markUpdate();
		// The job is released only after the write, so acquire cannot hand out this buffer while
		// it is still being written.
		setInUse(false);
	}

	void setInUse(boolean b) {
		inUse = b;
	}

	@Override
	public String toString() {
		return "Write " + offset + " " + length;
	}

	/**
	 * Reuses the first idle job whose capacity is at least bufferSize; for example, a free
	 * 8192-byte job serves a 4096-byte request. The pool only grows.
	 */
	static WriteJob acquire(PlaybackStream sink, int bufferSize) {
		WriteJob job = null;
		for (WriteJob j : pool) {
			if (!j.inUse && j.capacity >= bufferSize) {
				job = j;
				job.sink = sink;
				break;
			}
		}
		if (job == null) {
			job = new WriteJob(sink, bufferSize);
			pool.add(job);
		}
		job.setInUse(true);
		return job;
	}

}
