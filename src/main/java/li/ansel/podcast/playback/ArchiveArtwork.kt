/*
 * Builds Media3 metadata (title, artist, podcast-episode type and artwork) for archive episodes
 * and for a fixed-artist source. Each builder uses a cover URL when there is one. Otherwise it
 * embeds a generated 640×640 PNG emblem as front-cover data. The emblem is memoised in a single
 * slot.
 */
package li.ansel.podcast.playback

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.graphics.toArgb
import androidx.media3.common.MediaMetadata
import java.io.ByteArrayOutputStream
import li.ansel.podcast.data.ArchiveEpisode
import li.ansel.podcast.data.SeriesCovers
import li.ansel.podcast.ui.Braid
import li.ansel.podcast.ui.DarkPod

/**
 * Artwork metadata for the streaming sources that play on this device.
 *
 * When no cover URL is available, a generated braid emblem PNG is used as
 * artwork data instead. The last generated emblem is cached in a field,
 * keyed by series name.
 */
object ArchiveArtwork {

    fun metadata(
        episode: ArchiveEpisode,
        covers: Map<String, String>,
    ): MediaMetadata {
        // A null result means no cover is known, so the emblem bytes are embedded instead of a
        // URI.
        val real = SeriesCovers.episodeCover(episode, covers)
        return MediaMetadata.Builder()
            .setTitle(episode.title)
            .setArtist(episode.series)
            .setMediaType(MediaMetadata.MEDIA_TYPE_PODCAST_EPISODE)
            .apply {
                if (real != null) setArtworkUri(Uri.parse(real))
                else setArtworkData(
                    emblem(episode.series), MediaMetadata.PICTURE_TYPE_FRONT_COVER
                )
            }
            .build()
    }

    /** @param coverUrl null falls back to the generated emblem */
    fun thinktank(title: String, coverUrl: String?): MediaMetadata =
        MediaMetadata.Builder()
            .setTitle(title)
            .setArtist("聽智庫")
            .setMediaType(MediaMetadata.MEDIA_TYPE_PODCAST_EPISODE)
            .apply {
                if (coverUrl != null) setArtworkUri(Uri.parse(coverUrl))
                else setArtworkData(
                    emblem("聽智庫"), MediaMetadata.PICTURE_TYPE_FRONT_COVER
                )
            }
            .build()

    /**
     * A single slot, so alternating between two series regenerates the PNG on every call.
     */
    private var cachedEmblem: Pair<String, ByteArray>? = null

    /**
     * Serialises the cache check, the drawing and the cache write, so concurrent callers never
     * interleave updates to cachedEmblem.
     */
    @Synchronized
    private fun emblem(series: String): ByteArray {
        // On a hit, the stored array itself is returned.
        cachedEmblem?.let { (s, bytes) -> if (s == series) return bytes }
        val size = 640
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(DarkPod.raise.toArgb())
        // With size 640, unit is 160, so drawEmblem gets 160, 160, 320, 120 and about 2.67.
        val unit = size / 4f
        Braid.drawEmblem(c, unit, unit, unit * 2, unit * 0.75f, unit / 60f, DarkPod.guil.toArgb())
        // rounded border
        val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = DarkPod.guil.toArgb()
            style = Paint.Style.STROKE
            strokeWidth = unit / 60f
        }
        // Four stroke widths, about 10.67 px, used both as the edge inset and as the corner
        // radius.
        val inset = 4 * (unit / 60f)
        c.drawRoundRect(inset, inset, size - inset, size - inset, inset, inset, border)
        // series title
        val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = DarkPod.ink.toArgb()
            textSize = 42f
        }
        // Only the first 12 chars are drawn, with the baseline at y=100.
        c.drawText(series.take(12), 58f, 100f, ink)
        val out = ByteArrayOutputStream().use {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
            it.toByteArray()
        }
        // The bitmap is freed once the PNG bytes have been copied out.
        bmp.recycle()
        cachedEmblem = series to out
        return out
    }
}
