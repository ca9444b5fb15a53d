/*
 * Tests ViolinStringIdentifier. It covers the string a frequency falls into and its deviation, the
 * unknown result outside every range, and scaling by the reference pitch. It also covers
 * updateStability, which confirms a string only after five equal readings in a row. One identifier
 * serves each test, so stability counts carry from call to call within a test.
 */
package com.soldavan.tuner.shared.string

import com.soldavan.tuner.shared.model.ViolinString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ViolinStringIdentifierTest {
    private val identifier = ViolinStringIdentifier()

    @Test
    fun matchesEachStringsRangeAndReportsTheDeviation() {
        assertEquals(ViolinString.G3, identifier.identifyString(196.0, 440.0).string)
        assertEquals(ViolinString.D4, identifier.identifyString(293.66, 440.0).string)
        assertEquals(ViolinString.E5, identifier.identifyString(659.25, 440.0).string)
        val a = identifier.identifyString(445.0, 440.0)
        assertEquals(ViolinString.A4, a.string)
        assertEquals(445.0, a.detectedFrequency, 0.0)
        // For 445 Hz the deviation is 100 × 5 / 440 ≈ 1.136, the gap from 440 Hz as a percentage
        // of it.
        assertEquals(100.0 * 5 / 440, a.deviation, 1e-9)
        // Shared edges go to the lower string.
        assertEquals(ViolinString.G3, identifier.identifyString(220.0, 440.0).string)
    }

    @Test
    fun outsideEveryRangeIsUnknownWithNoDeviation() {
        // 149.9 and 800.1 lie just outside the ranges at either end; 100 and 1500 lie far outside.
        listOf(100.0, 149.9, 800.1, 1500.0).forEach {
            val unknown = identifier.identifyString(it, 440.0)
            assertEquals(ViolinString.UNKNOWN, unknown.string)
            assertEquals(0.0, unknown.deviation, 0.0)
        }
    }

    @Test
    fun theReferencePitchScalesTheFrequencyBeforeMatching() {
        // At 442 an A tuned to 442 Hz is in tune.
        val a = identifier.identifyString(442.0, 442.0)
        assertEquals(ViolinString.A4, a.string)
        // 442 scaled by 440/442 is exactly 440, A4's standard frequency, so the deviation is zero.
        assertEquals(0.0, a.deviation, 1e-9)
        // 552 Hz is E5 at 440, but 552 * 440 / 442 is about 549.5, in A4's range.
        assertEquals(ViolinString.E5, identifier.identifyString(552.0, 440.0).string)
        assertEquals(ViolinString.A4, identifier.identifyString(552.0, 442.0).string)
    }

    @Test
    fun aStringIsStableAfterFiveEqualReadingsInARow() {
        val a = identifier.identifyString(440.0, 440.0)
        val d = identifier.identifyString(293.66, 440.0)
        repeat(4) { assertFalse(identifier.updateStability(a)) }
        assertTrue(identifier.updateStability(a))
        // Another string starts the count again.
        assertFalse(identifier.updateStability(d))
        // The switch to D4 was its first reading, so three more false results and then true make
        // five.
        repeat(3) { assertFalse(identifier.updateStability(d)) }
        assertTrue(identifier.updateStability(d))
    }
}
