package media.extractor;

import com.google.android.exoplayer2.util.ParsableByteArray;

import com.google.android.exoplayer2.extractor.TrackOutput;

/**
 * Filters FLV frames.
 */
abstract class FrameFilter {

	protected final TrackOutput output;

	protected FrameFilter(TrackOutput output) {
		this.output = output;
	}

	/**
	 * Accept the frame or not.
	 */
	public final boolean accept (ParsableByteArray data, long pts) throws com.google.android.exoplayer2.ParserException {
		// processSample runs only when checkHeader accepts, and the result is false otherwise.
		return checkHeader(data) && processSample(data, pts);
	}

	protected abstract boolean checkHeader(ParsableByteArray data) throws ParserException;
	protected abstract boolean processSample(ParsableByteArray data, long pts) throws com.google.android.exoplayer2.ParserException;

	/**
	 * Signals that there is an error with data in an FLV frame, resulting in the frame being
	 * unable to be parsed.
	 */
	public static final class ParserException extends com.google.android.exoplayer2.ParserException {

		/**
		 * Creates an instance.
		 *
		 * @param message The detail message.
		 */
		public ParserException(String message) {
			super(message, null, false, 1);
		}

	}

}
