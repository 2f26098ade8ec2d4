package de.renrator.service_control;

/**
 * Interface for callbacks, that are informed about the update's progress
 * 
 */

public interface FwUpdateCallback {
	/**
	 * Called from the detection and update worker threads, not from the thread that created the
	 * control.
	 */
	public void processUpdate(FwUpdateProcessInfo info);
}
