/*
 * Checks the archive home, a series page and a collection page as drawn, without playing anything.
 * Text lookups find tiles and rows, and boundsInRoot compares where they sit. ArchiveCoverCache is
 * polled until the three stub covers have loaded.
 */
package li.ansel.podcast

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import li.ansel.podcast.data.ArchiveCoverCache
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class ArchiveScreenTest {
    private val phone = Phone()
    /**
     * Uses the rule's default dispatcher, unlike ArchiveUi.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(phone).around(compose)

    /**
     * fetchSemanticsNode fails unless exactly one node has the text, so only unique titles go
     * through top.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun archiveTabShowsCollectionsSeriesAndTheirPagesWithCovers() {
        compose.onNodeWithText("翻轉電臺").performClick()
        // Waits for the collections header before the other labels are checked.
        phone.until { shown("2 個 · 最近更新在前") }
        for (text in listOf("完整歷史 · 7 集 · 2018–2021", "1 個 · 由舊到新", "老街巡禮", "2 集 · 聽完 0", "2 集 · 0 小時", "3 集 · 0 小時")) {
            compose.onNode(hasText(text)).assertExists()
        }
        // Nothing has been played yet, so there is no continue-listening section.
        assertTrue(!shown("繼續聽"))
        val city = hasText("城市漫步").and(hasText("2 集 · 0 小時"))
        // The science series tile is laid out to the left of the city tile.
        assertTrue(compose.onNodeWithText("科學早餐").fetchSemanticsNode().boundsInRoot.left < compose.onNode(city).fetchSemanticsNode().boundsInRoot.left)
        val covers = ArchiveCoverCache.get(phone.app)
        // Covers load in the background, so this polls the cache for all three stub URLs.
        phone.until { listOf("city", "science", "old-streets").all { covers.peek("https://media.archive-host.example/archive/covers/$it.png") != null } }

        compose.onNode(city).performClick()
        phone.until { shown("最新在前") }
        compose.onNode(hasText("2 集 · 共 0 小時\n2018–2018\n聽完 0 · 已下載 0")).assertExists()
        compose.onNode(hasText("2018-03-04 · 0 分 · 串流")).assertExists()
        // The city series page leaves out the episodes its collection holds, such as the one
        // titled 大稻埕.
        assertTrue(!shown("大稻埕"))
        // The page is oldest first by default, while the toggle reads newest first. A click on the
        // toggle swaps the order.
        assertTrue(top("河岸散步") < top("夜市的聲音"))
        compose.onNodeWithText("最新在前").performClick()
        compose.waitForIdle()
        assertTrue(top("夜市的聲音") < top("河岸散步"))
        compose.onNodeWithText("從這集開始").assertExists()

        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithText("老街巡禮").performClick()
        phone.until { shown("順序按發布日期由舊到新") }
        // Collection episodes carry two-digit numbers starting at 01, in date order.
        compose.onNode(hasText("01").and(hasText("大稻埕"))).assertExists()
        compose.onNode(hasText("02").and(hasText("剝皮寮"))).assertExists()
        assertTrue(top("大稻埕") < top("剝皮寮"))
        compose.onNodeWithText("從第 1 集開始").assertExists()
        // A collection page has no sort toggle and shows no series episodes.
        assertTrue(!shown("最新在前") && !shown("河岸散步"))
    }
}
