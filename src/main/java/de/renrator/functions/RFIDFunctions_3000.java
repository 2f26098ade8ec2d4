/*
 * Adapts the generic RFID functions interface to readers that use the 3000 protocol, sending every
 * command through one CommunicationInterface that the constructor picks by port type. Port name,
 * timeout, system mask, interface type, page and tag type are kept in static GlobalParameters
 * fields, so every instance shares them and a setter on one affects all. The tag operations
 * identify, readBytes and writeBytes run a polling loop that tries the tag families enabled by
 * system mask bits in a fixed order until one answers or the timeout passes. initialize must run
 * before isConnected or isConnecting can report true.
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
import de.renrator.functions.subfunctions.DualHfUhf_3000;
import de.renrator.functions.subfunctions.ISO14443A_3000;
import de.renrator.functions.subfunctions.ISO14443B_3000;
import de.renrator.functions.subfunctions.ISO15693_3000;
import de.renrator.functions.subfunctions.PICO_3000;
import de.renrator.functions.subfunctions.Reader_3000;
import de.renrator.functions.subfunctions.Reader_v4;
import de.renrator.functions.subfunctions.TELID200_3000;
import de.renrator.functions.subfunctions.iID_G_3000;
import de.renrator.functions.subfunctions.iID_L_3000;
import de.renrator.functions.subfunctions.iID_N_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.interfaces.RFIDFunctionsInterface;
import de.renrator.protocols.Protocol_3000;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.ISO14443A_UidSak;
import de.renrator.utils.PortTypeEnum;
import de.renrator.utils.ProtocolTypeEnum;
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.ReaderModeInfo;
import de.renrator.utils.ReaderModesEnum;
import de.renrator.utils.SystemMaskEnum;
import de.renrator.utils.TagParameters;

public class RFIDFunctions_3000 implements RFIDFunctionsInterface {
	
	/**
	 * Shared parser for reply packets; receiveOutputData uses it to get the result byte and the
	 * data bytes of answers that arrive without a command being sent.
	 */
	public static final Protocol_3000 mProtocol_3000 = new Protocol_3000();

	/**
	 * Set only when initialize returns without an exception and cleared by terminate. Until then
	 * isConnected and isConnecting return false without asking the transport.
	 */
	private boolean connected = false;

	private final CommunicationInterface communication;

	//##############################################################
	// constructor

	public RFIDFunctions_3000(Context _appContext, int _portType) {

		// An unknown port type throws before the interface type is set. Otherwise the global
		// interface type becomes 1356 for every instance, which the tag methods need because they
		// reject 868.
		switch(_portType) {
		case PortTypeEnum.Serial:
			// serial
			communication = new ANDSER(_appContext);
			break;

		case PortTypeEnum.Bluetooth:
			// Bluetooth
			communication = new ANDBT();
			break;
			
		case PortTypeEnum.BluteoothLE:
			// Bluetooth LE
			communication = new ANDBLE(_appContext);
			break;
			
		case PortTypeEnum.USB:
			// USB
			communication = new ANDUSB(_appContext);
			break;

		case PortTypeEnum.Serial_ITG600:
			// ITG600 serial
			communication = new ANDSER_ITG600(_appContext);
			break;

		default:
			throw new IllegalArgumentException("Port Type not supported");
		}

		// HF interface (13.56 MHz)
		setInterfaceType(1356);
	}
	
	// uses an already existing communication handle
	RFIDFunctions_3000(CommunicationInterface _comm)
	{
		// Unlike the public constructor, this one leaves the global interface type as it was.
		communication = _comm;
	}
	
	//##############################################################
	// basics

	@Override
	public void initialize() throws MssException {
		if(communication != null){
			// The port name comes from the shared GlobalParameters, so setPortName has to be
			// called first. If connect throws, the flag below is never set.
			communication.connect(GlobalParameters.mPortName);
			connected = true;
		}
	}
	
	@Override
	public boolean isConnected() {
		// Gives false when initialize never succeeded, even if the transport itself reports a
		// link.
		boolean result = false;

		if(communication != null &&  connected)
			result = communication.isConnected();

		return result;
	}
	
	@Override
	public boolean isConnecting() {
		boolean result = false;
		
		if(communication != null &&  connected)
			result = communication.isConnecting();

		return result;
	}
	
	@Override
	public void terminate() {
		if(communication != null)
		{
			// The flag is cleared after disconnect, so a later initialize is needed before
			// connection state is reported again.
			communication.disconnect();
			connected = false;
		}
	}
	
	@Override
	public CommunicationInterface getCommunicationHandle() {
		return communication;
	}

	//##############################################################
	// default parameters

	@Override
	public void setPortName(String _portName) {
		// Static storage, so changing the port name here also changes it for any other instance
		// that connects later.
		GlobalParameters.mPortName = _portName;
	}
	
	@Override
	public String getPortName(){
		return GlobalParameters.mPortName;
	}

	@Override
	public void setTimeout(int _timeout) {
		// Read by the polling loops as a span in milliseconds, because they compare it with
		// differences of System.currentTimeMillis.
		GlobalParameters.mFunctionsTimeout = _timeout;	
	}
	
	@Override
	public int getTimeout() {
		return GlobalParameters.mFunctionsTimeout;
	}
	
	@Override
	public long getSystemMask() {
		return GlobalParameters.mSystemMask;
	}
	
	@Override
	public void setSystemMask(long _systemMask) {
		GlobalParameters.mSystemMask = _systemMask;	
	}

	@Override
	public int getInterfaceType() {
		return GlobalParameters.mInterfaceType;
	}

	@Override
	public void setInterfaceType(int _interfaceType) {
		GlobalParameters.mInterfaceType = _interfaceType;
	}
	
	@Override
	public int getProtocolType(){
		// Always Protocol_3000, whatever setProtocolType was given.
		return ProtocolTypeEnum.Protocol_3000;
	}
	
	@Override
	public void setProtocolType(int protocolType) {
		// ignore this parameter since only protocol v3 is supported
	}
	
	@Override
	public boolean setAutoOff(int value) {
		try {
			// An MssException is printed and turned into false, so callers cannot tell a transport
			// failure from a reader that answered negatively.
			return Reader_3000.setAutoOff(communication, value);
		} catch (MssException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void setPage(int _page){
		GlobalParameters.mPage = _page;
	}
	
	@Override
	public int getPage(){
		return GlobalParameters.mPage;
	}

	//##############################################################
	// basic TAG functionality readID, identify, read..., write...

	@Override
	public String getTagParameters() {
		String tagType = null;
		String uidString = null;
		byte[] uid = null;

		try{
			// With ISO 14443A enabled, UID and SAK are read first, and that read also stores the
			// tag type that TagParameters uses below. For other systems, or when this read throws,
			// uid stays null.
			if((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_ISO14443A) != 0){
				// UID + SAK on ISO 14443A
				ISO14443A_UidSak myUid = ISO14443A_3000.readUidSak(communication);
				GlobalParameters.mTagType = myUid.getTagType(communication);
				uid = myUid.getUid();
			}
		}catch(MssException e){
			e.printStackTrace();
		}

		if(uid == null){
			// UID for other systems or if reading UID_SAK was not possible
			try{
				// Fallback that does not update mTagType, so the tag parameters then describe
				// whatever tag type was stored earlier.
				uid = identify();
			}catch(MssException e){
				e.printStackTrace();
			}
		}

		// other parameters
		String otherParams = null;	
		if(uid != null){
			TagParameters tagParam = new TagParameters(GlobalParameters.mTagType);
			otherParams = tagParam.toString();	
			// Set only together with a non-null uid, so the check below comes down to whether any
			// UID was found.
			tagType = "";// TODO what should be displayed as Tag Type?
		}

		if(tagType != null){
			uidString = "UID: " + HelperFunctions.bytesToHexStr(uid);
		}

		// Null when no UID was found. Otherwise the text is "UID: " followed by the hex UID, an
		// empty line, and then the TagParameters text.
		String tagParameters = null;
		if(uidString != null)
		{
			tagParameters = uidString + "\n";
			tagParameters += "\n";

			tagParameters += otherParams;
		}

		return tagParameters;
	}

	@Override
	public int getTagMaxLength() {
		// Depends on the tag type that getTagParameters last stored, not on a fresh read from the
		// tag.
		TagParameters tagParam = new TagParameters(GlobalParameters.mTagType);
		return tagParam._imaxlength;
	}

	@Override
	public ReaderIDInfo readReaderID() {
		ReaderIDInfo info = null;

		try {
			// Hardware info is read only when the ID read returned an object. If that second read
			// throws, the info is still returned, just without hardware data.
			info = Reader_3000.readReaderID(communication);
			
			if(info != null)
			{
				// read hw info and update
				info.setHwInfo(Reader_v4.getHardwareInformation(communication));
			}
		} catch (MssException e) {
			e.printStackTrace();
		}

		return info;
	}

	@Override
	public byte[] identify() throws MssException	{
		// Interface type 868 is rejected before any command is sent.
		if(GlobalParameters.mInterfaceType == 868)
		{
			throw new WrongParameterException("UHF not supported in 3000 Protocol");
		}
		
		byte[] recData = null;

		long t1 = System.currentTimeMillis();
		long t2;


		// Runs at least once, even with a timeout of 0. t2 is taken at the start of each pass, so
		// the last pass can begin just before the timeout and run past it. Families are tried in
		// this order: ISO 15693, iID-L, 64-bit RO, UHF EPC, ISO 14443A, PICO/iID-G, ISO 14443B.
		// The first non-null UID ends the loop, and null comes back if none answered.
		do {
			t2 = System.currentTimeMillis();

			// Any one of the three ISO 15693 bits is enough here, while readBytes and writeBytes
			// need the plain GROUP_ISO15693 bit before they enter the branch.
			if((GlobalParameters.mSystemMask & 
					(SystemMaskEnum.GROUP_ISO15693 | SystemMaskEnum.GROUP_ISO15693_TRANSP | SystemMaskEnum.GROUP_ISO15693_RWblocks)) != 0) {
				// ISO 15693
				recData = ISO15693_3000.readUID(communication);
				if(recData != null){
					break;
				}
			}

			if((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_IID_L) != 0) {
				// iID-L
				recData = iID_L_3000.readROC(communication);
				if(recData != null){
					break;
				}
			}

			if((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_64BITRO) != 0) {
				// iID-N
				recData = iID_N_3000.readROC(communication);
				if(recData != null){
					break;
				}
			}

			// The mask ~0x7fffffffL keeps only bits 31 and up, so for example 0x80000000L selects
			// the UHF EPC read and 0x7fffffffL does not.
			if((GlobalParameters.mSystemMask & ~0x7fffffffL) != 0)
			{
				// gen2 UHF EPC
				recData = DualHfUhf_3000.read_UhfEPC(communication, (byte) 1);
				if(recData != null){
					break;
				}
			}

			if((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_ISO14443A) != 0) {
				// ISO 14443 A
				recData = ISO14443A_3000.readUID(communication);
				if(recData != null){
					break;
				}
			}

			// A single PICO UID read serves both iID-G and PICO tags, while the read and write
			// methods call separate handlers for them.
			if((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_IID_G)!=0 ||
					(GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_PICOTAG)!=0) {
				// PICO
				// iID-G
				recData = PICO_3000.readUID(communication);
				if(recData != null){
					break;
				}
			}

			if((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_ISO14443B) != 0) {
				// iID-PICO/Atmel/ISO 14443B
				recData = ISO14443B_3000.readUID(communication);
				if(recData != null){
					break;
				}
			}

		} while((t2-t1) < GlobalParameters.mFunctionsTimeout);

		return recData;
	}
	
	@Override
	public byte[] readBytes(byte[] ID, int adr, int length) throws MssException {
		if(GlobalParameters.mInterfaceType == 868)
		{
			throw new WrongParameterException("UHF not supported in 3000 Protocol");
		}
		
		byte[] readData = null;

		// timeout should be considered for the type of access (in regards to the number of bytes to read)
		long commandTimeout = GlobalParameters.mFunctionsTimeout + (length / 4) * 100;
		// An absolute deadline, unlike the elapsed-time check in identify, but it has the same
		// run-at-least-once behaviour.
		long t1 = System.currentTimeMillis() + commandTimeout;	// abort when this system time is reached
		long t2;

		do {
			t2 = System.currentTimeMillis();

			// Within ISO 15693, the transparent and RW-block reads are tried only if their own
			// bits are also set. Then the plain read is used as a fallback in the same pass.
			if((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_ISO15693) != 0) {

				// address transparent mode
				if((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_ISO15693_TRANSP) != 0) {
					readData = ISO15693_3000.readBytesAddressed_transp(communication, ID, adr, length);
					if(readData != null) break;
				}

				// ISO 15693-3 for RW
				if((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_ISO15693_RWblocks) != 0) {
					readData = ISO15693_3000.readBytes_rwBlocks(communication, ID, adr, length);
					if(readData != null) break;
				}

				// ISO 15693
				readData = ISO15693_3000.readBytes(communication, ID, adr, length);
				if(readData != null) break;
			}

			if((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_IID_L) != 0) {
				// iID-L
				readData = iID_L_3000.readBytes(communication, ID, adr, length);
				if(readData != null) break;
			}

			if((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_IID_G) != 0) {
				// iID-G
				readData = iID_G_3000.readBytes(communication, ID, adr, length);
				if(readData != null) break;
			}

			if((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_PICOTAG) != 0) {
				// PICO
				readData = PICO_3000.readBytes(communication, ID, adr, length);
				if(readData != null) break;
			}

			if((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_ISO14443A) != 0){
				readData = ISO14443A_3000.readBytes(communication, ID, adr, length);
				if(readData != null) break;
			}

			if((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_ISO14443B) != 0) {
				// ISO 14443-4B
				readData = ISO14443B_3000.readBytes(communication, ID, adr, length);
				if(readData != null) break;
			}

		} while(t2 < t1);

		return readData;
	}

	@Override
	public boolean writeBytes(byte[] ID, int adr, byte[] writeData, boolean execute) throws MssException {
		if(GlobalParameters.mInterfaceType == 868)
		{
			throw new WrongParameterException("UHF not supported in 3000 Protocol");
		}
		
		boolean result = false;

		// timeout should be considered for the type of access (in regards to the number of bytes to write)
		long commandTimeout = GlobalParameters.mFunctionsTimeout + (writeData.length / 4) * 100;
		long t1 = System.currentTimeMillis() + commandTimeout;	// abort when this system time is reached
		long t2;

		do {
			t2 = System.currentTimeMillis();

			if((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_ISO15693) != 0) {
				// ISO 15693
				if((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_ISO15693_TRANSP) != 0) {
					// address transparent mode
					result = ISO15693_3000.writeBytesAddressed_transp(communication, ID, adr, writeData, execute);
					if(result) break;
				}
				if((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_ISO15693_RWblocks) != 0) {
					// ISO 15693-3 for RW is valid without execute method
					if(!execute){
						result = ISO15693_3000.writeBytes_rwBlocks(communication, ID, adr, writeData);
						if(result) break;
					}
				}
				// other ISO 15693 can handle the 'lock' (execute) command
				result = ISO15693_3000.writeBytes(communication, ID, adr, writeData, execute);
				if(result) break;
			}

			if((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_IID_L) != 0) {
				// iID-L
				result = iID_L_3000.writeBytes(communication, ID, adr, writeData, execute);
				if(result) break;
			}

			if((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_IID_G) != 0) {
				// iID-G
				result = iID_G_3000.writeBytes(communication, ID, adr, writeData, execute);
				if(result) break;
			}

			if((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_PICOTAG) != 0) {
				// PICO
				result = PICO_3000.writeBytes(communication, ID, adr, writeData, execute);
				if(result) break;
			}

			if((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_ISO14443A) != 0) {
				// ISO 14443-3A
				result = ISO14443A_3000.writeBytes(communication, ID, adr, writeData, execute);
				if(result) break;
			}

			if((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_ISO14443B) != 0) {
				// ISO 14443-4B
				result = ISO14443B_3000.writeBytes(communication, ID, adr, writeData, execute);
				if(result) break;
			}

		} while(t2 < t1);

		// False only when every enabled family failed on every pass until the deadline.
		return result;
	}
	
	@Override
	public TELIDSensorInfo getSensorData(int sensorType) throws MssException
	{
		TELIDSensorInfo sensorData = null;

		// Polls with the same elapsed-time rule as identify. The cast to byte below wraps values
		// above 127, so for example 200 becomes -56.
		long t1 = System.currentTimeMillis();
		long t2;

		do {
			t2 = System.currentTimeMillis();

			sensorData = TELID200_3000.getSensor(communication, (byte) sensorType);
			if(sensorData != null)
				break;

		} while((t2-t1) < GlobalParameters.mFunctionsTimeout);

		return sensorData;
	}

	//##############################################################
	// SPC methods

	@Override
	public ReaderModeInfo getReaderMode() throws MssException {
		// read out mode
		byte modeByte = Reader_3000.readEEPROM(communication, 30);

		// read out name of currently selected SPC project
		byte[] projNameBytes = Reader_3000.readEEPROM(communication, 4720, (byte) 16);

		// The mode comes from the EEPROM byte at address 30 and the project name from 16 bytes at
		// address 4720. Both reads must succeed, because an MssException propagates.
		return new ReaderModeInfo(modeByte, projNameBytes);
	}

	@Override
	public boolean setReaderMode(ReaderModesEnum _mode) throws MssException {
		boolean ok = false;

		// SPC stores 1 at address 30. Any other mode first stops the script and writes 0 only if
		// stopping succeeded, so a failed stop leaves the stored mode unchanged.
		switch(_mode){
		case SPC:
			ok = Reader_3000.writeEEPROM(communication, 30, (byte) 1);
			break;

		default:
			// stop periodic script
			ok = Reader_v4.stopScript(communication);
			// reset mode byte
			if(ok) ok = Reader_3000.writeEEPROM(communication, 30, (byte) 0);
			break;
		}

		return ok;
	}

	@Override
	public byte[] receiveOutputData() {
		byte[] output = null;
		
		// receive an answer packet without sending a command
		byte[] answer = communication.receiveOnly(true);

		if(answer != null)
		{
			// check result
			int result = mProtocol_3000.getResultByte(answer);
			// Data is returned only for result byte 0. A non-zero result or no answer gives null.
			// This overload always passes true to receiveOnly.
			if(result == 0){
				// get data
				output = mProtocol_3000.getDataBytes(answer);
			}
		}

		return output;
	}

	@Override
	public byte[] receiveOutputData(boolean _clearBuffer)
	{
		byte[] output = null;
		
		// receive an answer packet without sending a command
		byte[] answer = communication.receiveOnly(_clearBuffer);

		if(answer != null)
		{
			// check result
			int result = mProtocol_3000.getResultByte(answer);
			// Same checks as the overload without arguments, but the caller decides whether
			// receiveOnly clears the buffer.
			if(result == 0){
				// get data
				output = mProtocol_3000.getDataBytes(answer);
			}
		}

		return output;
	}
	
	@Override
	public boolean sendScriptData(byte[] _scriptData, boolean withTrigger) throws MssException
	{
		boolean sent = false;

		// A trigger goes through the reader helper and reports its result. The raw path below only
		// sends the data.
		if(withTrigger)
		{
			// send data as a trigger
			sent = Reader_v4.sendSpcTrigger(communication, _scriptData);
		}else
		{
			// pure data packet (starting with 7Ehex)
			if(_scriptData != null)
			{
				// One byte longer than the script data, with 0x7E placed in front. For example, 3
				// data bytes become a 4-byte packet. Null data with withTrigger false sends
				// nothing and returns false.
				byte[] dataPacket = new byte[_scriptData.length + 1];
				dataPacket[0] = 0x7E;	// leading 7Ehex
				System.arraycopy(_scriptData, 0, dataPacket, 1, _scriptData.length);
				communication.sendOnly(dataPacket, false);
				// success will not be verified
				sent = true;
			}
		}

		return sent;
	}

	//##############################################################
	// proprietary commands

	@Override
	public byte[] readCustomUserMemory() throws MssException{
		// Exceptions propagate here, unlike setAutoOff, which catches them.
		return Reader_3000.readCustomMemory(communication);
	}

	@Override
	public boolean programCustomUserMemory(byte[] _customUserMemory) throws MssException	{
		// Returns the helper's result directly, and exceptions reach the caller.
		return Reader_3000.writeCustomMemory(communication, _customUserMemory);
	}
}
