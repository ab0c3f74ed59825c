package media.extractor;

import errors.ExtractorException;

import common.ParsableByteBuffer;

import media.Track;

/**
 * Filters FLV frames.
 */
abstract class FrameFilter {

	protected final Track validator;

	protected FrameFilter(Track validator) {
		this.validator = validator;
	}

	/**
	 * Accept the frame or not.
	 */
	public final boolean accept (ParsableByteBuffer data, long pts) throws ExtractorException {
		// processSample runs only when checkHeader accepts, and the result is false otherwise.
		return checkHeader(data) && processSample(data, pts);
	}

	protected abstract boolean checkHeader(ParsableByteBuffer data) throws ParserException;
	protected abstract boolean processSample(ParsableByteBuffer data, long pts) throws ExtractorException;

	/**
	 * Signals that there is an error with data in an FLV frame, resulting in the frame being
	 * unable to be parsed.
	 */
	public static final class ParserException extends ExtractorException {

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
