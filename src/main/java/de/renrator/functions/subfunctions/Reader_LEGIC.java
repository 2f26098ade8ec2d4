/*
 * Reader-level helpers for a LEGIC reader that call the LEGIC_DIRECT_OS40 commands and act on the
 * result code in each CommandAnswerInfo. getIDB and getApplState throw ReaderErrorException on a
 * nonzero result, while setIDB and setApplState return false instead.
 */
package de.renrator.functions.subfunctions;

import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.CommandAnswerInfo;
import de.renrator.utils.ReaderIDInfo;

public class Reader_LEGIC {

	/**
	 * Reads the LEGIC Reader ID from IDB entry 2
	 */
    public static ReaderIDInfo readReaderID(CommunicationInterface _comm) throws MssException
    {
		byte[] data = getIDB(_comm, (byte)2);
		
		// The first two bytes of IDB entry 2 are dropped and the rest becomes the ReaderIDInfo
		// payload; e.g. 10 bytes of entry data give an 8-byte ID.
		byte[] idbvalue = new byte[data.length-2];
		
		// Extract IDB value
		System.arraycopy(data, 2, idbvalue, 0, data.length-2);
		
		return new ReaderIDInfo(idbvalue);
    } 
	
    /**
     * read current application state
     */
	public static byte getApplState(CommunicationInterface _comm) throws MssException {
		
		// applState is called with state byte 0, and only the first data byte of a successful
		// answer is returned.
		CommandAnswerInfo applstate = LEGIC_DIRECT_OS40.applState(_comm, (byte)0);
		
		if(applstate.getResult() == 0)
		{
			return applstate.getData()[0];
		} else {
			throw new ReaderErrorException(applstate.getResult());
		}
	}
	
    /**
     * set application state
     */
	public static boolean setApplState(CommunicationInterface _comm, byte _state) throws MssException 
	{	
		return LEGIC_DIRECT_OS40.applState(_comm, _state).getResult() == 0;	
	}
	
	/**
	 * Write an entry in the IDB
	 */
	public static boolean setIDB(CommunicationInterface _comm, byte _idbNum, byte[] _data) throws MssException {
			
		return LEGIC_DIRECT_OS40.setIDB(_comm, _idbNum, _data).getResult() == 0;
	}
	
	/**
	 * Get the value of the addressed IDB entry
	 */
	public static byte[] getIDB(CommunicationInterface _comm, byte _idbNum) throws MssException {
			
			CommandAnswerInfo idbresp = LEGIC_DIRECT_OS40.getIDB(_comm, _idbNum);
			
			if(idbresp.getResult() == 0)
			{
				return idbresp.getData();
			} else {
				throw new ReaderErrorException(idbresp.getResult());
			}
	}
}
