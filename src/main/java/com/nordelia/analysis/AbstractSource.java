/*
 * Bounds with an index spacing that subclasses set.
 */
package com.nordelia.analysis;

public abstract class AbstractSource extends Bounds
{
    protected double step = 0.0;

    /**
     * The spacing between indices.
     */
    public double getStep()
    {
        return step;
    }
}
