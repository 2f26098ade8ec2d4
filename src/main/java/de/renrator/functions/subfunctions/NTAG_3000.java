/*
 * Sends NTAG commands through Transparent_3000.execute, always with the same fixed parameter set,
 * and interprets the raw answers. A null answer from the transparent call is treated as a
 * communication failure in both methods.
 */
package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.NTAG_VersionInfo;

public class NTAG_3000
{
	/** 
	 * Password authentication with an NTAG.
	 * 
	 * Returns the first two answer bytes as a number.
	 */
	public static int NTAG_PasswordAuth(CommunicationInterface _comm, byte[] _password) throws MssException
	{
		if(_password.length < 4)
		{
			throw(new IllegalArgumentException("Not enough password bytes"));
		}
		// Only the first four password bytes are sent after the 0x1B command byte; any further
		// bytes are ignored.
		byte[] passwordAuthTransparentResponse = Transparent_3000.execute(_comm, (byte)2, (byte)2, (byte)2, (byte)2, (byte)0, (byte)10,
				null, new byte[]{0x1B, _password[0], _password[1], _password[2], _password[3]});
		if(passwordAuthTransparentResponse == null)
		{
			throw(new CommunicationException());
		}
		// The first two answer bytes are combined big-endian. Example: an answer starting {0x12,
		// 0x34} returns 0x1234, which is 4660.
		return(((passwordAuthTransparentResponse[0]&0xFF)<<8) + (passwordAuthTransparentResponse[1]&0xFF));
	}

	
	/** 
	 * Readout version information of an NTAG.
	 */
	public static NTAG_VersionInfo NTAG_GetVersion(CommunicationInterface _comm) throws MssException
	{
		byte[] getVersionAuthTransparentResponse = Transparent_3000.execute(_comm, (byte)2, (byte)2, (byte)2, (byte)2, (byte)0, (byte)10,
				null, new byte[]{0x60});
		if(getVersionAuthTransparentResponse == null)
		{
			throw(new CommunicationException());
		}
		// Fewer than 8 answer bytes are rejected with reader error 36 before any parsing happens.
		if(getVersionAuthTransparentResponse.length < 8)
		{
			throw(new ReaderErrorException(36));
		}
		// The whole answer array is passed on for NTAG_VersionInfo to decode.
		return(new NTAG_VersionInfo(getVersionAuthTransparentResponse));
	}
	
}
