/*
 * Walks the boundary offsets of a BreakIterator whose text is already set, forwards or backwards
 * from a start offset, and hands out one int per next() call until the iterator reports DONE.
 */
package com.ibm.icu.segmenter;

import com.ibm.icu.text.BreakIterator;

class BoundaryIteratorOfInts {
    private BreakIterator breakIter;
    private Segments.IterationDirection direction;
    private int currIdx;

    BoundaryIteratorOfInts(BreakIterator breakIter, CharSequence source, Segments.IterationDirection direction, int offset) {
        this.breakIter = breakIter;
        this.direction = direction;
        if (direction == Segments.IterationDirection.FORWARDS) {
            this.currIdx = breakIter.following(offset);
            return;
        }
        int length = source.length();
        if (offset == 0) {
            this.currIdx = breakIter.first();
        } else if (offset == length) {
            this.currIdx = breakIter.last();
        } else {
            // A non-boundary offset snaps back to the boundary before it. With boundaries 0,2,3,5
            // in "ab cd", offset 4 starts at 3. A boundary offset such as 3 is kept, and
            // isBoundary has already left the iterator there, so previous() continues from it.
            this.currIdx = (offset < 0 || offset > length || !breakIter.isBoundary(offset)) ? breakIter.preceding(offset) : offset;
        }
    }

    public boolean hasNext() {
        return this.currIdx != BreakIterator.DONE;
    }

    /**
     * Returns the stored boundary and only then advances, so the first value is the one the
     * constructor found.
     */
    public Integer next() {
        int index = this.currIdx;
        if (this.direction == Segments.IterationDirection.FORWARDS) {
            this.currIdx = this.breakIter.next();
        } else {
            this.currIdx = this.breakIter.previous();
        }
        return index;
    }
}
