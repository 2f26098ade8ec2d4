/*
 * Turns the reader's transponder search answer into a list of UIDs. readUIDs_Bytes runs the search
 * command and returns the raw answer. It also sets the shared GlobalParameters.mTagType to LEGIC
 * whenever at least one transponder answered. readUIDs then parses that answer as a count byte
 * followed by length-prefixed UIDs.
 */
package de.renrator.functions.subfunctions;

import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.CommandAnswerInfo;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.TagTypesEnum;

import java.util.ArrayList;
import java.util.List;

public class LEGIC_RF_LEGIC40
{
	/** 
	 * Read a collection of UIDs from tag list.
	 */
	public static List<byte[]> readUIDs(CommunicationInterface _comm) throws MssException
	{
		List<byte[]> rUIDList = new ArrayList<byte[]>();
		byte[] uidsArray = LEGIC_RF_LEGIC40.readUIDs_Bytes(_comm);
		if(uidsArray != null)
		{
			int transponderCount = uidsArray[0];
			int off = 1;
			for(int i = 0; i < transponderCount; i++)
			{
				try
				{
					// Each entry is a size byte followed by that many UID bytes. Example: answer
					// {2, 4, a, b, c, d, 7, ...} gives a 4-byte UID from offsets 2 to 5, then off
					// moves from 1 to 6 and a 7-byte UID follows, leaving off at 14.
					byte uidSize = uidsArray[off];
					byte[] uid = new byte[uidSize];
					for(int j = 0; j < uidSize; j++)
					{
						uid[j] = uidsArray[off+j+1]; // +1 wg. size byte
					}
					rUIDList.add(uid);
					off += uidsArray[off]+1; // +1 wg. size byte
				}
				catch(Exception e)
				{
					// A truncated answer throws here. Parsing stops, and the UIDs already
					// collected are still returned.
					e.printStackTrace();
					break;
				}
			}
		}
		return(rUIDList);
	}
	
	
	/** 
	 * Read the raw search answer containing the UIDs.
	 */
	public static byte[] readUIDs_Bytes(CommunicationInterface _comm) throws MssException
	{
		// Get all available TXP
		CommandAnswerInfo searchAnswerInfo = LEGIC_DIRECT_OS40.searchTxp(_comm, (byte)0);
		if(searchAnswerInfo.getResult() == 0)
		{
			// A leading count of zero yields null, which readUIDs turns into an empty list.
			if(searchAnswerInfo.getData()[0] == 0) // no transponder found
			{
		    	return(null);
			}
			GlobalParameters.mTagType = TagTypesEnum.LEGIC;
			return(searchAnswerInfo.getData());				
		}
		return(null);
	}
	
	
}
