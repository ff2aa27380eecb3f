package li.ansel.podcast

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** MainActivity on a tall phone, for the tests of the feed rows, 我的 and the settings. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
abstract class OnScreen {
    /**
     * Phone is the outer rule, so its setup runs before the activity and its teardown after.
     */
    val phone = Phone()
    // A standard dispatcher: the app's coroutines resume on the main thread, as under AndroidUiDispatcher
    // (the default unconfined one resumes them on Room's threads, where MediaController refuses calls).
    val compose = createAndroidComposeRule(MainActivity::class.java, StandardTestDispatcher())
    @get:Rule val rules: RuleChain = RuleChain.outerRule(phone).around(compose)

    /** The phone's and the compose clock's time run together until [done]. */
    fun until(done: () -> Boolean) = phone.until { compose.mainClock.advanceTimeBy(100); done() }
    fun shown(text: String) = shown(hasText(text))
    /**
     * This holds if at least one node matches, without failing on several.
     */
    fun shown(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    /** The favourite toggle ([label] 收藏 or 取消收藏) of the row showing [title]. */
    fun toggle(title: String, label: String) = compose.onNode(hasContentDescription(label) and hasParent(hasText(title, substring = true)))

    /** Taps 重新整理, which fetches the stand-in's sample feed, until its oldest row shows. */
    fun refresh() {
        compose.onNodeWithContentDescription("重新整理").performClick()
        // The oldest sample row appears last, so it marks the refresh as done.
        until { shown(hasText("老房子的第二人生", substring = true)) }
    }
}
