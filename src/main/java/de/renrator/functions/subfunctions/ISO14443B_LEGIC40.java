package de.renrator.functions.subfunctions;

import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.CommandAnswerInfo;
import de.renrator.utils.GlobalParameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists UIDs from the answer of LEGIC_DIRECT_OS40.searchTxp.
 */
public class ISO14443B_LEGIC40 {
	
	//-------------------------------------------------------------------------------
	// read the UIDs of all tokens in range
	//-------------------------------------------------------------------------------
	public static List<byte[]> readUIDs(CommunicationInterface _comm) throws MssException
	{
		List<byte[]> uids = new ArrayList<byte[]>();
		byte[] ta = ISO14443B_LEGIC40.readUIDs_Bytes(_comm);
		
		if(ta!=null)
		{
			// Layout: a count byte, then for each UID a length byte followed by that many bytes.
			// For example, {2, 3,a,b,c, 2,d,e} yields two UIDs.
			int uidcount = (int)ta[0];
			int pointer = 1;
			// Truncated data, or a length byte above 127 that turns negative, throws inside the
			// loop. The UIDs parsed so far are returned.
			try{
				for(int i=0;i<uidcount;i++)
				{
					byte[] tmp = new byte[(int)ta[pointer]];
					for(int j=0;j<(int)ta[pointer];j++)
					{
						tmp[j] = (byte)ta[j+pointer+1];
					}
					uids.add(tmp);
					pointer = pointer + ta[pointer] + 1;
				}
			}
			catch(Exception e)
			{
				return uids;
			}
		}
		return uids;
	}
	//-------------------------------------------------------------------------------
	// read the UIDs of all tokens in range (byte format analyze Outside the class!)
	//-------------------------------------------------------------------------------
	public static byte[] readUIDs_Bytes(CommunicationInterface _comm) throws MssException
	{
		CommandAnswerInfo ca = LEGIC_DIRECT_OS40.searchTxp(_comm, (byte)0x03);
		if(ca.getResult() == 0)
		{
			// A first byte of 0, the UID count, means no token and returns null, as does any
			// nonzero result.
			if(ca.getData()[0]==0)
				return null;
			else
			{
				GlobalParameters.mTagType = 0xFA;
				return ca.getData();
			}
		}
		else
			return null;
	}
}
