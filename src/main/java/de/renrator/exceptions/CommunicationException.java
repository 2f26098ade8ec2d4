package de.renrator.exceptions;

/**
 * Thrown when the reader gives no (valid) answer: nothing received, a frame that fails its
 * checks, or too few data bytes.
 */
public class CommunicationException extends MssException {

	private static final long serialVersionUID = 4127986532175930841L;

	public CommunicationException() {
		super();
	}
}
