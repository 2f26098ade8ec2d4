package de.renrator.service_control;

/**
 * Enum type with values that indicate the state of the FW update process.
 * 
 */
public enum FwUpdateProcessState {

	/**
	 * ERROR, ERROR_ReaderNotCompatible, CANCELLED and COMPLETED end the process.
	 */
	ERROR,
	ERROR_ReaderNotCompatible,
	CANCELLED,
	
	PortOpened,
	CheckingReader,
	ReaderFound,
	Preparations,
	
	PreparingMemory,
	WritingData,
	CheckingWrittenData,
	TriggeringInternalReaderProcess,
	CheckingCompletion,
	
	COMPLETED

}
