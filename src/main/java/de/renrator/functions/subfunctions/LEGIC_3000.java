package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDGroup_3000;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.TagTypesEnum;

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
		// Send the Frame; the command is sent with no data bytes
		byte[] byteRx = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(
				CMDGroup_3000.LEGIC_ReadUID, null, 
				null, null), _comm.isBtInterface(), false);

		if (byteRx == null)
			throw new CommunicationException();
		else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(byteRx) == 0)
		{
			// A successful answer always sets the tag type to LEGIC, replacing whatever was stored
			// before.
			GlobalParameters.mTagType = TagTypesEnum.LEGIC;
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
