/*
 * Base checked exception whose toString returns the given reason, else Throwable's default text;
 * the reason never reaches super, so getMessage is null.
 */
package de.renrator.exceptions;

@SuppressWarnings("unused")
public class MssException extends Exception {
	
	private static final long serialVersionUID = -8113909240730500259L;
	
	private final String reason;
	
	public MssException() {
		this.reason = null;
	}
	
	public MssException(String _reason) {
		this.reason = _reason;
	}
	
	@Override
	public String toString() {
		if (reason != null) {
			return reason;
		}
		return super.toString();
	}
}
