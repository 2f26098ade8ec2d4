/*
 * Lists the UIDs of the ISO14443B tokens in range from a LEGIC OS40 transponder search with
 * selector 0x03. readUIDs_Bytes returns the raw answer, or null when the search fails or finds
 * nothing, and sets GlobalParameters.mTagType on success; readUIDs parses that answer into a list.
 */
package de.renrator.functions.subfunctions;

import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.CommandAnswerInfo;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.TagTypesEnum;

import java.util.ArrayList;
import java.util.List;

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
			// The answer holds a count byte, then one length byte and that many UID bytes per
			// token: {2, 2, a, b, 1, c} gives UIDs {a, b} and {c}.
			int uidcount = ta[0];
			int pointer = 1;
			try{
				for(int i=0;i<uidcount;i++)
				{
					byte[] uid = new byte[ta[pointer]];
					for(int j=0;j<ta[pointer];j++)
					{
						uid[j] = ta[j+pointer+1];
					}
					uids.add(uid);
					pointer = pointer + ta[pointer] + 1;
				}
			}
			catch(Exception e)
			{
				// If the answer is shorter than its length bytes claim, the UIDs parsed so far are
				// returned.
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
			// A first data byte of 0 is a token count of zero.
			if(ca.getData()[0]==0)
				return null;
			else
			{
				GlobalParameters.mTagType = TagTypesEnum.ISO14443B;
				return ca.getData();
			}
		}
		else
			return null;
	}
}
