/*
 * Front end for an RFID reader that picks one transport from the port type at construction, then
 * routes each tag and reader operation to one of three protocol handlers that share that
 * transport. The handler is chosen on every call from the protocol type held in GlobalParameters,
 * so a change made with setProtocolType applies to the next call without rebuilding anything. Port
 * name, timeout, system mask, interface type, page and protocol type live in static fields of
 * GlobalParameters, so every instance shares them. initialize connects using the stored port name,
 * so setPortName must come first; isConnected and isConnecting report false until initialize has
 * returned normally.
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
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.interfaces.RFIDFunctionsInterface;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.PortTypeEnum;
import de.renrator.utils.ProtocolTypeEnum;
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.ReaderModeInfo;
import de.renrator.utils.ReaderModesEnum;

public class RFIDFunctions implements RFIDFunctionsInterface {
	
	/**
	 * Set only after connect returns without throwing and cleared by terminate; while false,
	 * isConnected and isConnecting answer false without asking the transport.
	 */
	private boolean initialized = false;
	
	/**
	 * One transport built in the constructor and handed to all three protocol handlers, so they
	 * send and receive over the same connection.
	 */
	private final CommunicationInterface communicationInterface;
	private final RFIDFunctions_3000 functions3000;
	private final RFIDFunctions_v4 functionsV4;
	private final RFIDFunctions_LEGIC functionsLegic;
	
	/**
	 * _portType must be one of the PortTypeEnum constants listed below; any other value throws
	 * IllegalArgumentException before any handler is built. Every transport except the Bluetooth
	 * one receives the Android context.
	 */
	public RFIDFunctions(Context _appContext, int _portType) {
		switch (_portType) {
		case PortTypeEnum.Serial:
			communicationInterface = new ANDSER(_appContext);
			break;
		case PortTypeEnum.Bluetooth:
			communicationInterface = new ANDBT();
			break;
		case PortTypeEnum.USB:
			communicationInterface = new ANDUSB(_appContext);
			break;
		case PortTypeEnum.Serial_ITG600:
			communicationInterface = new ANDSER_ITG600(_appContext);
			break;
		case PortTypeEnum.BluteoothLE:
			communicationInterface = new ANDBLE(_appContext);
			break;
		default:
			throw new IllegalArgumentException("Port Type not supported");
		}
		
		// All handlers are created up front, so switching the protocol type later needs no new
		// objects.
		functions3000 = new RFIDFunctions_3000(communicationInterface);
		functionsV4 = new RFIDFunctions_v4(communicationInterface);
		functionsLegic = new RFIDFunctions_LEGIC(communicationInterface);
	}
	
	@Override
	public void initialize() throws MssException {
		// Uses whatever port name is in GlobalParameters at this moment; if connect throws,
		// initialized stays false.
		communicationInterface.connect(GlobalParameters.mPortName);
		
		initialized = true;
	}
	
	@Override
	public void terminate() {
		// Clears the flag unconditionally; there is no check that initialize was called before.
		communicationInterface.disconnect();
		
		initialized = false;
	}
	
	@Override
	public CommunicationInterface getCommunicationHandle() {
		return communicationInterface;
	}
	
	@Override
	public boolean isConnected() {
		if (initialized) {
			return communicationInterface.isConnected();
		}
		return false;
	}
	
	@Override
	public boolean isConnecting() {
		if (initialized) {
			return communicationInterface.isConnecting();
		}
		return false;
	}
	
	@Override
	public void setPortName(String _portName) {
		// Only the global is written; within this class it is read by initialize, so an already
		// open connection is not changed.
		GlobalParameters.mPortName = _portName;
	}
	
	@Override
	public String getPortName() {
		return GlobalParameters.mPortName;
	}
	
	@Override
	public int getTimeout() {
		return GlobalParameters.mFunctionsTimeout;
	}
	@Override
	public void setTimeout(int _timeout) {
		GlobalParameters.mFunctionsTimeout = _timeout;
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
	public int getProtocolType() {
		// LEGICOS50 is reported as plain LEGIC; the stored value itself is left as LEGICOS50.
		if (GlobalParameters.mProtocolType == ProtocolTypeEnum.Protocol_LEGICOS50) {
			return ProtocolTypeEnum.Protocol_LEGIC;
		}
		else return GlobalParameters.mProtocolType;
	}
	
	@Override
	public void setProtocolType(int _protocolType) {
		// The value is stored first and then decides the transport baud rate: both LEGIC variants
		// get 115200, and every other value, unknown ones included, gets 57600.
		GlobalParameters.mProtocolType = _protocolType;
		
		if (GlobalParameters.mProtocolType == ProtocolTypeEnum.Protocol_LEGIC ||
				GlobalParameters.mProtocolType == ProtocolTypeEnum.Protocol_LEGICOS50) {
			communicationInterface.setBaudrate(115200);
		}
		else {
			communicationInterface.setBaudrate(57600);
		}
	}
	
	@Override
	public boolean setAutoOff(int _flag) {
		// Both LEGIC variants share one handler here and in every other dispatcher; an unknown
		// protocol returns false without reaching any handler.
		switch (GlobalParameters.mProtocolType) {
		case ProtocolTypeEnum.Protocol_3000:
			return functions3000.setAutoOff(_flag);
		case ProtocolTypeEnum.Protocol_v4:
			return functionsV4.setAutoOff(_flag);
		case ProtocolTypeEnum.Protocol_LEGIC:
		case ProtocolTypeEnum.Protocol_LEGICOS50:
			return functionsLegic.setAutoOff(_flag);
		default:
			return false;
		}
	}
	
	@Override
	public void setPage(int _page) {
		GlobalParameters.mPage = _page;
	}
	
	@Override
	public int getPage() {
		return GlobalParameters.mPage;
	}
	
	@Override
	public String getTagParameters() {
		// This switch has no default branch, so an unknown protocol falls out of it to the null
		// return below.
		switch (GlobalParameters.mProtocolType) {
		case ProtocolTypeEnum.Protocol_3000:
			return functions3000.getTagParameters();
		case ProtocolTypeEnum.Protocol_v4:
			return functionsV4.getTagParameters();
		case ProtocolTypeEnum.Protocol_LEGIC:
		case ProtocolTypeEnum.Protocol_LEGICOS50:
			return functionsLegic.getTagParameters();
		}
		return null;
	}
	
	@Override
	public int getTagMaxLength() {
		// An unknown protocol yields 0 rather than an error.
		switch (GlobalParameters.mProtocolType) {
		case ProtocolTypeEnum.Protocol_3000:
			return functions3000.getTagMaxLength();
		case ProtocolTypeEnum.Protocol_v4:
			return functionsV4.getTagMaxLength();
		case ProtocolTypeEnum.Protocol_LEGIC:
		case ProtocolTypeEnum.Protocol_LEGICOS50:
			return functionsLegic.getTagMaxLength();
		default:
			return 0;
		}
	}
	
	@Override
	public ReaderIDInfo readReaderID() {
		// Returns null for an unknown protocol; unlike identify and readBytes it declares no
		// checked exception.
		switch (GlobalParameters.mProtocolType) {
		case ProtocolTypeEnum.Protocol_3000:
			return functions3000.readReaderID();
		case ProtocolTypeEnum.Protocol_v4:
			return functionsV4.readReaderID();
		case ProtocolTypeEnum.Protocol_LEGIC:
		case ProtocolTypeEnum.Protocol_LEGICOS50:
			return functionsLegic.readReaderID();
		default:
			return null;
		}
	}
	
	@Override
	public byte[] identify() throws MssException {
		// Exceptions from the handler propagate unchanged; an unknown protocol gives null instead
		// of throwing.
		switch (GlobalParameters.mProtocolType) {
		case ProtocolTypeEnum.Protocol_3000:
			return functions3000.identify();
		case ProtocolTypeEnum.Protocol_v4:
			return functionsV4.identify();
		case ProtocolTypeEnum.Protocol_LEGIC:
		case ProtocolTypeEnum.Protocol_LEGICOS50:
			return functionsLegic.identify();
		default:
			return null;
		}
	}
	
	@Override
	public byte[] readBytes(byte[] _UID, int _offset, int _length) throws MssException {
		// _UID, offset and length are passed through without checks here, so any validation is up
		// to the handler.
		switch (GlobalParameters.mProtocolType) {
		case ProtocolTypeEnum.Protocol_3000:
			return functions3000.readBytes(_UID, _offset, _length);
		case ProtocolTypeEnum.Protocol_v4:
			return functionsV4.readBytes(_UID, _offset, _length);
		case ProtocolTypeEnum.Protocol_LEGIC:
		case ProtocolTypeEnum.Protocol_LEGICOS50:
			return functionsLegic.readBytes(_UID, _offset, _length);
		default:
			return null;
		}
	}
	
	@Override
	public boolean writeBytes(byte[] _UID, int _offset, byte[] _data, boolean lock) throws MssException {
		// lock is forwarded as given; false comes back both for an unknown protocol and for
		// whatever the handler reports as failure.
		switch (GlobalParameters.mProtocolType) {
		case ProtocolTypeEnum.Protocol_3000:
			return functions3000.writeBytes(_UID, _offset, _data, lock);
		case ProtocolTypeEnum.Protocol_v4:
			return functionsV4.writeBytes(_UID, _offset, _data, lock);
		case ProtocolTypeEnum.Protocol_LEGIC:
		case ProtocolTypeEnum.Protocol_LEGICOS50:
			return functionsLegic.writeBytes(_UID, _offset, _data, lock);
		default:
			return false;
		}
	}
	
	@Override
	public TELIDSensorInfo getSensorData(int _sensorType) throws MssException {
		// _sensorType is forwarded as is; null is returned for an unknown protocol.
		switch (GlobalParameters.mProtocolType) {
		case ProtocolTypeEnum.Protocol_3000:
			return functions3000.getSensorData(_sensorType);
		case ProtocolTypeEnum.Protocol_v4:
			return functionsV4.getSensorData(_sensorType);
		case ProtocolTypeEnum.Protocol_LEGIC:
		case ProtocolTypeEnum.Protocol_LEGICOS50:
			return functionsLegic.getSensorData(_sensorType);
		default:
			return null;
		}
	}
	
	@Override
	public ReaderModeInfo getReaderMode() throws MssException {
		switch (GlobalParameters.mProtocolType) {
		case ProtocolTypeEnum.Protocol_3000:
			return functions3000.getReaderMode();
		case ProtocolTypeEnum.Protocol_v4:
			return functionsV4.getReaderMode();
		case ProtocolTypeEnum.Protocol_LEGIC:
		case ProtocolTypeEnum.Protocol_LEGICOS50:
			return functionsLegic.getReaderMode();
		default:
			return null;
		}
	}
	
	@Override
	public boolean setReaderMode(ReaderModesEnum _mode) throws MssException {
			// The mode is forwarded to the current handler; false for an unknown protocol.
			switch (GlobalParameters.mProtocolType) {
			case ProtocolTypeEnum.Protocol_3000:
				return functions3000.setReaderMode(_mode);
			case ProtocolTypeEnum.Protocol_v4:
				return functionsV4.setReaderMode(_mode);
			case ProtocolTypeEnum.Protocol_LEGIC:
			case ProtocolTypeEnum.Protocol_LEGICOS50:
				return functionsLegic.setReaderMode(_mode);
			default:
				return false;
			}
	}
	
	@Override
	public byte[] receiveOutputData() {
		// Receives with the clear-buffer flag set, then picks the decoder from the response's
		// first byte rather than from the configured protocol: 1 selects the 3000 decoder, 2 the
		// v4 decoder, any other value the LEGIC decoder. The static decoders on the handler
		// classes are used, not the instances held here. Data bytes are returned only when that
		// decoder's result byte is 0, so a response starting with 2 and a result of 0 yields the
		// v4 data part; a nonzero result or no response gives null.
		byte[] response = this.communicationInterface.receiveOnly(true);
		
		if (response != null) {
			switch (response[0]) {
			case 1:
				if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 0) {
					return RFIDFunctions_3000.mProtocol_3000.getDataBytes(response);
				}
				break;
			case 2:
				if (RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == 0) {
					return RFIDFunctions_v4.mProtocol_v4.getDataBytes(response);
				}
				break;
			default:
				if (RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(response) == 0) {
					return RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(response);
				}
				break;
			}
		}
		return null;
	}
	
	@Override
	public byte[] receiveOutputData(boolean _clearBuffer) {
		// Same decoding as the overload above, but the caller decides whether the receive buffer
		// is cleared.
		byte[] response = this.communicationInterface.receiveOnly(_clearBuffer);
		
		if (response != null) {
			switch (response[0]) {
			case 1:
				if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 0) {
					return RFIDFunctions_3000.mProtocol_3000.getDataBytes(response);
				}
				break;
			case 2:
				if (RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == 0) {
					return RFIDFunctions_v4.mProtocol_v4.getDataBytes(response);
				}
				break;
			default:
				if (RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(response) == 0) {
					return RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(response);
				}
				break;
			}
		}
		return null;
	}
	
	@Override
	public boolean sendScriptData(byte[] _scriptData, boolean _useProtocol) throws MssException {
		// How _useProtocol affects sending is left entirely to the selected handler; an unknown
		// protocol returns false.
		switch (GlobalParameters.mProtocolType) {
		case ProtocolTypeEnum.Protocol_3000:
			return functions3000.sendScriptData(_scriptData, _useProtocol);
		case ProtocolTypeEnum.Protocol_v4:
			return functionsV4.sendScriptData(_scriptData, _useProtocol);
		case ProtocolTypeEnum.Protocol_LEGIC:
		case ProtocolTypeEnum.Protocol_LEGICOS50:
			return functionsLegic.sendScriptData(_scriptData, _useProtocol);
		default:
			return false;
		}
	}
	
	@Override
	public byte[] readCustomUserMemory() throws MssException {
		// Null for an unknown protocol; handler exceptions pass through.
		switch (GlobalParameters.mProtocolType) {
		case ProtocolTypeEnum.Protocol_3000:
			return functions3000.readCustomUserMemory();
		case ProtocolTypeEnum.Protocol_v4:
			return functionsV4.readCustomUserMemory();
		case ProtocolTypeEnum.Protocol_LEGIC:
		case ProtocolTypeEnum.Protocol_LEGICOS50:
			return functionsLegic.readCustomUserMemory();
		default:
			return null;
		}
	}
	
	@Override
	public boolean programCustomUserMemory(byte[] _customUserMemory) throws MssException {
		// The memory image is forwarded unchanged to the current handler; false for an unknown
		// protocol.
		switch (GlobalParameters.mProtocolType) {
		case ProtocolTypeEnum.Protocol_3000:
			return functions3000.programCustomUserMemory(_customUserMemory);
		case ProtocolTypeEnum.Protocol_v4:
			return functionsV4.programCustomUserMemory(_customUserMemory);
		case ProtocolTypeEnum.Protocol_LEGIC:
		case ProtocolTypeEnum.Protocol_LEGICOS50:
			return functionsLegic.programCustomUserMemory(_customUserMemory);
		default:
			return false;
		}
	}
}
