package com.nordelia.analysis;

/* A peak of a series: where it is and how high it stands. */

public class Peak {
    private double position;
    private double value;

    public Peak(double position, double value) {
        this.position = position;
        this.value = value;
    }

    public double getPosition() {
        return position;
    }

    public double getValue() {
        return value;
    }
}
