/*
 * Checks PlayerPolicy's pure functions for playback speed and the sleep timer. Floats are compared
 * with zero tolerance, so each result must equal the float literal exactly.
 */
package li.ansel.podcast.data

import li.ansel.podcast.data.PlayerPolicy.clampSpeed
import li.ansel.podcast.data.PlayerPolicy.sleepRemainingMillis
import li.ansel.podcast.data.PlayerPolicy.sleepRemainingMinutes
import li.ansel.podcast.data.PlayerPolicy.sleepVolume
import li.ansel.podcast.data.PlayerPolicy.snapSpeed
import li.ansel.podcast.data.PlayerPolicy.speedDown
import li.ansel.podcast.data.PlayerPolicy.speedUp
import org.junit.Assert.assertEquals
import org.junit.Test

class PlayerPolicyTest {
    @Test
    fun speedStepsGoToTheNeighbouringTenthWithinHalfToThree() {
        // From a speed on the grid, each step moves one tenth.
        assertEquals(1.6f, speedUp(1.5f), 0f)
        assertEquals(1.4f, speedDown(1.5f), 0f)
        // off the grid (a 1.25 preset, a slider's 1.45): the neighbouring tenth, no swinging past it
        assertEquals(1.3f, speedUp(1.25f), 0f)
        assertEquals(1.2f, speedDown(1.25f), 0f)
        assertEquals(1.5f, speedUp(1.45f), 0f)
        assertEquals(1.5f, speedDown(1.55f), 0f)
        assertEquals(1.1f, speedUp(1.0f), 0f)
        assertEquals(0.7f, speedDown(0.8f), 0f)
        // At the bounds of 3.0 and 0.5, a step leaves the speed where it is.
        assertEquals(3.0f, speedUp(3.0f), 0f)
        assertEquals(0.5f, speedDown(0.5f), 0f)
        // the slider's raw value snaps to a tenth, and every speed stays in 0.5–3
        assertEquals(1.8f, snapSpeed(1.75f), 0f)
        assertEquals(3.0f, snapSpeed(3.04f), 0f)
        // clampSpeed holds any speed within 0.5 to 3.0.
        assertEquals(0.5f, clampSpeed(0.1f), 0f)
        assertEquals(3.0f, clampSpeed(4f), 0f)
    }

    @Test
    fun sleepCountdownShowsWholeMinutesUpAndFadesOverTheLastTenSeconds() {
        // The remaining time is the deadline minus now, floored at zero: 5000 − 1000 = 4000.
        assertEquals(4_000L, sleepRemainingMillis(5_000, 1_000))
        assertEquals(0L, sleepRemainingMillis(1_000, 5_000))
        // Minutes round up, so 30 seconds shows 1, 60 seconds shows 1 and 90 seconds shows 2.
        assertEquals(1, sleepRemainingMinutes(30_000, 0))
        assertEquals(1, sleepRemainingMinutes(60_000, 0))
        assertEquals(2, sleepRemainingMinutes(90_000, 0))
        assertEquals(0, sleepRemainingMinutes(0, 5_000))
        // The volume stays 1 until ten seconds remain, then falls in proportion: 5000 ms gives
        // 0.5, and zero or negative time gives 0.
        assertEquals(1f, sleepVolume(60_000), 0f)
        assertEquals(1f, sleepVolume(10_000), 0f)
        assertEquals(0.5f, sleepVolume(5_000), 0f)
        assertEquals(0f, sleepVolume(0), 0f)
        assertEquals(0f, sleepVolume(-1_000), 0f)
    }
}
