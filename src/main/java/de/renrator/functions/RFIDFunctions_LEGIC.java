/*
 * Adapts a LEGIC reader, reached over serial, Bluetooth, BLE or USB, to the RFIDFunctionsInterface
 * used by the rest of the program. Settings such as port name, timeout, system mask, interface
 * type, page, tag type and the chosen command set live in static fields of GlobalParameters, so
 * any other code reading those fields shares them. Each tag or reader operation first calls
 * ensureReaderReady, which probes the reader once and picks between the LEGIC40 and LEGIC50
 * subfunction classes. Tag operations then retry the enabled search or access groups in a fixed
 * order until one succeeds or the time limit runs out. A caller sets the port name, calls
 * initialize, works with tags, and calls terminate to disconnect.
 */
package de.renrator.functions;

import android.content.Context;

import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.communication.ANDBLE;
import de.renrator.communication.ANDBT;
import de.renrator.communication.ANDSER;
import de.renrator.communication.ANDSER_ITG600;
import de.renrator.communication.ANDUSB;
import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.subfunctions.ISO14443A_LEGIC40;
import de.renrator.functions.subfunctions.ISO14443A_LEGIC50;
import de.renrator.functions.subfunctions.ISO14443B_LEGIC40;
import de.renrator.functions.subfunctions.ISO14443B_LEGIC50;
import de.renrator.functions.subfunctions.ISO15693_LEGIC40;
import de.renrator.functions.subfunctions.ISO15693_LEGIC50;
import de.renrator.functions.subfunctions.LEGIC_FS_LEGIC40;
import de.renrator.functions.subfunctions.LEGIC_FS_LEGIC50;
import de.renrator.functions.subfunctions.LEGIC_RF_LEGIC40;
import de.renrator.functions.subfunctions.LEGIC_RF_LEGIC50;
import de.renrator.functions.subfunctions.Reader_LEGIC;
import de.renrator.functions.subfunctions.Reader_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.interfaces.RFIDFunctionsInterface;
import de.renrator.protocols.Protocol_LEGIC;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.PortTypeEnum;
import de.renrator.utils.ProtocolTypeEnum;
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.ReaderModeInfo;
import de.renrator.utils.ReaderModesEnum;
import de.renrator.utils.SystemMaskEnum;
import de.renrator.utils.TagParameters;
import de.renrator.utils.TagTypesEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * LEGIC Protocol Interface
 */

public class RFIDFunctions_LEGIC implements RFIDFunctionsInterface
{
	public static final Protocol_LEGIC mProtocol_LEGIC = new Protocol_LEGIC();
	
	/**
	 * Set by initialize and cleared by terminate; isConnected and isConnecting only ask the link
	 * while it is true.
	 */
	private boolean connected = false;
	private final CommunicationInterface comm;
	/**
	 * Caches a successful probe by ensureReaderReady, so the ID block is read once per connection;
	 * volatile so a value written by one thread is seen by others.
	 */
	private volatile boolean  readerReady = false;


	/**
	 * This is the default constructor of the LEGIC Protocol
	 * @param _appContext - application context
	 * @param _portType - Port Type
	 */
	public RFIDFunctions_LEGIC(Context _appContext, int _portType)
	{
		// Chooses the link implementation; any other port type throws before comm is assigned, so
		// no object is built.
		switch(_portType)
		{
		// Set Android Serial Interface Object
		case PortTypeEnum.Serial:
			comm = new ANDSER(_appContext);
			break;
        // Set Android Serial Interface Object for ITG600
        case PortTypeEnum.Serial_ITG600:
            comm = new ANDSER_ITG600(_appContext);
            break;
			// Set Android Bluetooth Interface Object
		case PortTypeEnum.Bluetooth:
			comm = new ANDBT();
			break;
			// Set Android BLE Interface Object
		case PortTypeEnum.BluteoothLE:
			comm = new ANDBLE(_appContext);
			break;
			// Set Android USB Interface Object
		case PortTypeEnum.USB:
			comm = new ANDUSB(_appContext);
			break;
		default: // Port Type not supported
			throw new IllegalArgumentException("Port Type not supported");
		}
		// These defaults are written into the shared GlobalParameters and the link, so creating an
		// instance overwrites an interface type set earlier.
		setInterfaceType(1356); // default interface type
		comm.setBaudrate(115200); // default baudrate for LEGIC
	}

	// uses the given communication interface
	RFIDFunctions_LEGIC(CommunicationInterface _comm)
	{
		// Leaves the interface type in GlobalParameters and the link's baud rate as they are.
		comm = _comm;
	}

	@Override
	public void initialize() throws MssException
	{
		if (comm != null)
		{
			// Uses the port name stored by setPortName; connected becomes true only if connect
			// returns without throwing.
			comm.connect(GlobalParameters.mPortName);
			connected = true;
		}
	}

	@Override
	public boolean isConnected()
	{
		// Needs both an earlier initialize and the link reporting itself connected.
		if (comm != null && connected)
			return comm.isConnected();
		else
			return false;
	}

	@Override
	public boolean isConnecting()
	{
		if (comm != null && connected)
			return comm.isConnecting();
		else
			return false;
	}

	@Override
	public void terminate()
	{
		if (comm != null)
		{
			comm.disconnect();
			connected = false;
			// the next initialize may reach another reader, which is probed again
			readerReady = false;
		}
	}

	@Override
	public CommunicationInterface getCommunicationHandle()
	{
		return comm;
	}

	@Override
	public void setPortName(String _portName)
	{
		// Stored statically, so it takes effect at the next initialize of any instance.
		GlobalParameters.mPortName = _portName;
	}

	@Override
	public String getPortName()
	{
		return GlobalParameters.mPortName;
	}

	@Override
	public void setTimeout(int _timeout)
	{
		// Used as the retry window in milliseconds for identify and the badge reads, and as the
		// base of the read and write limits.
		GlobalParameters.mFunctionsTimeout = _timeout;
	}

	@Override
	public int getTimeout()
	{
		return GlobalParameters.mFunctionsTimeout;
	}

	@Override
	public long getSystemMask()
	{
		return GlobalParameters.mSystemMask;
	}

	@Override
	public void setSystemMask(long _systemMask)
	{
		// Its group bits decide which searches and accesses identify, readBytes and writeBytes
		// attempt; a mask with none of those bits makes them loop idly until the time limit.
		GlobalParameters.mSystemMask = _systemMask;
	}

	@Override
	public int getInterfaceType()
	{
		return GlobalParameters.mInterfaceType;
	}

	@Override
	public void setInterfaceType(int _interfaceType)
	{
		GlobalParameters.mInterfaceType = _interfaceType;
	}

	@Override
	public int getProtocolType()
	{
		// Reports Protocol_LEGIC even when ensureReaderReady has chosen the LEGICOS50 command set;
		// setProtocolType below ignores its argument, since the set comes from the reader's ID
		// block.
		return ProtocolTypeEnum.Protocol_LEGIC;
	}

	@Override
	public void setProtocolType(int protocolType)
	{

	}

	@Override
	public void setPage(int _page)
	{
		GlobalParameters.mPage = _page;
	}

	@Override
	public int getPage()
	{
		return GlobalParameters.mPage;
	}

	@Override
	public String getTagParameters()
	{
		byte [] abyUID = null;

		try 
		{
			// Runs a full identify, which also stores the tag type used below; an MssException
			// from it is only printed and leads to a null result.
			abyUID = identify();
		} 
		catch (MssException e) 
		{
			e.printStackTrace();
		}

		if(abyUID != null)
		{
			TagParameters tagParams = new TagParameters(GlobalParameters.mTagType);
			// Result is "UID: " plus the hex UID, a blank line, then the parameter text for the
			// tag type stored by identify.
			return "UID: " + HelperFunctions.bytesToHexStr(abyUID) + "\n" + "\n" + tagParams.toString();
		}

		return null;

	}

	@Override
	public boolean setAutoOff(int autoOff)
	{
		// LEGIC communication does not have AutoOff
		return false;
	}

	@Override
	public int getTagMaxLength()
	{
		// Depends on the tag type stored by the last identify, not on a fresh tag search.
		TagParameters tagParams = new TagParameters(GlobalParameters.mTagType);
		return tagParams._imaxlength;
	}

	@Override
	public ReaderIDInfo readReaderID()
	{
		// Stays null when the reader fails ensureReaderReady, since that MssException is caught
		// and printed below.
		ReaderIDInfo result = null;

		try
		{
			// check if Reader is ready
			ensureReaderReady();

			result = Reader_LEGIC.readReaderID(comm);
			if(result != null)
			{
				boolean bA800Series = false;
				// These hardware codes, and any starting with C4, get the detailed hardware
				// information requested; for example "AB.15" sets the flag while "AB.16" does not.
				switch(result.getHwInfo())
				{
				case "A8.11": case "A8.15": case "A8.53": case "A8.57": // A800
				case "A9.51": case "A9.52": // A900
				case "AB.11": case "AB.15": case "AB.19": case "AB.1D": // AB00
				case "CA.15": case "CA.57": // CA00
				case "CB.11": case "CB.15": case "CB.19": case "CB.1D": // CB00
				case "CB.31": case "CB.35": case "CB.39": case "CB.3D": // CB00
				case "CD.11":                                           // CD00
				case "C3.01": case "C3.02":                             // C300
				case "D3.01": case "D3.11": case "D3.12":               // D300
				case "D3.21": case "D3.22":

					bA800Series = true;
					break;

				}
				if(bA800Series || result.getHwInfo().startsWith("C4"))
				{
					// If the detailed query throws, the short hardware code read above is kept.
					try
					{
						// replace the hardware info with the detailed hardware information
						result.setHwInfo(Reader_v4.getHardwareInformation(comm));

					}
					catch(Exception ignored)
					{

					}
				}
			}

		}
		catch (MssException e)
		{
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public byte[] identify() throws MssException
	{
		byte [] abyUID = null;
		boolean HF = false;
		boolean NFC = false;

		// Interface type 868 is rejected, as UHF per the exception text, before any command
		// reaches the reader.
		if(GlobalParameters.mInterfaceType == 868)
		{
			throw new WrongParameterException("UHF not supported in LEGIC Protocol");
		}

		// Throws CommunicationException when the reader does not answer, and picks the LEGIC40 or
		// LEGIC50 command set used below.
		ensureReaderReady();

		long start = System.currentTimeMillis();
		long end;
		List<byte []> uids = new ArrayList<>();
		// end is taken at the start of each pass, so at least one pass runs and a pass may begin
		// just before the limit; a found UID breaks out at once.
		do
		{
			end = System.currentTimeMillis();
			// Cleared each pass; a later group is reached only while the list is still empty, so
			// index 0 belongs to the group that just searched.
			uids.clear();

			// ISO15693 tag search
			if ( ((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_ISO15693) != 0)
					|| ((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_ISO15693_TRANSP) != 0))
			{
				// NFC is set after an empty LEGIC RF search in an earlier pass, so application
				// state 2 is set before going back to the ISO searches.
				if(NFC)
				{
					Reader_LEGIC.setApplState(comm, (byte) 2);
					NFC = false;
				}

				if(GlobalParameters.mProtocolType == ProtocolTypeEnum.Protocol_LEGICOS50)
					uids.addAll(ISO15693_LEGIC50.readUIDs(comm));
				else
					uids.addAll(ISO15693_LEGIC40.readUIDs(comm));

				// Groups run in the order ISO15693, ISO14443A, ISO14443B, LEGIC RF, and the first
				// UID found wins.
				if(!uids.isEmpty())
					abyUID = uids.get(0);

				if(abyUID == null)
					HF = true;
				else
				{
					// The ISO15693 tag type is derived from the UID itself, while the other groups
					// store a fixed type.
					GlobalParameters.mTagType = TagParameters.identifyTagISO15693Type(abyUID, false);
					break;
				}
			}

			// ISO14443A tag search
			if ((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_ISO14443A) !=0)
			{
				if(NFC)
				{
					Reader_LEGIC.setApplState(comm, (byte) 2);
					NFC = false;
				}

				if(GlobalParameters.mProtocolType == ProtocolTypeEnum.Protocol_LEGICOS50)
					uids.addAll(ISO14443A_LEGIC50.readUIDs(comm));
				else
					uids.addAll(ISO14443A_LEGIC40.readUIDs(comm));

				if(!uids.isEmpty())
					abyUID = uids.get(0);

				if(abyUID == null)
					HF = true;
				else
				{
					GlobalParameters.mTagType = TagTypesEnum.ISO14443A;
					break;
				}
			}

			// ISO14443B tag search
			if ((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_ISO14443B) !=0)
			{
				if(NFC)
				{
					Reader_LEGIC.setApplState(comm, (byte) 2);
					NFC = false;
				}

				if(GlobalParameters.mProtocolType == ProtocolTypeEnum.Protocol_LEGICOS50)
					uids.addAll(ISO14443B_LEGIC50.readUIDs(comm));
				else
					uids.addAll(ISO14443B_LEGIC40.readUIDs(comm));

				if(!uids.isEmpty())
					abyUID = uids.get(0);

				if(abyUID == null)
					HF = true;
				else
				{
					GlobalParameters.mTagType = TagTypesEnum.ISO14443B;
					break;
				}
			}

			// RF tag search
			if ((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_LEGIC_UID) !=0)
			{
				// HF is set after an empty ISO search in this or an earlier pass, so application
				// state 2 is set before the LEGIC RF search.
				if(HF)
				{ 
					Reader_LEGIC.setApplState(comm, (byte) 2);
					HF = false;
				}

				if(GlobalParameters.mProtocolType == ProtocolTypeEnum.Protocol_LEGICOS50)
					uids.addAll(LEGIC_RF_LEGIC50.readUIDs(comm));
				else
					uids.addAll(LEGIC_RF_LEGIC40.readUIDs(comm));

				if(!uids.isEmpty())
					abyUID = uids.get(0);

				if(abyUID == null)
					NFC = true;
				else
				{
					GlobalParameters.mTagType = TagTypesEnum.LEGIC;
					break;
				}
			}

		}while((end - start) < GlobalParameters.mFunctionsTimeout);

		// Reached after a break or after the time limit, so state 2 is set whether or not a tag
		// was found; null is returned if every pass came up empty.
		Reader_LEGIC.setApplState(comm, (byte) 2);

		return abyUID;
	}

	@Override
	public TELIDSensorInfo getSensorData(int sensorIndex)
	{
		return null;
	}

	@Override
	public byte[] readBytes(byte [] abyUID, int startByte, int numBytes) throws MssException
	{
		byte[] abyMem = null;

		if(GlobalParameters.mInterfaceType == 868)
		{
			throw new WrongParameterException("UHF not supported in LEGIC Protocol");
		}

		ensureReaderReady();

		long start = System.currentTimeMillis();
		long end, timeout;

		// Each 4 requested bytes add 100 ms; with mFunctionsTimeout 1000 and numBytes 32 the limit
		// is 1000 + 8*100 = 1800 ms, while numBytes 3 adds nothing because 3/4 is 0 in integer
		// division.
		timeout = GlobalParameters.mFunctionsTimeout + (numBytes / 4) * 100;

		do
		{
			end = System.currentTimeMillis();

			// LEGIC file system read
			if ((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_LEGIC_FS) !=0)
			{
				// The LEGIC file system is tried before ISO15693 in each pass, and the first
				// non-null data is returned as it came.
				if(GlobalParameters.mProtocolType == ProtocolTypeEnum.Protocol_LEGICOS50)
					abyMem = LEGIC_FS_LEGIC50.readBytes(comm, abyUID, startByte, numBytes);
				else
					abyMem = LEGIC_FS_LEGIC40.readBytes(comm, abyUID, startByte, numBytes);

				if(abyMem != null)
					return abyMem;
			}

			// HF tag read
			if ( ((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_ISO15693) != 0)
					|| ((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_ISO15693_TRANSP) != 0))
			{
				if(GlobalParameters.mProtocolType == ProtocolTypeEnum.Protocol_LEGICOS50)
					abyMem = ISO15693_LEGIC50.readBytes(comm, abyUID, startByte, numBytes);
				else
					abyMem = ISO15693_LEGIC40.readBytes(comm, abyUID, startByte, numBytes);

				if(abyMem != null)
					return abyMem;
			}


		}while((end - start) < timeout);

		// Means no enabled group returned data within the limit.
		return null;
	}

	@Override
	public boolean writeBytes(byte[] abyUID, int startByte, byte[] dataBuffer, boolean blnLock) throws MssException 
	{
		if(GlobalParameters.mInterfaceType == 868)
		{
			throw new WrongParameterException("UHF not supported in LEGIC Protocol");
		}

		ensureReaderReady();

		long start = System.currentTimeMillis();
		long end, timeout;

		// Uses the same extension as readBytes. A null dataBuffer fails here, before any attempt
		// is made.
		timeout = GlobalParameters.mFunctionsTimeout + (dataBuffer.length / 4) * 100;

		do
		{
			end = System.currentTimeMillis();

			// LEGIC file system write
			if ((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_LEGIC_FS) !=0)
			{
				if(GlobalParameters.mProtocolType == ProtocolTypeEnum.Protocol_LEGICOS50)
				{
					if(LEGIC_FS_LEGIC50.writeBytes(comm, abyUID, startByte, dataBuffer))
						return true;
				}
				else
				{
					if(LEGIC_FS_LEGIC40.writeBytes(comm, abyUID, startByte, dataBuffer))
						return true;
				}

			}

			// HF tag write
			if ( ((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_ISO15693) != 0)
					|| ((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_ISO15693_TRANSP) != 0))
			{
				if(GlobalParameters.mProtocolType == ProtocolTypeEnum.Protocol_LEGICOS50)
				{
					// blnLock reaches only the ISO15693 writers; the file system writers take no
					// lock flag.
					if(ISO15693_LEGIC50.writeBytes(comm, abyUID,  startByte, dataBuffer, blnLock))
						return true;
				}
				else
				{
					if(ISO15693_LEGIC40.writeBytes(comm, abyUID, startByte, dataBuffer, blnLock))
						return true;
				}
			}


		}while((end - start) < timeout);

		// Means no enabled group accepted the data within the limit; an exception from a writer
		// ends the retries at once and propagates.
		return false;
	}

	@Override
	public ReaderModeInfo getReaderMode()
	{
		// LEGIC readers do not support Reader Modes feature
		return new ReaderModeInfo((byte) 0, null);
	}

	@Override
	public boolean setReaderMode(ReaderModesEnum mode)
	{
		// LEGIC readers do not support Reader Modes feature
		return false;
	}
	
	@Override
	public byte[] receiveOutputData()
	{
		// LEGIC readers do not support Receive Output Data feature
		return null;
	}

	@Override
	public byte[] receiveOutputData(boolean removeFromBuffer)
	{
		// LEGIC readers do not support Receive Output Data feature
		return null;
	}

	@Override
	public boolean sendScriptData(byte[] abyData, boolean blnStore)
	{
		// LEGIC readers do not support Standalone mode
		return false;
	}

	@Override
	public byte[] readCustomUserMemory()
	{
		// LEGIC readers do not support Custom User Memory
		return null;
	}

	@Override
	public boolean programCustomUserMemory(byte[] abyData)
	{
		// LEGIC readers do not support Custom User Memory
		return false;
	}

	/**
	 * Reads the reader's ID block once and throws if the reader does not answer
	 */
	private void ensureReaderReady() throws CommunicationException
	{
		// get reader info
		if(!readerReady)
		{
			try {
				// ID block 0 is read; a first byte of 0 counts as a valid answer, and an exception
				// or any other answer leaves readerReady false.
				byte [] abyIDBlock = Reader_LEGIC.getIDB(comm, (byte) 0);

				if(abyIDBlock != null)
				{
					if(abyIDBlock[0] == 0)
					{
						// readers reporting 04 04 in the ID block use the LEGIC50 command set,
						// the others the LEGIC40 set
						GlobalParameters.mProtocolType = ProtocolTypeEnum.Protocol_LEGIC;
						// Bytes 2 and 3 are checked only when the block has more than 9 bytes; a
						// shorter valid block keeps the LEGIC40 set.
						if(abyIDBlock.length > 9)
						{
							if(abyIDBlock[2] == 0x04 && abyIDBlock[3] == 0x04)
							{
								GlobalParameters.mProtocolType = ProtocolTypeEnum.Protocol_LEGICOS50;
							}
						}

						readerReady = true;
					}
				}
			}catch(Exception ignored)
			{

			}
		}


		if(!readerReady)
		{
			// Thrown on every call until a probe succeeds, so each later operation probes a silent
			// reader again.
			throw new CommunicationException();
		}
	}

	/**
	 * reads the Personal Badge ID (PBID) of a LEGIC RFID tag
	 * @return Personal Badge ID
	 */
	public String readPersonalBadgeID() throws MssException
	{
		// Unlike identify, an exception from a read attempt is swallowed and retried until
		// mFunctionsTimeout runs out; null means no badge ID was read.
		ensureReaderReady();
		long start = System.currentTimeMillis();
		long end;

		do
		{
			end = System.currentTimeMillis();

			try
			{
				String pbid = null;
				if(GlobalParameters.mProtocolType == ProtocolTypeEnum.Protocol_LEGICOS50)
					pbid = LEGIC_FS_LEGIC50.readPersonalBadgeID(comm);
				else
					pbid = LEGIC_FS_LEGIC40.readPersonalBadgeID(comm);

				if(pbid != null)
					return pbid;

			}catch(Exception ignored)
			{

			}

		}while((end - start) < GlobalParameters.mFunctionsTimeout);

		return null;
	}

	/**
	 * reads the Personal Badge ID (PBID) of a LEGIC RFID tag with given UID
	 * @param _UID - UID of a LEGIC RFID tag
	 * @return Personal Badge ID
	 * @throws CommunicationException
	 */
	public String readPersonalBadgeID(byte[] _UID) throws MssException
	{
		// Same retry loop as the overload above, but the read is aimed at the tag with the given
		// UID.
		ensureReaderReady();
		long start = System.currentTimeMillis();
		long end;

		do
		{
			end = System.currentTimeMillis();

			try
			{
				String pbid = null;
				if(GlobalParameters.mProtocolType == ProtocolTypeEnum.Protocol_LEGICOS50)
					pbid = LEGIC_FS_LEGIC50.readPersonalBadgeID(comm, _UID);
				else
					pbid = LEGIC_FS_LEGIC40.readPersonalBadgeID(comm, _UID);

				if(pbid != null)
					return pbid;

			}catch(Exception ignored)
			{

			}

		}while((end - start) < GlobalParameters.mFunctionsTimeout);

		return null;
	}
}
