package com.nordelia.analysis;

/* A SeriesView samples a series for a tracker. */
public class SeriesView extends AbstractSampler {
/** Creates a SeriesView with the series' step. */
public SeriesView(Series series, Tracker tracker) {
owner = tracker;
// The step is taken once; later changes to the series are not followed.
configure(series.getStep());
setRange(0.0, 1000.0); // reference level
}
private Tracker owner=null;
};
