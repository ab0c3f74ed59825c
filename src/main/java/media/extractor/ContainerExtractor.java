/*
 * Demuxes FLV files for ExoPlayer. sniff checks the signature, flags and header size by peeking
 * only. read loops a state machine through the file header, the 11-byte tag headers and their
 * payloads. Audio and video tags go to AudioReader and VideoReader, and script tags go to
 * SampleReader until its duration lets an IndexSeekMap be sent; if audio or video comes first, an
 * unseekable map is sent instead.
 */
package media.extractor;

import com.google.android.exoplayer2.util.ParsableByteArray;

import com.google.android.exoplayer2.extractor.IndexSeekMap;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.RequiresNonNull;

/**
 * FLV container extractor.
 */
public final class ContainerExtractor implements Extractor {

	/**
	 * The states run in this order, and after each payload the machine goes back to
	 * STATE_SKIP_TO_ATOM.
	 */
	private static final int STATE_READ_F4V_HEADER = 1;
	private static final int STATE_SKIP_TO_ATOM = 2;
	private static final int STATE_READ_ATOM_HEADER = 3;
	private static final int STATE_READ_ATOM_PAYLOAD = 4;

	// Atom types that have parsers implemented.
	private static final int ATOM_TYPE_AUDIO = 8;
	private static final int ATOM_TYPE_VIDEO = 9;
	private static final int ATOM_TYPE_META = 18;

	// 'F', 'L', 'V' at the start of the file.
	private static final int FLV_TAG = 0x464C56;

	private static final long TIME_UNSET = -9223372036854775807L;

	private static final int RESULT_CONTINUE = 0;
	private static final int RESULT_END_OF_INPUT = -1;

	private ExtractorOutput output;

	/**
	 * sniff reads 3- and 4-byte words into shortHeader, fileHeader and sampleHeader hold
	 * fixed-size headers, and payload grows to fit the largest tag read so far.
	 */
	private final ParsableByteArray shortHeader;
	private final ParsableByteArray fileHeader;
	private final ParsableByteArray sampleHeader;
	private final ParsableByteArray payload;

	private final SampleReader reader;

	private int state;

	// The current sample information.
	private int atomType;
	private int atomSize;
	private long timeOffsetUs;

	// Whether a seek map has been delivered to output.
	private boolean seekMapSent;

	// The first media sample timestamp.
	private boolean firstSampleSeen;
	/**
	 * Added to each tag's time once firstSampleSeen is set: it is minus the first tag's time when
	 * no duration is known, and 0 otherwise.
	 */
	private long lastTimeUs;

	/**
	 * Bytes to skip before the next tag header: the rest of the file header plus the 4-byte
	 * previous-tag size, or only that size word after a tag.
	 */
	private int pendingSkip;
	private AudioReader audioReader;
	private VideoReader videoReader;

	public ContainerExtractor() {
		state = STATE_READ_F4V_HEADER;

		shortHeader = new ParsableByteArray(4);
		fileHeader = new ParsableByteArray(9);
		sampleHeader = new ParsableByteArray(11);
		payload = new ParsableByteArray();

		reader = new SampleReader();
	}

	//region Implements Extractor

	@Override
	public boolean sniff(ExtractorInput input) throws IOException {
		input.peekFully(shortHeader.getData(), 0, 3);
		shortHeader.setPosition(0);
		if (shortHeader.readUnsignedInt24() != FLV_TAG) {
			return false;
		}

		// The peek position is already past "FLV", so this reads the version and flags bytes; the
		// mask tests only the flags byte and allows just the bits 0x04 and 0x01.
		input.peekFully(shortHeader.getData(), 0, 2);
		shortHeader.setPosition(0);
		if ((shortHeader.readUnsignedShort() & 0xFA) != 0) {
			return false;
		}

		input.peekFully(shortHeader.getData(), 0, 4);
		shortHeader.setPosition(0);
		int headerSize = shortHeader.readInt();
		if (headerSize < 9) {
			return false;
		}

		input.resetPeekPosition();
		input.advancePeekPosition(headerSize);
		input.peekFully(shortHeader.getData(), 0, 4);
		shortHeader.setPosition(0);
		// The word right after the header is the previous-tag size, which must be zero before the
		// first tag.
		return shortHeader.readInt() == 0;
	}

	@Override
	public void init(ExtractorOutput output) {
		this.output = output;
	}

	@Override
	public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
		com.google.android.exoplayer2.util.Assertions.checkNotNull(output);

		// Returns only after a handled payload, or when a file or tag header cannot be read;
		// skipped tags just go round the loop again.
		while (true) {
			boolean readFrame = true;
			switch (state) {
				case STATE_READ_F4V_HEADER:
					if (readF4vHeader(input)) {
						state = STATE_SKIP_TO_ATOM;
						break;
					}
					readFrame = false; // End of input reached.
					break;
				case STATE_SKIP_TO_ATOM:
					input.skipFully(pendingSkip);
					pendingSkip = 0;
					state = STATE_READ_ATOM_HEADER;
					break;
				case STATE_READ_ATOM_HEADER:
					// Read the sample header.
					readFrame = readAtomHeader(input);
					break;
				case STATE_READ_ATOM_PAYLOAD:
					// Read the sample payload.
					if (readAtomPayload(input)) {
						return RESULT_CONTINUE;
					}
					break;
				default:
					throw new IllegalStateException();
			}

			if (!readFrame) {
				return RESULT_END_OF_INPUT;
			}
		}
	}

	@Override
	public void seek(long position, long timeUs) {
		// Position 0 restarts at the file header and resets firstSampleSeen, so timestamps are
		// rebased; any other position must be the start of a tag.
		if (position == 0) {
			state = STATE_READ_F4V_HEADER;
			firstSampleSeen = false;
		} else {
			state = STATE_READ_ATOM_HEADER;
		}
		pendingSkip = 0;
	}

	@Override
	public void release() {
		// do nothing.
	}

	//endregion

	//region Internals

	private boolean readF4vHeader(ExtractorInput input) throws IOException {
		// Read the file header.
		boolean success = input.readFully(fileHeader.getData(), 0, 9, true);

		if (success) {
			fileHeader.setPosition(0);
			fileHeader.skipBytes(4);

			int flags = fileHeader.readUnsignedByte();
			int headerSize = fileHeader.readInt();
			if (headerSize < 9) {
				return false;
			}

			// 0x04 marks audio and 0x01 video; the readers are made once and reused when the
			// header is read again after a seek to 0.
			boolean hasAudio = (flags & 0x04) != 0;
			boolean hasVideo = (flags & 0x01) != 0;

			if (hasAudio && audioReader == null) {
				audioReader = new AudioReader(output.track(ATOM_TYPE_AUDIO, 1));
			}

			if (hasVideo && videoReader == null) {
				videoReader = new VideoReader(output.track(ATOM_TYPE_VIDEO, 2));
			}

			output.endTracks();

			// Skip to the first atom.
			pendingSkip = headerSize - 9 + 4;
			// With a 9-byte header, pendingSkip is 9 - 9 + 4 = 4, which is only the first
			// previous-tag size.
			state = STATE_SKIP_TO_ATOM;
		}

		return success;
	}

	private boolean readAtomHeader(ExtractorInput input) throws IOException {
		// Read the atom header.
		boolean success = input.readFully(sampleHeader.getData(), 0, 11, true);

		if (success) {
			// Extract the atom type, size, and time.
			sampleHeader.setPosition(0);
			// Layout: a type byte, a 3-byte size, a 3-byte time plus one extra high byte, then a
			// 3-byte stream ID that is skipped.
			atomType = sampleHeader.readUnsignedByte();
			atomSize = sampleHeader.readUnsignedInt24();

			timeOffsetUs = sampleHeader.readUnsignedInt24();
			timeOffsetUs |= sampleHeader.readUnsignedByte() << 24;
			// The extra byte supplies bits 24 to 31; a time of 40 ms becomes 40000 µs.
			timeOffsetUs *= 1000; // Milliseconds to microseconds.

			sampleHeader.skipBytes(3);
			state = STATE_READ_ATOM_PAYLOAD;
		}

		return success;
	}

	/**
	 * Returns whether a reader took the atom; skipped atoms return false.
	 */
	private boolean readAtomPayload(ExtractorInput input) throws IOException {
		boolean wasConsumed = true;
		boolean wasHandled = true;

		// With no duration known, a first tag at 500 ms gets 0 and sets lastTimeUs to -500000, so
		// a later tag at 523 ms gets 23000 µs.
		long timestampUs = firstSampleSeen ? (lastTimeUs + timeOffsetUs) :
				(reader.getDurationUs() != TIME_UNSET ? timeOffsetUs : 0);

		// Try to read the sample.
		if (atomType == ATOM_TYPE_AUDIO && audioReader != null) {
			maybeOutputSeekMap();
			wasConsumed = audioReader.accept(readPayload(input), timestampUs);
		} else if (atomType == ATOM_TYPE_VIDEO && videoReader != null) {
			maybeOutputSeekMap();
			wasConsumed = videoReader.accept(readPayload(input), timestampUs);
		} else if (atomType == ATOM_TYPE_META && !seekMapSent) {
			wasConsumed = reader.accept(readPayload(input), timestampUs);
			long durationUs = reader.getDurationUs();
			if (durationUs != TIME_UNSET) {
				output.seekMap(new IndexSeekMap(reader.getChunkPositions(),
						reader.getChunkTimesUs(), durationUs));
				seekMapSent = true;
			}
		} else {
			input.skipFully(atomSize);
			wasConsumed = false;
			wasHandled = false;
		}

		// A consumed script tag also fixes the time base here, before any audio or video.
		if (!firstSampleSeen && wasConsumed) {
			firstSampleSeen = true;
			lastTimeUs = reader.getDurationUs() == TIME_UNSET ? -timeOffsetUs : 0;
		}

		pendingSkip = 4;
		state = STATE_SKIP_TO_ATOM;
		// Returning false makes read go on to the next tag instead of returning.
		return wasHandled;
	}

	private ParsableByteArray readPayload(ExtractorInput input) throws IOException {
		// The buffer is replaced only when it is too small, and its size at least doubles: a
		// capacity of 300 and a 400-byte tag give 600.
		if (atomSize > payload.capacity()) {
			payload.reset(new byte[Math.max(payload.capacity() * 2, atomSize)], 0);
		} else {
			payload.setPosition(0);
		}
		payload.setLimit(atomSize);
		input.readFully(payload.getData(), 0, atomSize);
		return payload;
	}

	@RequiresNonNull("output")
	private void maybeOutputSeekMap() {
		if (!seekMapSent) {
			// Nothing seekable has been read yet; output an unseekable seek map.
			output.seekMap(new SeekMap.Unseekable(TIME_UNSET, 0));
			seekMapSent = true;
		}
	}

	//endregion
}
