package com.qualeno.core.entity.command;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import kotlin.ranges.IntRange;

import static org.junit.Assert.assertEquals;

/** A theme on tiles scatters its points and picks each point's colour with the range's random(). */
public class ApplyThemeToTileCommandTest {
    @Test
    public void randomCanPickEveryValueOfARangeIncludingItsEnd() {
        assertEquals(3, ApplyThemeToTileCommandKt.random(new IntRange(3, 3)));
        Set<Integer> picked = new HashSet<>();
        for (int i = 0; i < 200; i++) picked.add(ApplyThemeToTileCommandKt.random(new IntRange(0, 1)));
        assertEquals(Set.of(0, 1), picked);
    }
}
