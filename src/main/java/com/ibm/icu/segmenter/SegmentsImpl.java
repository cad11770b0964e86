/*
 * Answers segmentation queries over one text by cloning a prepared BreakIterator for each call.
 * The stored prototype's position therefore never moves, and separate streams share no iterator
 * state. Single-segment lookups, boundary checks and the forward or backward streams of segments
 * and boundary offsets all start from such a clone.
 */
package com.ibm.icu.segmenter;

import com.ibm.icu.text.BreakIterator;

import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

class SegmentsImpl implements Segments {
    private CharSequence source;
    private BreakIterator breakIterPrototype;

    SegmentsImpl(BreakIterator breakIter, CharSequence source) {
        this.source = source;
        // Cloning before setText leaves the caller's iterator bound to its own text.
        this.breakIterPrototype = breakIter.clone();
        this.breakIterPrototype.setText(source);
    }

    @Override
    public Segment segmentAt(int location) {
        BreakIterator breakIter = this.breakIterPrototype.clone();
        // Only offsets inside the text are accepted. The text length is rejected even though it is
        // a boundary, because no segment starts there.
        if (location < 0 || location >= this.source.length()) {
            throw new IndexOutOfBoundsException(location);
        }
        int start = location;
        int limit = 0;
        // A boundary offset starts its own segment. Otherwise isBoundary has moved the clone to
        // the next boundary, which becomes the limit, and previous() finds the start. So offset 1
        // in "ab cd" gives 0 to 2.
        if (breakIter.isBoundary(location)) {
            limit = breakIter.next();
        } else {
            limit = breakIter.current();
            start = breakIter.previous();
        }
        return new Segment(start, limit, this.source);
    }

    @Override
    public boolean isBoundary(int location) {
        return this.breakIterPrototype.clone().isBoundary(location);
    }

    @Override
    public Stream<Segment> segmentsFrom(int location) {
        BreakIterator breakIter = this.breakIterPrototype.clone();
        // The stream is sequential, since the parallel flag is false, and this clone belongs to it
        // alone.
        return StreamSupport.stream(new SegmentIterable(breakIter, Segments.IterationDirection.FORWARDS, location, this.source).spliterator(), false);
    }

    @Override
    public Stream<Segment> segmentsBefore(int location) {
        BreakIterator breakIter = this.breakIterPrototype.clone();
        return StreamSupport.stream(new SegmentIterable(breakIter, Segments.IterationDirection.BACKWARDS, location, this.source).spliterator(), false);
    }

    @Override
    public IntStream boundariesAfter(int location) {
        BreakIterator breakIter = this.breakIterPrototype.clone();
        return StreamSupport.intStream(new BoundarySpliterator(breakIter, this.source, Segments.IterationDirection.FORWARDS, location), false);
    }

    @Override
    public IntStream boundariesBackFrom(int location) {
        BreakIterator breakIter = this.breakIterPrototype.clone();
        return StreamSupport.intStream(new BoundarySpliterator(breakIter, this.source, Segments.IterationDirection.BACKWARDS, location), false);
    }
}
