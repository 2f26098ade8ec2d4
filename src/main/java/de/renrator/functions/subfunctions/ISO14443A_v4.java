package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.RFIDFunctions_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDList_v4;
import de.renrator.protocoldefinitions.StdParams_v4;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.TagTypesEnum;

/**
 * Class to communicate with ISO14443A tags.
 */
public class ISO14443A_v4
{
	
	/**
	 * Sends a <b>Get UID</b> command to the RFID reader device and reads the UID of an ISO14443A tag. 
	 * @param _comm Communication interface instance
	 * @return UID as byte array
	 * @throws MssException
	 */
	public static byte[] readUID(CommunicationInterface _comm) throws MssException
	{
		byte[] response = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x50, CMDList_v4.HF_ISO14443A_UID, StdParams_v4.GET, null), _comm.isBtInterface(), false);

		if (response == null)
		{
			throw new CommunicationException();
		}

		// Result 36 gives null, and other non-zero results throw.
		if (RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == 0)
		{
			// The ISO 14443A tag type is stored globally for later TagParameters lookups.
			GlobalParameters.mTagType = TagTypesEnum.ISO14443A;
			return RFIDFunctions_v4.mProtocol_v4.getDataBytes(response);
		}
		else if (RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == 36)
		{
			return null;
		}
		else
		{
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
		}
	}
	
	
}
