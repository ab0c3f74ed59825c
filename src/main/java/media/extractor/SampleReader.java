/*
 * Parses the FLV script-data atom as AMF0 and keeps three results for the extractor: the duration
 * in microseconds and two parallel arrays of keyframe file positions and times. processSample
 * requires the name onMetaData followed by an ECMA array. It reads that array recursively through
 * readAmfData, readAmfObject and readAmfEcmaArray into maps, lists and boxed values, then picks
 * duration and keyframes out of the map. Each result is replaced only by a well-formed value and
 * otherwise keeps what it held, so metadata with missing or mistyped entries leaves earlier
 * results in place.
 */
package media.extractor;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.DummyTrackOutput;
import com.google.android.exoplayer2.util.ParsableByteArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the FLV script-data atom. Its "onMetaData" AMF0 value gives the duration and the keyframe
 * index (file positions and times) that the extractor's seek map is built from.
 */
final class SampleReader extends FrameFilter {

	private static final String NAME_METADATA = "onMetaData";
	private static final String KEY_DURATION = "duration";
	private static final String KEY_KEYFRAMES = "keyframes";
	private static final String KEY_FILE_POSITIONS = "filepositions";
	private static final String KEY_TIMES = "times";

	// AMF0 value types.
	private static final int AMF_TYPE_NUMBER = 0;
	private static final int AMF_TYPE_BOOLEAN = 1;
	private static final int AMF_TYPE_STRING = 2;
	private static final int AMF_TYPE_OBJECT = 3;
	private static final int AMF_TYPE_NULL = 5;
	private static final int AMF_TYPE_UNDEFINED = 6;
	private static final int AMF_TYPE_ECMA_ARRAY = 8;
	private static final int AMF_TYPE_END_MARKER = 9;
	private static final int AMF_TYPE_STRICT_ARRAY = 10;
	private static final int AMF_TYPE_DATE = 11;
	private static final int AMF_TYPE_LONG_STRING = 12;

	private long durationUs;
	/**
	 * Both arrays start empty, so callers can read them before any metadata arrives.
	 */
	private long[] chunkPositions;
	private long[] chunkTimesUs;

	SampleReader() {
		// Script data holds no samples, so its track discards everything.
		super(new DummyTrackOutput());
		durationUs = C.TIME_UNSET;
		chunkPositions = new long[0];
		chunkTimesUs = new long[0];
	}

	/**
	 * The duration from the metadata, or C.TIME_UNSET until a positive one has been read.
	 */
	public long getDurationUs() {
		return durationUs;
	}

	/**
	 * File positions of the keyframe atoms; as long as getChunkTimesUs(), empty without an index.
	 */
	public long[] getChunkPositions() {
		return chunkPositions;
	}

	public long[] getChunkTimesUs() {
		return chunkTimesUs;
	}

	@Override
	protected boolean checkHeader(ParsableByteArray data) {
		// Script atoms have no header of their own.
		return true;
	}

	/**
	 * Always returns false: metadata is no sample.
	 */
	@Override
	protected boolean processSample(ParsableByteArray data, long pts)
			throws com.google.android.exoplayer2.ParserException {
		int nameType = data.readUnsignedByte();
		if (nameType != AMF_TYPE_STRING) {
			throw com.google.android.exoplayer2.ParserException.createForMalformedContainer(
					"Script data name is not a string: " + nameType, null);
		}
		// A script atom with another name, nothing after its name, or a value that isn't an ECMA
		// array is skipped without error.
		if (!NAME_METADATA.equals(readAmfString(data)) || data.bytesLeft() == 0
				|| data.readUnsignedByte() != AMF_TYPE_ECMA_ARRAY) {
			return false;
		}
		Map<String, Object> metadata = readAmfEcmaArray(data);

		Object duration = metadata.get(KEY_DURATION);
		// AMF numbers are doubles in seconds: 12.5 becomes 12,500,000 µs.
		if (duration instanceof Double && (Double) duration > 0.0) {
			durationUs = (long) ((Double) duration * C.MICROS_PER_SECOND);
		}

		Object keyframes = metadata.get(KEY_KEYFRAMES);
		if (keyframes instanceof Map) {
			Object positions = ((Map<?, ?>) keyframes).get(KEY_FILE_POSITIONS);
			Object times = ((Map<?, ?>) keyframes).get(KEY_TIMES);
			// Lists of different lengths are ignored, so positions and times always pair up by
			// index.
			if (positions instanceof List && times instanceof List
					&& ((List<?>) positions).size() == ((List<?>) times).size()) {
				readIndex((List<?>) positions, (List<?>) times);
			}
		}
		return false;
	}

	// The index is kept only when every entry is a number, so both arrays stay the same length.
	private void readIndex(List<?> positions, List<?> times) {
		int count = positions.size();
		long[] newPositions = new long[count];
		long[] newTimesUs = new long[count];
		for (int i = 0; i < count; i++) {
			Object position = positions.get(i);
			Object time = times.get(i);
			if (!(position instanceof Double) || !(time instanceof Double)) {
				return;
			}
			// The Double is unboxed, then truncated: a file position of 1234.0 becomes 1234.
			newPositions[i] = (long) (double) (Double) position;
			// Times are seconds: 2.5 becomes 2,500,000 µs.
			newTimesUs[i] = (long) ((Double) time * C.MICROS_PER_SECOND);
		}
		chunkPositions = newPositions;
		chunkTimesUs = newTimesUs;
	}

	private static String readAmfString(ParsableByteArray data) {
		// Short strings carry a 16-bit unsigned length, so at most 65,535 bytes; long strings use
		// the 32-bit length read in readAmfData.
		int length = data.readUnsignedShort();
		return data.readString(length);
	}

	private static Object readAmfData(ParsableByteArray data, int type)
			throws com.google.android.exoplayer2.ParserException {
		switch (type) {
			case AMF_TYPE_NUMBER:
				return data.readDouble();
			case AMF_TYPE_BOOLEAN:
				// Any byte other than 1 reads as false.
				return data.readUnsignedByte() == 1;
			case AMF_TYPE_STRING:
				return readAmfString(data);
			case AMF_TYPE_OBJECT:
				return readAmfObject(data);
			case AMF_TYPE_ECMA_ARRAY:
				return readAmfEcmaArray(data);
			case AMF_TYPE_NULL:
			case AMF_TYPE_UNDEFINED:
				return null;
			case AMF_TYPE_STRICT_ARRAY:
				// Strict arrays have an exact count and no end marker; each element has its own
				// type byte, so nested values recurse.
				int count = data.readUnsignedIntToInt();
				List<Object> list = new ArrayList<>(count);
				for (int i = 0; i < count; i++) {
					list.add(readAmfData(data, data.readUnsignedByte()));
				}
				return list;
			case AMF_TYPE_DATE:
				// AMF dates are milliseconds since the epoch stored as a double.
				Date date = new Date((long) data.readDouble());
				data.skipBytes(2); // Time zone offset, unused.
				return date;
			case AMF_TYPE_LONG_STRING:
				return data.readString(data.readUnsignedIntToInt());
			// An unknown type has no known length, so nothing after it can be found and the whole
			// parse fails.
			default:
				throw com.google.android.exoplayer2.ParserException.createForMalformedContainer(
						"AMF0 type not supported: " + type, null);
		}
	}

	private static Map<String, Object> readAmfEcmaArray(ParsableByteArray data)
			throws com.google.android.exoplayer2.ParserException {
		// The entry count is only a hint; the end marker closes the array as it closes an object.
		data.skipBytes(4);
		return readAmfObject(data);
	}

	// Reads name/value pairs up to the end marker (an empty name, then type 9) or the atom's end.
	private static Map<String, Object> readAmfObject(ParsableByteArray data)
			throws com.google.android.exoplayer2.ParserException {
		Map<String, Object> map = new HashMap<>();
		// Without an end marker the loop stops when the atom runs out, so a truncated object still
		// returns the entries read so far.
		while (data.bytesLeft() > 0) {
			String key = readAmfString(data);
			int type = data.readUnsignedByte();
			if (type == AMF_TYPE_END_MARKER) {
				break;
			}
			map.put(key, readAmfData(data, type));
		}
		return map;
	}
}
