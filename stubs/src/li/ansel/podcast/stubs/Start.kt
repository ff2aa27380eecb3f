// The start: the stand-in for the two hosts, then MainActivity under Robolectric (the phone). Once
// it has settled, the texts on its screen are printed and written to target/start.txt, and a
// screenshot is saved as target/start.png. Its name does not end in Test, so only
//   mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
// runs it.
package li.ansel.podcast.stubs

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.session.MediaSessionService
import androidx.startup.InitializationProvider
import java.io.File
import java.time.Duration
import li.ansel.podcast.MainActivity
import li.ansel.podcast.playback.PlaybackService
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h852dp-xhdpi")
class Start {
    @Before fun up() = StandIn.start()

    @After fun down() = StandIn.stop()

    @Test
    fun start() {
        // The system's part: binding PlaybackService, so MainActivity's controller reaches its session.
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, PlaybackService::class.java.name)
        val service = Robolectric.buildService(PlaybackService::class.java, intent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, PlaybackService::class.java), service.onBind(intent),
        )
        // and the start of the manifest's providers: androidx.startup, which initializes WorkManager
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        val decor = activity.window.decorView
        val texts = screen(decor)
        File("target/start.txt").writeText(texts.joinToString("\n", postfix = "\n"))
        println(texts.joinToString("\n"))
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start.png (${bitmap.width}x${bitmap.height})")
        // then a tap on the top bar's 重新整理, as a person would, and the screen again
        roots(decor).flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
            .firstNotNullOf { it.config.getOrNull(SemanticsActions.OnClick)?.takeIf { click -> click.label == "重新整理" } }
            .action!!.invoke()
        settle()
        decor.draw(Canvas(bitmap))
        File("target/start-refreshed.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val after = listOf("", "-- after 重新整理 (target/start-refreshed.png) --") + screen(decor)
        File("target/start.txt").appendText(after.joinToString("\n", postfix = "\n"))
        println(after.joinToString("\n"))
    }

    /** a few seconds of the phone's time, while the app's background work runs */
    private fun settle() = repeat(50) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(50)
    }

    private fun screen(decor: View) = roots(decor).flatMap { texts(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::nodes)

    private fun roots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Each node's text and content description ([in brackets]), in the tree's order. */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" } +
            node.children.flatMap(::texts)
}
