package com.nordelia.analysis;

public abstract class AbstractSource extends Bounds
{
    protected double value = 0.0;

    /**
     * The step is kept in the field value, which subclasses use as the spacing between indices.
     */
    public double getStep()
    {
        return value;
    }
}
