/*
 * Callback through which a long operation reports the fraction of work done.
 */
package com.nordelia.dandy;

public interface ProgressListener {
    void onProgress(double fraction);
}
