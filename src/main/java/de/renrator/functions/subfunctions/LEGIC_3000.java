package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.GlobalParameters;

public class LEGIC_3000
{

	/**
	 * Returns the UID of the tag
	 * @param _comm The communication interface
	 * @return The UID of the tag
	 * @throws MssException The global MssException
	 */
	public static byte[] readUID(CommunicationInterface _comm) throws MssException
	{
		// The command is sent with no data bytes.
		byte[] bToSend = null;
		
		// Send the Frame
		byte[] byteRx = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(
				(byte) 113, bToSend, 
				null, null), _comm.isBtInterface(), false);

		if (byteRx == null)
			throw new CommunicationException();
		else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(byteRx) == 0)
		{
			// A successful answer always sets the tag type to 244, replacing whatever was stored
			// before.
			GlobalParameters.mTagType = 244;
			return RFIDFunctions_3000.mProtocol_3000.getDataBytes(byteRx);
		}
		else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(byteRx) != 36)
		{
			// Result 36 falls through to null, and every other non-zero result throws.
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(byteRx));
		}
		
		return null;
	}


}
