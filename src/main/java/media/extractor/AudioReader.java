/*
 * Turns the audio atoms of an FLV stream into AAC samples on the track output. checkHeader checks
 * the sound format on the first atom and afterwards only skips the tag byte. processSample emits
 * the track format from the first sequence header and writes every later raw packet as one
 * keyframe sample at the atom's timestamp. Raw packets that arrive before the format, and any
 * repeated sequence header, are dropped.
 */
package media.extractor;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.audio.AacUtil;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.ParsableByteArray;

import java.util.Collections;

/**
 * Reads FLV audio atoms. Only AAC is taken: its first packet, the AudioSpecificConfig, becomes the
 * track format, and later packets are raw frames.
 */
final class AudioReader extends FrameFilter {

	private static final int AUDIO_FORMAT_AAC = 10;

	private static final int AAC_PACKET_TYPE_SEQUENCE_HEADER = 0;
	private static final int AAC_PACKET_TYPE_AAC_RAW = 1;

	/**
	 * Set after the first atom; its format byte decides for the whole stream, and later atoms
	 * aren't checked again.
	 */
	private boolean hasParsedHeader;
	private boolean hasOutputFormat;

	AudioReader(TrackOutput output) {
		super(output);
	}

	@Override
	protected boolean checkHeader(ParsableByteArray data) throws ParserException {
		if (!hasParsedHeader) {
			// The high nibble is the sound format; rate, size and channels follow, but AAC carries
			// its own in the config.
			int header = data.readUnsignedByte();
			int audioFormat = (header >> 4) & 0x0F;
			if (audioFormat != AUDIO_FORMAT_AAC) {
				throw new ParserException("Audio format not supported: " + audioFormat);
			}
			hasParsedHeader = true;
		} else {
			// Every atom repeats the header that was checked already.
			data.skipBytes(1);
		}
		return true;
	}

	@Override
	protected boolean processSample(ParsableByteArray data, long pts)
			throws com.google.android.exoplayer2.ParserException {
		int packetType = data.readUnsignedByte();
		// A sequence header arriving after the format falls through to the last return and is
		// ignored, so the first one fixes the format.
		if (packetType == AAC_PACKET_TYPE_SEQUENCE_HEADER && !hasOutputFormat) {
			byte[] audioSpecificConfig = new byte[data.bytesLeft()];
			data.readBytes(audioSpecificConfig, 0, audioSpecificConfig.length);
			AacUtil.Config aacConfig = AacUtil.parseAudioSpecificConfig(audioSpecificConfig);
			Format format = new Format.Builder()
					.setSampleMimeType(MimeTypes.AUDIO_AAC)
					.setCodecs(aacConfig.codecs)
					.setChannelCount(aacConfig.channelCount)
					.setSampleRate(aacConfig.sampleRateHz)
					.setInitializationData(Collections.singletonList(audioSpecificConfig))
					.build();
			output.format(format);
			hasOutputFormat = true;
			// The config is written as the track format, not as a sample.
			return false;
		} else if (packetType == AAC_PACKET_TYPE_AAC_RAW && hasOutputFormat) {
			// Each AAC frame decodes on its own.
			int sampleSize = data.bytesLeft();
			output.sampleData(data, sampleSize);
			output.sampleMetadata(pts, C.BUFFER_FLAG_KEY_FRAME, sampleSize, 0, null);
			return true;
		}
		return false;
	}
}
