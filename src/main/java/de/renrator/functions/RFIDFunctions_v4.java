/*
 * Wraps a reader connection chosen by port type and exposes the v4 RFID operations on top of it.
 * Most operations delegate to the Reader_v4, ISO15693_v4, ISO14443A_v4 and ISO18000_6_v4 helpers
 * with the shared communication object. Settings such as port name, timeout, system mask,
 * interface type and page live in static GlobalParameters fields, so every instance sees the same
 * values. Call initialize() before the state checks report a connection. The tag operations retry
 * in a loop until GlobalParameters.mFunctionsTimeout has passed.
 */
package de.renrator.functions;

import android.content.Context;

import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.communication.ANDBLE;
import de.renrator.communication.ANDBT;
import de.renrator.communication.ANDSER;
import de.renrator.communication.ANDSER_ITG600;
import de.renrator.communication.ANDUSB;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.subfunctions.ISO14443A_v4;
import de.renrator.functions.subfunctions.ISO15693_v4;
import de.renrator.functions.subfunctions.ISO18000_6_v4;
import de.renrator.functions.subfunctions.Reader_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.interfaces.RFIDFunctionsInterface;
import de.renrator.protocols.Protocol_v4;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.PortTypeEnum;
import de.renrator.utils.ProtocolTypeEnum;
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.ReaderModeInfo;
import de.renrator.utils.ReaderModesEnum;
import de.renrator.utils.SystemMaskEnum;
import de.renrator.utils.TagParameters;

import java.util.ArrayList;
import java.util.List;

public class RFIDFunctions_v4 implements RFIDFunctionsInterface {

	/**
	 * Static, so one protocol object is shared by every instance and is also used by the helper
	 * classes.
	 */
	public static final Protocol_v4 mProtocol_v4 = new Protocol_v4();

	private final CommunicationInterface communication;
	private boolean initialized = false;

	// EPC codes read in one inventory, handed out one by one by identify()
	private final List<byte[]> pendingCodes = new ArrayList<>();

	/**
	 * An unknown port type throws before any global setting is touched. On success the shared
	 * interface type is reset to 868, which affects every instance.
	 */
	public RFIDFunctions_v4(final Context _appContext, final int _portType) {
		switch (_portType) {

		case PortTypeEnum.Serial:
			this.communication = new ANDSER(_appContext);
			break;

		case PortTypeEnum.Bluetooth:
			this.communication = new ANDBT();
			break;

		case PortTypeEnum.Serial_ITG600:
			this.communication = new ANDSER_ITG600(_appContext);
			break;

		case PortTypeEnum.USB:
			this.communication = new ANDUSB(_appContext);
			break;

		case PortTypeEnum.BluteoothLE:
			this.communication = new ANDBLE(_appContext);
			break;

		default:
			throw new IllegalArgumentException("Port Type not supported");
		}
		// By default
		this.setInterfaceType(868);
	}

	/**
	 * Unlike the public constructor, this leaves the global interface type unchanged, and the
	 * communication object is used as given.
	 */
	RFIDFunctions_v4(CommunicationInterface _comm) {
		communication = _comm;
	}

	// Handle actions
	public void initialize() throws MssException {
		if (communication != null) {
			// Connects with whatever port name was last stored globally, so setPortName must come
			// first. The flag is set only if connect does not throw.
			communication.connect(GlobalParameters.mPortName);
			initialized = true;
		}
	}

	public void terminate() {
		if (communication != null) {
			communication.disconnect();
			initialized = false;
		}
	}

	public CommunicationInterface getCommunicationHandle() {
		return communication;
	}

	// State Check
	public boolean isConnected() {
		// Until initialize() has succeeded this reports false, whatever the communication object
		// itself would say.
		if (communication != null && initialized)
			return communication.isConnected();
		else
			return false;
	}

	public boolean isConnecting() {
		if (communication != null && initialized)
			return communication.isConnecting();
		else
			return false;
	}

	// Config functions
	public void setPortName(String _portName) {
		GlobalParameters.mPortName = _portName;
	}

	public String getPortName() {
		return GlobalParameters.mPortName;
	}

	public int getTimeout() {
		return GlobalParameters.mFunctionsTimeout;
	}

	public void setTimeout(int _timeout) {
		GlobalParameters.mFunctionsTimeout = _timeout;
	}

	public long getSystemMask() {
		return GlobalParameters.mSystemMask;
	}

	public void setSystemMask(long _systemMask) {
		GlobalParameters.mSystemMask = _systemMask;
	}

	public int getInterfaceType() {
		return GlobalParameters.mInterfaceType;
	}

	public void setInterfaceType(int _interfaceType) {
		GlobalParameters.mInterfaceType = _interfaceType;
	}

	public int getProtocolType() {
		return ProtocolTypeEnum.Protocol_v4;
	}

	public void setProtocolType(int type) {
		return;
	}

	public boolean setAutoOff(int value) {
		try {
			// The int is truncated to a byte, so 300 becomes 44. Reader errors are printed and
			// reported as false.
			return Reader_v4.setAutoOff(communication, (byte) value);
		} catch (MssException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	// 868 functions
	public void setPage(int _page) {
		GlobalParameters.mPage = _page;
	}

	public int getPage() {
		return GlobalParameters.mPage;
	}

	// 13.56 functions
	public String getTagParameters() {
		if (GlobalParameters.mInterfaceType == 1356) {
			byte[] id = null;
			try {
				// identify() may block for up to the global timeout, and its exceptions are
				// swallowed here, so the method then returns null.
				id = this.identify();
			} catch (MssException e) {
				e.printStackTrace();
			}

			if (null != id) {
				final TagParameters param = new TagParameters(
						GlobalParameters.mTagType);
				return ("UID: " + HelperFunctions.bytesToHexStr(id) + "\n\n"
						+ param.toString());
			}
		}
		return null;
	}

	public int getTagMaxLength() {
		if (GlobalParameters.mInterfaceType == 1356) {
			final TagParameters param = new TagParameters(
					GlobalParameters.mTagType);
			return (param._imaxlength);
		}
		return 0;
	}

	// Common Functions
	public ReaderIDInfo readReaderID() {
		try {
			// Hardware information is fetched only when the reader information came back non-null.
			// Any MssException from either call yields null.
			final ReaderIDInfo info = Reader_v4.getReaderInformation(communication);
			if (null != info) {
				info.setHwInfo(Reader_v4.getHardwareInformation(communication));
			}
			return info;

		} catch (MssException e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
	public byte[] identify() throws MssException {
		// The loop body always runs at least once. The elapsed time is measured at the start of
		// each pass, so a timeout of 0 or less allows exactly one attempt. With an interface type
		// other than 1356 or 868, nothing is tried and the loop spins until the timeout, then
		// returns null.
		final long start = System.currentTimeMillis();
		long tmpTime;
		byte[] result = null;

		do {
			tmpTime = System.currentTimeMillis();

			// 13.56MHz
			if (GlobalParameters.mInterfaceType == 1356) {
				// ISO15693 is tried first, then ISO14443A. The unsupported HF groups below throw
				// only after both readers found no tag in this pass.
				if (((0 != (GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_ISO15693)) 
						| (0 != (GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_ISO15693_TRANSP)))) {
					result = ISO15693_v4.readUID(communication);
					if (result != null) {
						return result;
					}
				}
				if (0 != (GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_ISO14443A)) {
					result = ISO14443A_v4.readUID(communication);
					if (result != null) {
						return result;
					}
				}

				if (0 != (GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_IID_L)) {
					throw new WrongParameterException("HF not supported in v4 Protocol");
				}
				if ((0 != (GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_IID_G)) 
						| (0 != (GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_PICOTAG))) {
					throw new WrongParameterException("HF not supported in v4 Protocol");
				}
				if (0 != (GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_ISO14443B)) {
					throw new WrongParameterException("HF not supported in v4 Protocol");
				}

			}

			// 868 MHz
			if (GlobalParameters.mInterfaceType == 868) {
				// Codes left over from an earlier inventory are returned first, one per call,
				// oldest first. A new inventory is read only when the queue is empty, so one read
				// of three codes serves three identify() calls.
				if (pendingCodes.size() > 0) {
					result = pendingCodes.get(0);
					pendingCodes.remove(0);
					return result;
				}

				pendingCodes.addAll(ISO18000_6_v4.readEPCCodes(communication));

				if (pendingCodes.size() > 0) {
					result = pendingCodes.get(0);
					pendingCodes.remove(0);
					return result;
				}
			}

		} while ((tmpTime - start) < GlobalParameters.mFunctionsTimeout);

		return null;
	}

	// 868 MHz functions
	public byte[] readBytes(byte[] ID, int offset, int length) throws MssException {
		final long start = System.currentTimeMillis();
		long tmpTime;
		byte[] result = null;

		do {
			tmpTime = System.currentTimeMillis();

			// 13.56MHz
			if (GlobalParameters.mInterfaceType == 1356) {
				// The exception is thrown on the first pass, before any retry.
				throw new WrongParameterException("HF not supported in v4 Protocol");
			}

			// 868 MHz
			if (GlobalParameters.mInterfaceType == 868) {
				// The page comes from the global setting, not from a parameter.
				result = ISO18000_6_v4.readBytes(communication, ID, GlobalParameters.mPage, offset, length);
				if (result != null) {
					return result;
				}
			}

		} while ((tmpTime - start) < GlobalParameters.mFunctionsTimeout);

		return null;
	}

	public boolean writeBytes(byte[] ID, int offset, byte[] value, boolean _validate)
			throws MssException {
		final long start = System.currentTimeMillis();
		long tmpTime;
		boolean result;

		do {
			tmpTime = System.currentTimeMillis();

			// 13.56MHz
			if (GlobalParameters.mInterfaceType == 1356) {
				throw new WrongParameterException("HF not supported in v4 Protocol");
			}

			// 868 MHz
			if (GlobalParameters.mInterfaceType == 868) {
				// Writes are repeated until one reports success or the timeout passes, so the same
				// write may reach the tag more than once.
				result = ISO18000_6_v4.writeBytes(communication, ID,
						GlobalParameters.mPage, offset, value, _validate);
				if (result) {
					return true;
				}
			}

		} while ((tmpTime - start) < GlobalParameters.mFunctionsTimeout);

		return false;
	}

	public TELIDSensorInfo getSensorData(int tempPref) throws MssException {
		final long start = System.currentTimeMillis();
		long tmpTime;
		byte[] databuf;
		TELIDSensorInfo result = null;
		MssException ex = null;

		do {
			tmpTime = System.currentTimeMillis();
			// identify() has its own timeout loop, so the total time can exceed the timeout. For
			// example, with 1000 ms, a tag found at 900 ms with no temperature starts another pass
			// that may take up to 1000 ms more.
			databuf = identify();
			if (databuf != null) {
				try {
					result = ISO18000_6_v4.readTemperature(communication,
							(byte) tempPref, databuf);
					if (null != result) {
						return result;
					}
					// Clears the error after a pass that returns no reading, so only an error from
					// the most recent attempt is rethrown at the end.
					ex = null;
				} catch (MssException exception) {
					ex = exception;
					// Only sensor type 0 keeps retrying after an error.
					if (tempPref != 0) {
						throw ex;
					}
				}
			}
		} while ((tmpTime - start) < GlobalParameters.mFunctionsTimeout);

		// Throw only if there was no temperature.
		if ((null != ex) && null == result) {
			throw ex;
		}

		return result;
	}

	// Scripting functions

	public ReaderModeInfo getReaderMode() throws MssException {
		// Address 30 holds the same config byte that setReaderMode writes: 1 for SPC, 0 for every
		// other mode.
		byte configByte = Reader_v4.readEEPROM(communication, (byte) 0, 30);
		byte[] infoBytes = Reader_v4.readEEPROM(communication, (byte) 0, 0x1270, (byte) 16);

		return new ReaderModeInfo(configByte, infoBytes);
	}

	public boolean setReaderMode(ReaderModesEnum _mode)
			throws MssException {
		switch (_mode) {
		case SPC:
			return Reader_v4.writeEEPROM(communication, (byte) 0, 30, (byte) 1);
		default:
			// Stop the active script before leaving SPC mode
			boolean opRet = Reader_v4.stopScript(communication);
			// Change config byte
			if (opRet)
				opRet = Reader_v4.writeEEPROM(communication, (byte) 0, 30, (byte) 0);
			return opRet;
		}
	}

	public byte[] receiveOutputData() {
		// Same as calling receiveOutputData(true).
		byte[] result = communication.receiveOnly(true);
		if (result != null) {
			// Any non-zero result byte yields null, just as a missing reply does.
			if (mProtocol_v4.getResultByte(result) == 0) {
				return mProtocol_v4.getDataBytes(result);
			}
		}
		return null;
	}

	public byte[] receiveOutputData(boolean _clearBuffer) {
		byte[] result = communication.receiveOnly(_clearBuffer);
		if (result != null) {
			if (mProtocol_v4.getResultByte(result) == 0) {
				return mProtocol_v4.getDataBytes(result);
			}
		}
		return null;
	}

	public boolean sendScriptData(byte[] _scriptData, boolean spcTrigger)
			throws MssException {
		if (spcTrigger) {
			// A trigger takes precedence, and the script data is passed on even when it is null.
			return Reader_v4.sendSpcTrigger(communication, _scriptData);
		} else if (_scriptData != null) {
			// The data gets 0x7E as a prefix, so {0x01, 0x02} is sent as {0x7E, 0x01, 0x02}. No
			// reply is awaited, so true only means the bytes were handed to the port.
			byte[] databuf = new byte[_scriptData.length + 1];
			databuf[0] = 0x7E;
			System.arraycopy(_scriptData, 0, databuf, 1, _scriptData.length);

			communication.sendOnly(databuf, false);
			return true;
		}

		return false;
	}

	public byte[] readCustomUserMemory() throws MssException {
		return Reader_v4.readCustomMemory(communication);
	}

	public boolean programCustomUserMemory(byte[] _customUserMemory)
			throws MssException {
		return Reader_v4.writeCustomMemory(communication, _customUserMemory);
	}
}
