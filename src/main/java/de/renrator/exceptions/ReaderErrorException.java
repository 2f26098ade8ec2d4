/*
 * Exception carrying a numeric reader error code, which toString prints in hex.
 */
package de.renrator.exceptions;

public class ReaderErrorException extends MssException {

	private static final long serialVersionUID = -246926407128791215L;

	private final int errorNumber;
	
	public ReaderErrorException(int _errorNumber) {
		super();
		errorNumber = _errorNumber;
	}

	public ReaderErrorException(byte _errorNumber) {
		super();
		errorNumber = _errorNumber;
	}
	
	public int getErrorNumber() {
		return errorNumber;
	}
	
	@Override
	public String toString() {
		// Only the low byte is shown, as two uppercase digits: adding 0x100 forces a leading digit
		// that substring drops, so 5 gives 0x05 and -1 gives 0xFF.
		return "Reader error: 0x" + Integer.toString((errorNumber&0xFF)+0x100, 16).substring(1).toUpperCase();
	}
}
