/*
 * Yields Segment objects between consecutive breaks of a BreakIterator. Going forwards it starts
 * from the segment holding an offset; going backwards it starts from the segment that ends at or
 * before the offset. The constructor relies on isBoundary also moving the iterator. next() keeps
 * start and limit as the current pair, while the iterator rests on the edge that will move next.
 */
package com.ibm.icu.segmenter;

import com.ibm.icu.text.BreakIterator;

import java.util.Iterator;

class SegmentIterator implements Iterator<Segment> {
    private BreakIterator breakIter;
    private final Segments.IterationDirection direction;
    private final CharSequence source;
    private int start;
    private int limit;

    SegmentIterator(BreakIterator breakIter, Segments.IterationDirection direction, int offset, CharSequence source) {
        this.breakIter = breakIter;
        this.direction = direction;
        this.source = source;
        boolean isBoundary = breakIter.isBoundary(offset);
        if (direction == Segments.IterationDirection.FORWARDS) {
            if (isBoundary) {
                this.start = offset;
                this.limit = breakIter.next();
            } else {
                // isBoundary has left the iterator on the following boundary. For "ab cd"
                // (boundaries 0,2,3,5) and offset 4, this gives limit 5 and start 3. The second
                // isBoundary call moves the iterator back to 5, so next() continues from there.
                this.limit = breakIter.current();
                this.start = breakIter.previous();
                breakIter.isBoundary(this.limit);
            }
        } else if (isBoundary) {
            this.limit = breakIter.current();
            this.start = breakIter.previous();
        } else {
            // Going backwards from a non-boundary skips the segment that holds the offset: offset
            // 4 yields 2 to 3 first.
            this.limit = breakIter.previous();
            this.start = breakIter.previous();
        }
    }

    @Override
    public boolean hasNext() {
        // Iteration ends once the edge that next() takes from the iterator becomes DONE.
        if (this.direction == Segments.IterationDirection.FORWARDS) {
            return this.limit != BreakIterator.DONE;
        }
        return this.start != BreakIterator.DONE;
    }

    @Override
    public Segment next() {
        Segment segment = new Segment(this.start, this.limit, this.source);
        if (this.direction == Segments.IterationDirection.FORWARDS) {
            this.start = this.limit;
            this.limit = this.breakIter.next();
        } else {
            this.limit = this.start;
            this.start = this.breakIter.previous();
        }
        return segment;
    }
}
