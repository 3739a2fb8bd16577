/*
 * Abstract Runnable that records a name, a path and a keep-partial flag at construction, a done
 * flag that subclasses set and callers poll through isDone, and an exception stored through
 * setError.
 */
package com.nordelia.analysis;

/* Simple background task */

public abstract class BackgroundTask implements Runnable {
     public BackgroundTask(String name, String path, boolean keepPartial) {
         this.name=name;
         this.path=path;
         this.keepPartial=keepPartial;
     }

    public boolean isDone() {
        return done;
    }

    /**
     * Subclasses call this from run() when work finishes; isDone reports false until then.
     */
    protected void setDone(boolean newValue) { done = newValue; }

    /** Set if the background task throws an exception. */
    public void setError(Exception newValue) { error = newValue; }

    ///////////////////////

    private boolean keepPartial = false;
    private boolean done = false;
    private String name = null;
    private String path = null;
    private String label = null;
    private Exception error = null;
}
