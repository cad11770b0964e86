/*
 * Checks ICU's English word segmenter on "Watch it now.". The field builds the Segments that both
 * tests share. The first test expects words, spaces and the final period as separate pieces, and
 * the second queries by offset.
 */
package com.ibm.icu.segmenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.Test;

public class SegmentsImplTest {

    private final Segments words = LocalizedSegmenter.builder()
            .setLocale(Locale.ENGLISH)
            .setSegmentationType(LocalizedSegmenter.SegmentationType.WORD)
            .build()
            .segment("Watch it now.");

    @Test
    public void segmentsASentenceIntoWords() {
        List<String> parts = words.subSequences().map(CharSequence::toString).collect(Collectors.toList());
        assertEquals(List.of("Watch", " ", "it", " ", "now", "."), parts);
    }

    @Test
    public void findsTheSegmentAroundALocation() {
        // "it" spans offsets 6 to 8, so offset 7 lies inside it: 6 is a boundary and 7 is not.
        Segment inside = words.segmentAt(7);
        assertEquals("it", inside.getSubSequence().toString());
        assertTrue(words.isBoundary(6));
        assertFalse(words.isBoundary(7));
        // segmentsBefore(8) starts from the segment ending at 8 and walks backwards, nearest
        // first.
        List<String> back = words.segmentsBefore(8).map(s -> s.getSubSequence().toString())
                .collect(Collectors.toList());
        assertEquals(List.of("it", " ", "Watch"), back);
    }
}
