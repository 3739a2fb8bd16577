/*
 * A Runnable with a done flag; runBlocking clears the flag and the process loop sets it after
 * running the task.
 */
package com.nordelia.analysis;

public interface CompletableTask extends Runnable {

	void setDone( boolean done );

	boolean isDone();

}
