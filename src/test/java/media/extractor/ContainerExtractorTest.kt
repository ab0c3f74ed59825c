package media.extractor

import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.extractor.DefaultExtractorInput
import com.google.android.exoplayer2.extractor.Extractor
import com.google.android.exoplayer2.extractor.ExtractorOutput
import com.google.android.exoplayer2.extractor.PositionHolder
import com.google.android.exoplayer2.extractor.SeekMap
import com.google.android.exoplayer2.extractor.TrackOutput
import com.google.android.exoplayer2.upstream.ByteArrayDataSource
import com.google.android.exoplayer2.upstream.DataReader
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.util.ParsableByteArray
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

@RunWith(RobolectricTestRunner::class)
class ContainerExtractorTest {

    private class Track : TrackOutput {
        var format: Format? = null
        val data = ByteArrayOutputStream()
        val samples = mutableListOf<Pair<Long, Int>>()
        override fun format(format: Format) { this.format = format }
        override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int =
            throw UnsupportedOperationException() // the readers hand over parsed bytes only
        override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) =
            this.data.write(ByteArray(length).also { data.readBytes(it, 0, length) })
        override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {
            samples += timeUs to flags
        }
    }

    private class Output : ExtractorOutput {
        val tracks = mutableMapOf<Int, Track>()
        var seekMap: SeekMap? = null
        override fun track(id: Int, type: Int) = tracks.getOrPut(type) { Track() }
        override fun endTracks() {}
        override fun seekMap(seekMap: SeekMap) { this.seekMap = seekMap }
    }

    private fun bytes(block: DataOutputStream.() -> Unit) = ByteArrayOutputStream().also { DataOutputStream(it).block() }.toByteArray()
    private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    private fun DataOutputStream.int24(v: Int) { writeByte(v shr 16); writeShort(v) }
    private fun DataOutputStream.name(s: String) { writeShort(s.length); writeBytes(s) }

    private fun tag(type: Int, ms: Int, data: ByteArray) = bytes {
        writeByte(type); int24(data.size); int24(ms and 0xFFFFFF); writeByte(ms ushr 24); int24(0)
        write(data); writeInt(11 + data.size)
    }

    private fun flv(vararg tags: ByteArray) = bytes {
        writeBytes("FLV"); writeByte(1); writeByte(5); writeInt(9); writeInt(0)
        tags.forEach { write(it) }
    }

    private fun input(data: ByteArray) =
        DefaultExtractorInput(ByteArrayDataSource(data).apply { open(DataSpec(Uri.EMPTY)) }, 0, data.size.toLong())

    private fun extract(data: ByteArray) = Output().also { out ->
        val extractor = ContainerExtractor()
        assertTrue(extractor.sniff(input(data)))
        extractor.init(out)
        val input = input(data)
        while (extractor.read(input, PositionHolder()) != Extractor.RESULT_END_OF_INPUT) { }
    }

    // onMetaData: duration 2 s, keyframes at file positions 200 and 400, times 0 s and 1 s
    private val metadata = bytes {
        writeByte(2); name("onMetaData"); writeByte(8); writeInt(2)
        name("duration"); writeByte(0); writeDouble(2.0)
        name("keyframes"); writeByte(3)
        name("filepositions"); writeByte(10); writeInt(2); writeByte(0); writeDouble(200.0); writeByte(0); writeDouble(400.0)
        name("times"); writeByte(10); writeInt(2); writeByte(0); writeDouble(0.0); writeByte(0); writeDouble(1.0)
        name(""); writeByte(9); name(""); writeByte(9)
    }
    private val aacConfig = hex("AF001210") // AAC LC, 44100 Hz, stereo
    private val aacFrame = hex("AF012100")
    // AVC sequence header: 4-byte NAL lengths, SPS baseline 32x16, PPS
    private val avcConfig = hex("17000000000142C00AFFE100076742C00ADA2E4001000468CE3880")
    private val keyFrame = hex("1701000000000000026588")
    private val interFrame = hex("2701000000000000024188")

    @Test
    fun readsFormatsSamplesAndSeekMap() {
        val out = extract(flv(tag(18, 0, metadata), tag(8, 0, aacConfig), tag(9, 0, avcConfig),
            tag(9, 0, keyFrame), tag(8, 23, aacFrame), tag(9, 40, interFrame)))
        val audio = out.tracks[C.TRACK_TYPE_AUDIO]!!
        assertEquals("audio/mp4a-latm 44100 2", audio.format!!.run { "$sampleMimeType $sampleRate $channelCount" })
        assertEquals(listOf(23_000L to C.BUFFER_FLAG_KEY_FRAME), audio.samples)
        val video = out.tracks[C.TRACK_TYPE_VIDEO]!!
        assertEquals("video/avc 32x16", video.format!!.run { "$sampleMimeType ${width}x$height" })
        assertEquals(listOf(0L to C.BUFFER_FLAG_KEY_FRAME, 40_000L to 0), video.samples)
        assertArrayEquals(hex("000000016588000000014188"), video.data.toByteArray())
        val seekMap = out.seekMap!!
        assertTrue(seekMap.isSeekable)
        assertEquals(2_000_000L, seekMap.durationUs)
        assertEquals(400L, seekMap.getSeekPoints(1_000_000L).first.position)
    }

    @Test
    fun withoutMetadataTimesStartAtTheFirstSampleAndNothingIsSeekable() {
        val out = extract(flv(tag(9, 5000, avcConfig), tag(9, 5000, keyFrame), tag(9, 5040, interFrame)))
        assertEquals(listOf(0L, 40_000L), out.tracks[C.TRACK_TYPE_VIDEO]!!.samples.map { it.first })
        assertFalse(out.seekMap!!.isSeekable)
    }

    @Test
    fun rejectsOtherBytesAndUnsupportedCodecs() {
        assertFalse(ContainerExtractor().sniff(input(bytes { writeBytes("RIFF0000WAVE0000") })))
        for (unsupported in listOf(tag(8, 0, hex("2FFFFB")), tag(9, 0, hex("1200")))) { // MP3 audio, H.263 video
            assertThrows(FrameFilter.ParserException::class.java) { extract(flv(unsupported)) }
        }
    }
}
