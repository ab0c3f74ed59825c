/*
 * Turns FLV video atoms into H.264 samples on the track output. checkHeader checks the codec on
 * every atom, stores its frame type and turns away video-info frames. processSample then reads the
 * packet type and composition offset and outputs the format from the first sequence header. It
 * rewrites each later NALU packet from length prefixes to 4-byte start codes. Frames before the
 * first keyframe are dropped, and each sample's time is the atom's pts plus its composition
 * offset.
 */
package media.extractor;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.NalUnitUtil;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.video.AvcConfig;

/**
 * Reads FLV video atoms. Only AVC is taken: the sequence header becomes the track format, and each
 * later packet is one sample whose length-prefixed NAL units are written with start codes.
 */
final class VideoReader extends FrameFilter {

	private static final int VIDEO_CODEC_AVC = 7;

	private static final int VIDEO_FRAME_KEYFRAME = 1;
	private static final int VIDEO_FRAME_VIDEO_INFO = 5;

	private static final int AVC_PACKET_TYPE_SEQUENCE_HEADER = 0;
	private static final int AVC_PACKET_TYPE_AVC_NALU = 1;

	private final ParsableByteArray nalStartCode;
	/**
	 * Holds one length prefix, right-aligned so readUnsignedIntToInt reads it whatever its width.
	 */
	private final ParsableByteArray nalLength;
	private int nalUnitLengthFieldLength;

	private boolean hasOutputFormat;
	private boolean hasOutputKeyframe;
	/**
	 * Written by checkHeader for the atom that processSample reads next, so the two run in that
	 * order for each atom.
	 */
	private int frameType;

	VideoReader(TrackOutput output) {
		super(output);
		nalStartCode = new ParsableByteArray(NalUnitUtil.NAL_START_CODE);
		nalLength = new ParsableByteArray(4);
	}

	/**
	 * Returns false for video-info frames, which carry no picture.
	 */
	@Override
	protected boolean checkHeader(ParsableByteArray data) throws ParserException {
		int header = data.readUnsignedByte();
		int frameType = (header >> 4) & 0x0F;
		int videoCodec = header & 0x0F;
		if (videoCodec != VIDEO_CODEC_AVC) {
			throw new ParserException("Video format not supported: " + videoCodec);
		}
		this.frameType = frameType;
		return frameType != VIDEO_FRAME_VIDEO_INFO;
	}

	@Override
	protected boolean processSample(ParsableByteArray data, long pts)
			throws com.google.android.exoplayer2.ParserException {
		int packetType = data.readUnsignedByte();
		// A signed 24-bit offset in milliseconds: pts 1,000,000 µs with offset 40 gives 1,040,000
		// µs.
		int compositionTimeMs = data.readInt24();
		long timeUs = pts + compositionTimeMs * 1000L;

		if (packetType == AVC_PACKET_TYPE_SEQUENCE_HEADER && !hasOutputFormat) {
			ParsableByteArray config = new ParsableByteArray(new byte[data.bytesLeft()]);
			data.readBytes(config.getData(), 0, data.bytesLeft());
			AvcConfig avcConfig = AvcConfig.parse(config);
			// Taken from the config, this is the width of the NAL length prefix in every later
			// packet.
			nalUnitLengthFieldLength = avcConfig.nalUnitLengthFieldLength;
			Format format = new Format.Builder()
					.setSampleMimeType(MimeTypes.VIDEO_H264)
					.setCodecs(avcConfig.codecs)
					.setWidth(avcConfig.width)
					.setHeight(avcConfig.height)
					.setPixelWidthHeightRatio(avcConfig.pixelWidthHeightRatio)
					.setInitializationData(avcConfig.initializationData)
					.build();
			output.format(format);
			hasOutputFormat = true;
			return false;
		} else if (packetType == AVC_PACKET_TYPE_AVC_NALU && hasOutputFormat) {
			boolean isKeyframe = frameType == VIDEO_FRAME_KEYFRAME;
			// Output starts at a keyframe, since the frames before it cannot be decoded.
			if (!hasOutputKeyframe && !isKeyframe) {
				return false;
			}
			// A length field shorter than 4 bytes is read into the end of the zeroed buffer.
			byte[] nalLengthData = nalLength.getData();
			nalLengthData[0] = 0;
			nalLengthData[1] = 0;
			nalLengthData[2] = 0;
			// A 2-byte field gives offset 2: bytes 0 and 1 stay zero and the prefix fills bytes 2
			// and 3.
			int nalLengthOffset = 4 - nalUnitLengthFieldLength;
			int sampleSize = 0;
			while (data.bytesLeft() > 0) {
				data.readBytes(nalLengthData, nalLengthOffset, nalUnitLengthFieldLength);
				nalLength.setPosition(0);
				int nalUnitLength = nalLength.readUnsignedIntToInt();
				// A length past the atom's end means the prefixes don't match the data, so the
				// atom is rejected.
				if (nalUnitLength > data.bytesLeft()) {
					throw com.google.android.exoplayer2.ParserException.createForMalformedContainer(
							"NAL unit longer than its atom: " + nalUnitLength, null);
				}
				nalStartCode.setPosition(0);
				output.sampleData(nalStartCode, 4);
				output.sampleData(data, nalUnitLength);
				// Each unit grows by the 4-byte start code that replaces its prefix: units of 100
				// and 20 bytes make a 128-byte sample.
				sampleSize += 4 + nalUnitLength;
			}
			output.sampleMetadata(
					timeUs, isKeyframe ? C.BUFFER_FLAG_KEY_FRAME : 0, sampleSize, 0, null);
			hasOutputKeyframe = true;
			return true;
		}
		return false;
	}
}
