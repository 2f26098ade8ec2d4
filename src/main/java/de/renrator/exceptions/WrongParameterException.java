/*
 * Parameter-error variant of MssException with its own reason field; with no reason, toString
 * falls through MssException, whose reason is null, to just the class name.
 */
package de.renrator.exceptions;

@SuppressWarnings("unused")
public class WrongParameterException extends MssException {
	
	private static final long serialVersionUID = 2091211328637428156L;
	
	private final String reason;
	
	public WrongParameterException() {
		this.reason = null;
	}
	
	public WrongParameterException(String _reason) {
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
