package li.ansel.podcast.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.Request

/**
 * Cover bitmaps for tiles, rows and the player: memory first, then the disk cache, then the
 * network over [ArchiveRepository.http], one shared download per cover ([CoverLoader]).
 */
class ArchiveCoverCache private constructor(context: Context) {
    private val mutableGeneration = MutableStateFlow(0)
    /** Raised by [refresh]; a cover cached before the current generation is checked again. */
    val generation: StateFlow<Int> = mutableGeneration.asStateFlow()

    private val loader = CoverLoader(
        memory = object : CoverMemory<Bitmap> {
            // The limit is in bytes, not entries: 32 shl 20 is 32 MiB, and sizeOf charges each
            // bitmap its byteCount.
            private val bitmaps = object : LruCache<CoverKey, Bitmap>(32 shl 20) {
                override fun sizeOf(key: CoverKey, value: Bitmap) = value.byteCount
            }
            override fun get(key: CoverKey): Bitmap? = bitmaps.get(key)
            override fun put(key: CoverKey, value: Bitmap) { bitmaps.put(key, value) }
        },
        disk = CoverDisk(File(context.cacheDir, "covers")),
        decode = ::decode,
        encode = { bitmap, out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) },
        download = { url ->
            ArchiveRepository.http.newCall(Request.Builder().url(url).build()).execute().use {
                // A non-success status throws here, so an error body never reaches decode.
                if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
                it.body!!.bytes()
            }
        },
    )

    /**
     * Unlike load, this does not suspend, so it can answer during composition.
     */
    fun peek(url: String): Bitmap? = loader.peek(url)

    suspend fun load(url: String, generation: Int): Bitmap? = loader.load(url, generation)

    /**
     * update is atomic, so concurrent refreshes each raise the generation by one.
     */
    fun refresh() = mutableGeneration.update { it + 1 }

    companion object {
        /** CoverKey's default edge: a cover is decoded at no less than this, halving while larger. */
        private const val EDGE = 800

        @Volatile private var instance: ArchiveCoverCache? = null

        fun get(context: Context) = instance ?: synchronized(this) {
            instance ?: ArchiveCoverCache(context.applicationContext).also { instance = it }
        }

        private fun decode(bytes: ByteArray): Bitmap? {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // This pass reads only the header into bounds and allocates no pixels. Unreadable
            // bytes leave outWidth and outHeight at -1, so sample stays 1.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            var sample = 1
            // The sample stays a power of two and halves the longer edge only while the result is
            // still at least EDGE. For example, at 3000 px, 1500 ≥ 800 gives sample 2, then 750 <
            // 800 stops it, so the decode is 1500 px. Anything under 1600 px decodes at full size.
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= EDGE) sample *= 2
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
        }
    }
}
