package support

import android.os.Looper
import com.liulishuo.okdownload.OkDownloadProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import server.MediaServer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/**
 * Starts the API stand-in once per JVM and points the JVM's HTTP proxy at it. Robolectric does not create
 * the manifest's content providers as the system does, so [start] creates okdownload's, and its disk
 * reports no free space, so [start] gives the app's files dir some.
 */
object StandIn {
    private var port = 0

    @JvmStatic
    fun start(): Int {
        if (port == 0) {
            port = MediaServer().start()
        }
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", port.toString())
        Robolectric.setupContentProvider(OkDownloadProvider::class.java)
        val files = RuntimeEnvironment.getApplication().getExternalFilesDir(null)!!
        for (dir in listOf(files, java.io.File(files, "loader"))) ShadowStatFs.registerStats(dir, 100_000, 90_000, 90_000)
        return port
    }

    /** A second of silence as WAV in [dir], a format the player reads without a decoder (the stand-in's videos are text). */
    @JvmStatic
    fun playable(dir: File): String {
        val file = File(dir, "silence.wav")
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + 16000)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(16000)
        file.writeBytes(header.array() + ByteArray(16000))
        return android.net.Uri.fromFile(file).toString()
    }

    /** Runs the main looper (and its clock, for players) until [condition] holds, at most [timeoutMs]. */
    @JvmStatic
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
            Thread.sleep(20)
        }
    }
}
