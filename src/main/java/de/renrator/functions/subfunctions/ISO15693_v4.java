/*
 * Reads an ISO15693 UID with the v4 protocol by sending HF_ISO15693_UID with GET. On result 0 it
 * stores the tag type derived from the UID in GlobalParameters.mTagType and returns the UID bytes.
 */
package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.RFIDFunctions_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDList_v4;
import de.renrator.protocoldefinitions.StdParams_v4;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.TagParameters;

public class ISO15693_v4
{
	/**
	 * Reads UID of an ISO15693 Tag<br>
	 * @param _comm The interface
	 * @return The UID
	 * @throws MssException 
	 */
	public static byte[] readUID(CommunicationInterface _comm) throws  MssException
	{
		// Send Request and receive answer
		byte[] byteRx = _comm.sendAndReceive(
					RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x50, 
							CMDList_v4.HF_ISO15693_UID, StdParams_v4.GET, null)
					, _comm.isBtInterface(), false);
		
		// No answer throws CommunicationException. Result 36 returns null, and any other nonzero
		// result throws ReaderErrorException carrying that byte.
		if (byteRx == null)
			throw new CommunicationException();
	
		else if (RFIDFunctions_v4.mProtocol_v4.getResultByte(byteRx) == 0)
		{
			GlobalParameters.mTagType = TagParameters.identifyTagISO15693Type(RFIDFunctions_v4.mProtocol_v4.getDataBytes(byteRx), false);
			return RFIDFunctions_v4.mProtocol_v4.getDataBytes(byteRx);
		}
		
		else if (RFIDFunctions_v4.mProtocol_v4.getResultByte(byteRx) != 36)
		{
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(byteRx));
		}
		else
			return null;
	}
}
