/*
 * Launches MainActivity and checks the first screen's tabs and text, the app's controller
 * connecting to the playback session, and the daily refresh being scheduled.
 */
package li.ansel.podcast

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val phone = Phone()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * RuleChain makes phone the outer rule, so it is set up before the activity launches and torn
     * down after it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(phone).around(compose)

    @Test
    fun startOpensThinktankTabConnectsControllerAndSchedulesRefresh() {
        compose.onNodeWithText("平日早上一集 · 保留 30 天").assertExists()
        // 聽智庫 is found on two nodes of the first screen.
        assertEquals(2, compose.onAllNodesWithText("聽智庫").fetchSemanticsNodes().size)
        compose.onNodeWithText("翻轉電臺").assertExists()
        compose.onNodeWithText("我的").assertExists()
        // The app's own controller connects asynchronously, so the test waits until some session
        // lists a controller from this package.
        phone.until { phone.service.sessions.any { it.connectedControllers.any { c -> c.packageName == phone.app.packageName } } }
        val refresh = WorkManager.getInstance(phone.app).getWorkInfosForUniqueWork("daily-refresh").get()
        // single() also checks that exactly one daily-refresh request exists, and it must still be
        // waiting to run.
        assertTrue(refresh.single().state == WorkInfo.State.ENQUEUED)
    }
}
