package de.renrator.service_control;

/**
 * Class with information about the progress of the firmware update process.
 * 
 */

public class FwUpdateProcessInfo {

	private final FwUpdateProcessState state;
	private final int progressPercentage;
	private final Object extraObject;
	private final String extraDescription;

	/**
	 * Milestones in ascending order: 1 and 2 for detection, 3 to 6 and 10 for preparations, 15,
	 * 20, 50 and 80 for the flash stages, and 100 for every end state.
	 */
	protected static final int PercOpened = 1;
	protected static final int PercFound = 2;

	protected static final int PercCompleted = 100;

	protected static final int PercFlashRead = 80;
	protected static final int PercFlashWritten = 50;
	protected static final int PercFlashDelete = 20;
	protected static final int PercFlashAccessEnable = 15;

	protected static final int PercPreparationsCompleted = 10;
	protected static final int PercPreparationsStopScript = 6;
	protected static final int PercPreparationsOrganizeData = 5;
	protected static final int PercPreparationsGetDataFromRff = 4;
	protected static final int PercPreparationsCheckRff = 3;

	/**
	 * Constructor
	 * 
	 * @param _state
	 *            the state of the process
	 * @param _percentage
	 *            the current progress in percent
	 */
	FwUpdateProcessInfo(final FwUpdateProcessState _state, final double _percentage) {
		state = _state;
		// Truncated toward zero, so 16.67 becomes 16.
		progressPercentage = (int) _percentage;
		extraObject = null;
		// Empty rather than null when no description is given.
		extraDescription = "";
	}

	/**
	 * Constructor
	 * 
	 * @param _state
	 *            the state of the process
	 * @param _percentage
	 *            the current progress in percent
	 * @param _extraObject
	 *            the extra object to be transported with the information
	 * @param _extraDescription
	 *            the extra description string to be transported with the
	 *            information
	 */
	FwUpdateProcessInfo(
			final FwUpdateProcessState _state,
			final double _percentage,
			final Object _extraObject,
			final String _extraDescription) {
		state = _state;
		progressPercentage = (int) _percentage;
		extraObject = _extraObject;
		extraDescription = _extraDescription;
	}

	/**
	 * Get the current state of the update process
	 * 
	 * @return the {@link FwUpdateProcessState} value
	 */
	public FwUpdateProcessState getState() {
		return state;
	}

	/**
	 * Get the current progress percentage that is between 0 [%] and 100 [%]
	 * 
	 * @return the progress in percent
	 */
	public int getProgressPercentage() {
		return progressPercentage;
	}

	/**
	 * Get the last extra object that was passed with this update info
	 * 
	 * @return the extra object, may be null
	 */
	public Object getExtraObject() {
		return extraObject;
	}

	/**
	 * Get the string sent together with the update
	 * 
	 * @return the extra description
	 */
	public String getExtraDescription() {
		return extraDescription;
	}

}
