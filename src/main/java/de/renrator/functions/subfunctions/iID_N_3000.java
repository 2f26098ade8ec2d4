package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDGroup_3000;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.TagTypesEnum;

/**
 * Static helper for this tag family, with the same command building and result handling as
 * iID_L_3000.
 */
public class iID_N_3000 {
	
	/**
	 * Read ROC and set the tag type on success
	 * 
	 * @param _comm, communication interface
	 * @return data bytes of the answer, null on result 0x24
	 * @throws MssException
	 */
	public static byte[] readROC(CommunicationInterface _comm) throws MssException {
		
		// Result 0 sets the shared GlobalParameters.mTagType to ARIO, replacing any value set
		// earlier. 0x24 gives null, and other results throw ReaderErrorException.
		byte[] cmd = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_N_ReadROC, null, null, null);
		byte[] rcv = _comm.sendAndReceive(cmd,_comm.isBtInterface(),false);
		
		if(rcv == null)
			throw new CommunicationException();
		
		if(RFIDFunctions_3000.mProtocol_3000.getResultByte(rcv) == 0) {
			GlobalParameters.mTagType = TagTypesEnum.ARIO;
			return RFIDFunctions_3000.mProtocol_3000.getDataBytes(rcv);
		} else if(RFIDFunctions_3000.mProtocol_3000.getResultByte(rcv)==0x24) {
			return null;
		} else
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(rcv));
	}
	

}
