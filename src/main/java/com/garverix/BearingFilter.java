/*
 * Keeps up to five bearing samples and averages them. Once five are held, each new sample
 * overwrites one slot in circular order. average returns a value only while the buffer is full and
 * null before that.
 */
package com.garverix;

import java.util.ArrayList;

public final class BearingFilter {

    private int                   capacity = 0;
    /**
     * Starting at -1 makes the first overwrite after filling land on slot 0, the oldest sample.
     */
    private int                   index    = -1;
    private ArrayList<Double>     samples  = null;

    public final Double average() {
        if (isFull()) {
            double sum = 0.0d;
            for (Double n : samples) {
                sum = n + sum;
            }

            // The sum is divided by capacity, not by the list size: samples 10, 20, 30, 40 and 50
            // give 30.0.
            return (sum / capacity);
        }

        return null;
    }

    public final void add(Double bearing) {
        if (samples != null && bearing != null) {
            if (samples.size() < capacity) {
                samples.add(bearing);
            } else {
                // The sixth sample goes to slot 0, the seventh to 1, and after slot 4 the index
                // wraps back to 0.
                index++;
                if (index >= capacity) {
                    index = 0;
                }

                samples.set(index, bearing);
            }
        }
    }

    /**
     * Averages however many samples are present, even fewer than capacity. An empty list gives
     * 0/0, which is NaN, and after reset the list is null, so this must not be called then.
     */
    public final Float averageAsFloat() {
        float sum = 0.0f;
        for (Double n : samples) {
            sum += n;
        }

        return (sum / samples.size());
    }

    public final boolean isFull() {
        return samples != null && samples.size() >= capacity;
    }

    /**
     * The list and index are kept, so the filter refills through add. Once it is full again,
     * overwriting goes on from the stored index.
     */
    public final void clear() {
        if (samples != null) {
            samples.clear();
        }
    }

    /**
     * After reset, add ignores every input and isFull returns false for good.
     */
    public final void reset() {
        if (samples != null) {
            samples.clear();
            samples = null;
        }
    }

    public BearingFilter() {
        capacity = 5;
        samples = new ArrayList<Double>();
    }
}
