/*
 * Reads a UHF tag's EPC through the 3000 protocol and turns reader replies into data, null or
 * exceptions. read_UhfUid reads bank 1 and wraps the EPC in a UHF_TagUII.
 */
package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDGroup_3000;
import de.renrator.utils.UHF_TagUII;

public class DualHfUhf_3000 {
	public static byte[] read_UhfEPC(final CommunicationInterface _comm,
			byte memBank) throws MssException {
		// The EM4423 EPC read is sent with the memory bank as its only data byte.
		byte[] cmdToSend = RFIDFunctions_3000.mProtocol_3000
				.getCommandToSend(CMDGroup_3000.EM4423_ReadEpc, null,
						new byte[] { memBank }, null);
		// A missing reply raises CommunicationException. A result of 0 returns the data, result 36
		// returns null so callers can keep polling, and any other code becomes a
		// ReaderErrorException carrying that code.
		byte[] recBytes = _comm.sendAndReceive(cmdToSend,
				_comm.isBtInterface(), false);
		if (null != recBytes) {
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(recBytes) == 0) {
				return RFIDFunctions_3000.mProtocol_3000.getDataBytes(recBytes);
			} else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(recBytes) == 36) {
				// No tag found
				return null;
			} else {
				throw new ReaderErrorException(
						RFIDFunctions_3000.mProtocol_3000.getResultByte(recBytes));
			}
		} else {
			throw new CommunicationException();
		}
	}


	public static UHF_TagUII read_UhfUid(CommunicationInterface _comm) throws MssException {
		// A null EPC, meaning no tag was found, passes through as null.
		byte[] epc = read_UhfEPC(_comm, (byte) 1);
		if (epc != null) {
			return new UHF_TagUII(epc);
		}
		return null;
	}
	
}
