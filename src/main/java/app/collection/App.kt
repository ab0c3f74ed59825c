/*
 * Holds the process-wide objects that setup builds from the Application and its Options, and that
 * getInstance hands out afterwards. Theme, Icons and Skin are fixed value holders, and
 * ResourceProvider swaps a drawable for a same-named one in the app package. The media source
 * factory puts a disk cache in front of the default upstream and uses an extractor list headed by
 * ContainerExtractor. SimpleCache objects live in the companion, keyed by folder, so they outlive
 * any one App.
 */
package app.collection

import android.app.Application
import android.content.Context
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.dralarel.qwq.video.v.sdk.R
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.extractor.Extractor
import com.google.android.exoplayer2.extractor.ExtractorsFactory
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import media.extractor.ContainerExtractor
import java.io.File

/**
 * The app-wide singleton that Application.onCreate sets up: the application context, the theme
 * colour and icons chosen in [Options], the player skin, and the cached media source factory every
 * ExoPlayer of the app plays through.
 */
class App private constructor(application: Application, options: Options) {

    /** Filled by Application.onCreate before [setup]. */
    class Options {
        @ColorRes
        var themeRes = 0
        @DrawableRes
        var iconRes = 0
        @DrawableRes
        var logoRes = 0
        @DrawableRes
        var bannerRes = 0
        var debug = false
    }

    class Theme(@ColorRes val colorRes: Int, @DrawableRes val backIcon: Int)

    class Skin(@DrawableRes val bottomDrawable: Int, @DrawableRes val progressDrawable: Int)

    class Icons(@DrawableRes val iconRes: Int, @DrawableRes val logoRes: Int, @DrawableRes val bannerRes: Int)

    /** Maps a drawable to the one of the same name in the app's own resources (its skin). */
    class ResourceProvider(private val context: Context) {
        /**
         * Resolves id to its entry name, then looks that name up as a drawable in the context's
         * package. getIdentifier returns 0 when no such drawable exists, so the given id comes
         * back unchanged.
         */
        fun getDrawableId(@DrawableRes id: Int): Int {
            val resources = context.resources
            val skinId = resources.getIdentifier(resources.getResourceEntryName(id), "drawable", context.packageName)
            return if (skinId != 0) skinId else id
        }
    }

    val mContext: Context = application
    val theme = Theme(options.themeRes, R.drawable.abc_ic_ab_back_material)
    val skin = Skin(R.drawable.jz_bottom_progress, R.drawable.jz_bottom_seek_progress)
    val icons = Icons(options.iconRes, options.logoRes, options.bannerRes)
    val mResourceProvider = ResourceProvider(mContext)

    /**
     * Progressive media read through a disk cache in the app's cache dir. FLV goes to the app's
     * own ContainerExtractor first. Built on first use, so nothing opens the cache until a video
     * plays.
     */
    val mMediaSourceFactory: MediaSource.Factory by lazy {
        // CacheDataSource serves spans already on disk and fetches the rest from
        // DefaultDataSource, writing them into the cache. ExoPlayer tries extractors in list
        // order, so ContainerExtractor is asked before any default one.
        DefaultMediaSourceFactory(
            CacheDataSource.Factory()
                .setCache(cacheIn(File(mContext.cacheDir, "media"), mContext))
                .setUpstreamDataSourceFactory(DefaultDataSource.Factory(mContext)),
            ExtractorsFactory { arrayOf<Extractor>(ContainerExtractor(), *DefaultExtractorsFactory().createExtractors()) }
        )
    }

    companion object {
        /**
         * 512 MiB, that is 536,870,912 bytes; past that the evictor drops the least recently used
         * spans.
         */
        private const val CACHE_BYTES = 512L * 1024 * 1024
        private var sInstance: App? = null

        // SimpleCache allows one instance per folder in a process, so an App set up again reuses it.
        private val caches = HashMap<File, SimpleCache>()

        /**
         * Synchronized so that two first uses on different threads cannot build two SimpleCache
         * objects for one folder; File keys compare by path.
         */
        @Synchronized
        private fun cacheIn(dir: File, context: Context): SimpleCache =
            caches.getOrPut(dir) {
                SimpleCache(dir, LeastRecentlyUsedCacheEvictor(CACHE_BYTES), StandaloneDatabaseProvider(context))
            }

        @JvmStatic
        fun setup(application: Application, options: Options) {
            // Each call replaces the previous instance; the new media factory is built lazily
            // again but reuses the cache for the same folder.
            sInstance = App(application, options)
        }

        /** Throws until [setup] has run. */
        @JvmStatic
        fun getInstance(): App = sInstance!!
    }
}
