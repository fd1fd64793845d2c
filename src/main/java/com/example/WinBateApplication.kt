package com.example

import android.app.Application
import android.graphics.Bitmap
import android.os.Build
import android.webkit.CookieManager
import android.webkit.WebSettings
import androidx.work.Configuration
import coil.ComponentRegistry
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.decode.SvgDecoder
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.CachePolicy
import com.example.push.PushRegistrar
import com.example.util.AppUpgradeCacheReset
import com.example.util.SeekableHeifAvifDecoder
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlin.io.deleteRecursively
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.Cache
import okhttp3.ConnectionPool
import okhttp3.ConnectionSpec
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request

/**
 * Application entry point that also serves as Coil's ImageLoaderFactory, so Coil asks it once for
 * the shared image loader that every image request uses.
 */
class WinBateApplication : Application(), ImageLoaderFactory, Configuration.Provider {
    /**
     * WorkManager's default configuration, for when it starts on demand: where the manifest's
     * startup provider has not run before onCreate (as under Robolectric), PushRegistrar's
     * polling schedule still finds WorkManager.
     */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    /**
     * SupervisorJob keeps one failing child from cancelling its siblings, and the IO dispatcher
     * takes the blocking DNS, WebView and file calls off the main thread.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        AppUpgradeCacheReset.runIfVersionChanged(this)
        PushRegistrar.init(this)
        // Everything in this launch runs in the background after onCreate returns, so none of it
        // delays startup, and nothing later waits for it.
        appScope.launch {
            val hosts = listOf(
                "mainsite.example",
                "cdn.gameprovider.example",
                "api-staging.partner.example",
                "img.mainsite.example"
            )

            hosts.forEach { host ->
                launch {
                    // Resolves each host in parallel and throws the result away. runCatching
                    // swallows failures such as having no network.
                    runCatching { InetAddress.getAllByName(host) }
                }
            }

            launch {
                runCatching {
                    val cookieManager = CookieManager.getInstance()
                    cookieManager.setAcceptCookie(true)
                }
            }

            launch {
                runCatching {
                    // The returned user-agent string is discarded. Only the call itself is wanted,
                    // made here off the main thread.
                    WebSettings.getDefaultUserAgent(this@WinBateApplication)
                }
            }

            // Cleanup old cache directories used in previous app versions
            launch {
                runCatching {
                    // These v3 names are no longer read: the image loader below uses the v4 HTTP
                    // cache and the v4 disk cache.
                    File(cacheDir, "winbate_http_img_cache_v3").deleteRecursively()
                    File(cacheDir, "winbate_game_images_v3").deleteRecursively()
                }
            }
        }
    }

    override fun newImageLoader(): ImageLoader {
        // The OkHttp defaults are 64 concurrent calls overall and 5 per host. This allows 32
        // overall and 12 per host.
        val imageDispatcher = Dispatcher().apply {
            maxRequests = 32
            maxRequestsPerHost = 12
        }

        // Makes up to three attempts per image and toggles the Referer header between attempts.
        // For a main-site host the attempts send it, omit it, omit it. For any other host they
        // omit it, send it, send it.
        val resilientImageInterceptor = Interceptor { chain ->
            val original = chain.request()
            val isWinBateHost = original.url.host.endsWith("mainsite.example", ignoreCase = true)
            val maxAttempts = 3
            var attempt = 0
            var lastException: IOException? = null

            while (attempt < maxAttempts) {
                val useRef = if (attempt == 0) isWinBateHost else !isWinBateHost
                val req = buildImageRequest(original, useRef)
                try {
                    val resp = chain.proceed(req)
                    if (resp.isSuccessful) return@Interceptor resp
                    // 401 and 403 count as retriable, so a host that rejects the first Referer
                    // choice gets another try with the opposite choice.
                    val retriable = resp.code in listOf(401, 403, 406, 408, 429, 500, 502, 503, 504)
                    if (retriable && attempt + 1 < maxAttempts) {
                        resp.close()
                    } else {
                        return@Interceptor resp
                    }
                } catch (e: IOException) {
                    lastException = e
                    // A network error on the last attempt is rethrown at once. Earlier errors are
                    // stored and the loop retries.
                    if (attempt + 1 >= maxAttempts) throw e
                }
                attempt++
                try {
                    // The pause grows with each retry: 120 ms before the second attempt and 240 ms
                    // before the third. The third attempt always returns or throws, so it never
                    // sleeps.
                    Thread.sleep(120L * attempt)
                } catch (_: InterruptedException) {
                    break
                }
            }

            // This is reached only through the interrupt break. The fallback message covers a
            // break after an HTTP error, when no IOException was stored.
            throw lastException ?: IOException("Failed to fetch cover image")
        }

        val imageOkHttp = OkHttpClient.Builder()
            .dispatcher(imageDispatcher)
            .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
            .connectionPool(ConnectionPool(20, 5, TimeUnit.MINUTES))
            .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
            .cache(Cache(File(cacheDir, "winbate_http_img_cache_v4"), 100L * 1024L * 1024L))
            .addInterceptor(resilientImageInterceptor)
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .callTimeout(35, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()

        val componentBuilder = ComponentRegistry.Builder()
            .add(SvgDecoder.Factory())
        
        // From API 28, ImageDecoder handles animated images. Older devices fall back to
        // GifDecoder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            componentBuilder.add(ImageDecoderDecoder.Factory())
        } else {
            componentBuilder.add(GifDecoder.Factory())
        }
        
        // Coil tries decoder factories in the order they are added, so this one only receives
        // images that the earlier factories decline.
        componentBuilder.add(SeekableHeifAvifDecoder.Factory())

        return ImageLoader.Builder(this)
            .okHttpClient(imageOkHttp)
            .components(componentBuilder.build())
            .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.35).build() }
            .diskCache {
                DiskCache.Builder()
                    .directory(File(cacheDir, "winbate_game_images_v4"))
                    .maxSizeBytes(250L * 1024L * 1024L)
                    .build()
            }
            .allowRgb565(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.ENABLED)
            .networkCachePolicy(CachePolicy.ENABLED)
            .respectCacheHeaders(false)
            .crossfade(false)
            .build()
    }

    companion object {
        /**
         * Each attempt copies the original request with fixed browser-style headers. header()
         * replaces any existing value rather than adding a second one.
         */
        private fun buildImageRequest(original: Request, includeReferer: Boolean): Request {
            val builder = original.newBuilder()
                .header(
                    "User-Agent",
                    "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36"
                )
                .header("Accept", "image/webp,image/png,image/jpeg,image/gif,image/svg+xml,*/*;q=0.8")
                .header("Accept-Language", "en-US,en;q=0.9")

            // removeHeader clears any Referer left on the original request, so the false case
            // sends none at all.
            if (includeReferer) {
                builder.header("Referer", "https://mainsite.example/")
            } else {
                builder.removeHeader("Referer")
            }
            return builder.build()
        }
    }
}
