/*
 * Static helpers drive a reader over a CommunicationInterface by sending one protocol frame per
 * call and checking the reply. Each method packs its parameter bytes, has the shared
 * RFIDFunctions_v4.mProtocol_v4 build a frame, and sends it with sendAndReceive. A null reply
 * becomes a CommunicationException, and a nonzero result byte becomes a ReaderErrorException
 * carrying that byte. Getters then read the reply's data bytes. The multi-byte EEPROM helpers
 * split a transfer into chunks that stay inside 64-byte pages and issue one single-frame call per
 * chunk, and the custom-memory pair builds a length-prefixed record on top of them.
 */
package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.RFIDFunctions_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDList_v4;
import de.renrator.protocoldefinitions.StdParams_v4;
import de.renrator.utils.HardwareInfo;
import de.renrator.utils.ReaderIDInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class Reader_v4 {

	/**
	 * Sends the reader-information command with the standard GET parameters and wraps the reply's
	 * data bytes, unparsed here, in a ReaderIDInfo.
	 */
	public static ReaderIDInfo getReaderInformation(CommunicationInterface _comm)
		throws MssException {
		byte[] cmd, reply;
		/* build full frame to send */
		cmd = RFIDFunctions_v4.mProtocol_v4
				.getCommandToSend((byte) 0x10,
						CMDList_v4.Reader_GetReaderInformation,
						StdParams_v4.GET, null);
		/* send command and receive reply */
		reply = _comm.sendAndReceive(cmd, _comm.isBtInterface(), false);
		// A null reply means nothing usable came back, so it is reported as a transport failure
		// rather than a reader error.
		if (reply == null)
			throw new CommunicationException();
		// The result byte is read twice, once to test it and once for the exception, so the thrown
		// code is the same value the test saw.
		if (RFIDFunctions_v4.mProtocol_v4.getResultByte(reply) != 0)
			throw new ReaderErrorException(
					RFIDFunctions_v4.mProtocol_v4.getResultByte(reply));
		return new ReaderIDInfo(
				RFIDFunctions_v4.mProtocol_v4.getDataBytes(reply));
	}

	/**
	 * Parameter byte 0 is 0 in the set-style commands of this class and 1 in the read-style ones;
	 * here it is followed by the requested state.
	 */
	public static boolean setRFState(CommunicationInterface _comm, byte _state)
			throws MssException {
		byte[] params = new byte[2];
		params[0] = 0;
		params[1] = _state;
		byte[] reply = _comm.sendAndReceive(
				RFIDFunctions_v4.mProtocol_v4.getCommandToSend(
						(byte) 0x10,
						CMDList_v4.Reader_RFState, params, null),
				_comm.isBtInterface(), false);
		if (reply == null)
			throw new CommunicationException();
		if (RFIDFunctions_v4.mProtocol_v4.getResultByte(reply) != 0)
			throw new ReaderErrorException(
					RFIDFunctions_v4.mProtocol_v4.getResultByte(reply));
		// Every failure path throws, so a normal return is always true.
		return true;
	}

	/**
	 * Both boost values are passed through unchecked as parameter bytes 1 and 2.
	 */
	public static boolean setPower(CommunicationInterface _comm,
			byte _boost1, byte _boost2) throws MssException {
		byte[] params = new byte[3];
		params[0] = 0;
		params[1] = _boost1;
		params[2] = _boost2;
		byte[] reply = _comm.sendAndReceive(
				RFIDFunctions_v4.mProtocol_v4.getCommandToSend(
						(byte) 0x10,
						CMDList_v4.Reader_Power, params, null),
				_comm.isBtInterface(), false);
		if (reply == null)
			throw new CommunicationException();
		if (RFIDFunctions_v4.mProtocol_v4.getResultByte(reply) != 0)
			throw new ReaderErrorException(
					RFIDFunctions_v4.mProtocol_v4.getResultByte(reply));
		return true;
	}

	public static boolean setAutoOff(CommunicationInterface _comm, byte _value)
			throws MssException {
		byte[] params = new byte[2];
		params[0] = 0;
		params[1] = _value;
		byte[] reply = _comm.sendAndReceive(
				RFIDFunctions_v4.mProtocol_v4.getCommandToSend(
						(byte) 0x10,
						CMDList_v4.Reader_AutoOffUHF, params, null),
				_comm.isBtInterface(), false);
		if (reply == null)
			throw new CommunicationException();
		if (RFIDFunctions_v4.mProtocol_v4.getResultByte(reply) != 0)
			throw new ReaderErrorException(
					RFIDFunctions_v4.mProtocol_v4.getResultByte(reply));
		return true;
	}

	/**
	 * Values above 10 are rejected before anything is sent; the check is a signed byte comparison.
	 */
	public static boolean setQ(CommunicationInterface _comm, byte _Qvalue)
			throws MssException {
		if (_Qvalue > 10)
			throw new WrongParameterException();
		byte[] params = new byte[2];
		params[0] = 0;
		params[1] = _Qvalue;
		byte[] reply = _comm.sendAndReceive(
				RFIDFunctions_v4.mProtocol_v4.getCommandToSend(
						(byte) 0x10,
						CMDList_v4.Reader_Q, params, null),
				_comm.isBtInterface(), false);
		if (reply == null)
			throw new CommunicationException();
		if (RFIDFunctions_v4.mProtocol_v4.getResultByte(reply) != 0)
			throw new ReaderErrorException(
					RFIDFunctions_v4.mProtocol_v4.getResultByte(reply));

		return true;
	}

	/**
	 * Uses the same command code as setQ, but with the standard GET parameters, and returns only
	 * the first data byte. A reply with no data bytes would fail on the index.
	 */
	public static byte getQ(CommunicationInterface _comm) throws MssException {
		byte[] reply = _comm.sendAndReceive(
				RFIDFunctions_v4.mProtocol_v4.getCommandToSend(
						(byte) 0x10,
						CMDList_v4.Reader_Q, StdParams_v4.GET, null),
				_comm.isBtInterface(), false);
		if (reply == null)
			throw new CommunicationException();
		if (RFIDFunctions_v4.mProtocol_v4.getResultByte(reply) != 0)
			throw new ReaderErrorException(
					RFIDFunctions_v4.mProtocol_v4.getResultByte(reply));
		
		return RFIDFunctions_v4.mProtocol_v4.getDataBytes(reply)[0];
	}

	/**
	 * The address is packed as three bytes, high to low, and bits above 23 are dropped. For
	 * example, 2048 (0x000800) becomes 0x00, 0x08, 0x00.
	 */
	public static boolean writeEEPROM(CommunicationInterface _comm,
			byte _controller, int _address, byte _toWrite) throws MssException {
		byte[] params = new byte[5];
		params[0] = 0;
		params[1] = _controller;
		params[2] = (byte) (_address >> 16);
		params[3] = (byte) (_address >> 8);
		params[4] = (byte) _address;
		// The single byte goes in the frame's data part, not in the parameters, so this overload
		// sends the same frame as the array overload given a one-element array.
		byte[] data = new byte[1];
		data[0] = _toWrite;
		byte[] reply = _comm.sendAndReceive(
				RFIDFunctions_v4.mProtocol_v4.getCommandToSend(
						(byte) 0x10,
						CMDList_v4.Reader_ConfigEEPROM, params, data),
				_comm.isBtInterface(), false);
		if (reply == null)
			throw new CommunicationException();
		if (RFIDFunctions_v4.mProtocol_v4.getResultByte(reply) != 0)
			throw new ReaderErrorException(
					RFIDFunctions_v4.mProtocol_v4.getResultByte(reply));
		return true;
	}

	/**
	 * The whole array goes into one frame, so callers must keep it within one page themselves;
	 * writeBytesEEPROM does this.
	 */
	public static boolean writeEEPROM(CommunicationInterface _comm,
			byte _controller, int _address, byte[] _toWrite)
			throws MssException {
		byte[] params = new byte[5];
		params[0] = 0;
		params[1] = _controller;
		params[2] = (byte) (_address >> 16);
		params[3] = (byte) (_address >> 8);
		params[4] = (byte) _address;
		byte[] reply = _comm.sendAndReceive(
				RFIDFunctions_v4.mProtocol_v4.getCommandToSend(
						(byte) 0x10,
						CMDList_v4.Reader_ConfigEEPROM, params, _toWrite),
				_comm.isBtInterface(), false);
		if (reply == null)
			throw new CommunicationException();
		if (RFIDFunctions_v4.mProtocol_v4.getResultByte(reply) != 0)
			throw new ReaderErrorException(
					RFIDFunctions_v4.mProtocol_v4.getResultByte(reply));
		return true;

	}

	/**
	 * Always writes to controller 0. Chunk start addresses and payloads are collected in two
	 * parallel lists and then written in order, stopping at the first chunk that fails.
	 */
	public static boolean writeBytesEEPROM(CommunicationInterface _comm,
			int _startAddress, byte[] _toWrite)
			throws MssException {

		int i = 0;

		ArrayList<Integer> startAddressArray = new ArrayList<Integer>();
		ArrayList<byte[]> dataArray = new ArrayList<byte[]>();

		int begin = 0;

		/* split the data into chunks that do not cross 64-byte pages */
		if (_startAddress % 64 != 0) {
			begin = (_startAddress / 64 + 1) * 64;
			startAddressArray.add(_startAddress);
			byte dataToWrite[];
			// An empty array at an unaligned address still produces one zero-length head chunk and
			// one write.
			if (_toWrite.length > (begin - _startAddress))
				dataToWrite = new byte[begin - _startAddress];
			else
				dataToWrite = new byte[_toWrite.length];
			System.arraycopy(_toWrite, 0, dataToWrite, 0, dataToWrite.length);
			dataArray.add(dataToWrite);
			i += dataToWrite.length;
			_startAddress = begin;
		}

		// After the head chunk the address is aligned. Data longer than 64 bytes is cut into full
		// pages plus a remainder, and data of 64 bytes or less becomes one chunk. Continuing the
		// example, the remaining 22 bytes form one chunk at 2048.
		if ((i < _toWrite.length) && _startAddress % 64 == 0) {
			if ((_toWrite.length - i) > 64) {
				while (i < _toWrite.length) {
					startAddressArray.add(_startAddress);

					byte dataToWrite[];
					if ((_toWrite.length - i) > 64) {
						dataToWrite = new byte[64];
					} else {
						dataToWrite = new byte[_toWrite.length - i];
					}

					System.arraycopy(_toWrite, i, dataToWrite, 0,
							dataToWrite.length);
					dataArray.add(dataToWrite);

					// The index and the address advance together, so each chunk starts where the
					// previous one ended.
					i += dataToWrite.length;
					_startAddress += dataToWrite.length;
				}
			} else {
				byte dataToWrite[] = new byte[_toWrite.length - i];
				System.arraycopy(_toWrite, i, dataToWrite, 0,
						dataToWrite.length);
				startAddressArray.add(_startAddress);
				dataArray.add(dataToWrite);
			}
		}

		// The two lists are filled in lockstep, so differing sizes signal an inconsistency in the
		// splitting logic.
		if (dataArray.size() != startAddressArray.size())
			throw new MssException("Error in implementation!");

		// Chunks are written in ascending address order. Because writeEEPROM throws on failure, an
		// error part-way leaves the earlier chunks already written.
		for (i = 0; i < startAddressArray.size(); i++) {
			if (writeEEPROM(_comm, (byte) 0,
					startAddressArray.get(i), dataArray.get(i)) == false) {
				return false; 
			}
		}
		return true;
	}

	/**
	 * Requests exactly one byte (parameter byte 5 is 1) and returns the first data byte of the
	 * reply.
	 */
	public static byte readEEPROM(CommunicationInterface _comm,
			byte _controller, int _address) throws MssException {
		byte[] params = new byte[6];
		params[0] = 1;
		params[1] = _controller;
		params[2] = (byte) (_address >> 16);
		params[3] = (byte) (_address >> 8);
		params[4] = (byte) _address;
		params[5] = 1;
		byte[] reply = _comm.sendAndReceive(
				RFIDFunctions_v4.mProtocol_v4.getCommandToSend(
						(byte) 0x10,
						CMDList_v4.Reader_ConfigEEPROM, params, null),
				_comm.isBtInterface(), false);
		if (reply == null)
			throw new CommunicationException();
		if (RFIDFunctions_v4.mProtocol_v4.getResultByte(reply) != 0)
			throw new ReaderErrorException(
					RFIDFunctions_v4.mProtocol_v4.getResultByte(reply));

		return RFIDFunctions_v4.mProtocol_v4.getDataBytes(reply)[0];
	}

	/**
	 * The count is a signed byte, so a single request can name at most 127 bytes. The reply's data
	 * bytes are returned as they are, without checking their length against the count.
	 */
	public static byte[] readEEPROM(CommunicationInterface _comm,
			byte _controller, int _address, byte _numToRead)
			throws MssException {
		byte[] params = new byte[6];
		params[0] = 1;
		params[1] = _controller;
		params[2] = (byte) (_address >> 16);
		params[3] = (byte) (_address >> 8);
		params[4] = (byte) _address;
		params[5] = _numToRead;
		byte[] reply = _comm.sendAndReceive(
				RFIDFunctions_v4.mProtocol_v4.getCommandToSend(
						(byte) 0x10,
						CMDList_v4.Reader_ConfigEEPROM, params, null),
				_comm.isBtInterface(), false);
		if (reply == null)
			throw new CommunicationException();
		if (RFIDFunctions_v4.mProtocol_v4.getResultByte(reply) != 0)
			throw new ReaderErrorException(
					RFIDFunctions_v4.mProtocol_v4.getResultByte(reply));
		return RFIDFunctions_v4.mProtocol_v4.getDataBytes(reply);
	}

	/**
	 * Reads into a buffer of exactly _numToRead bytes, using the same page-aligned chunking as
	 * writeBytesEEPROM, always from controller 0.
	 */
	public static byte[] readBytesEEPROM(CommunicationInterface _comm,
			int _startAddress, int _numToRead) throws MssException {
		int i = 0;

		// Zero or negative lengths are rejected up front, so the buffer and the chunk lists are
		// never empty.
		if (_numToRead <= 0)
			throw new WrongParameterException(
					"Length of data to read should be > 0!");

		ArrayList<Integer> startAddressArray = new ArrayList<Integer>();
		ArrayList<Byte> lengthArray = new ArrayList<Byte>();
		byte reply[] = new byte[_numToRead];

		/* split the read into chunks that do not cross 64-byte pages */
		if (_startAddress % 64 != 0) {
			int end = (_startAddress / 64 + 1) * 64;
			while (end % (64) != 0)
				end++;

			startAddressArray.add(_startAddress);

			if (_numToRead > (end - _startAddress)) {
				lengthArray.add((byte) (end - _startAddress));
			} else {
				lengthArray.add((byte) _numToRead);
			}

			_startAddress = end;
			// Subtracting the head length (at most 63, so it fits a byte) leaves the count for the
			// aligned part; in the example, 92.
			_numToRead -= lengthArray.get(0);
		}

		if ((_numToRead > 0) && _startAddress % 64 == 0) {
			// With more than 64 bytes left, full 64-byte pages are taken until a remainder of 64
			// or less closes the loop. The example yields 64 bytes at 2048 and then 28 at 2112, so
			// three reads in total.
			if (_numToRead > 64) {
				while (_numToRead > 0) {
					startAddressArray.add(_startAddress);

					if (_numToRead > 64) {
						// Chunk lengths are stored as bytes; 64 and every remainder of 64 or less
						// fit without overflow.
						lengthArray
								.add((byte) 64);
						_numToRead -= 64;
						_startAddress += 64;
					} else {
						lengthArray.add((byte) _numToRead);
						_numToRead -= _numToRead;
						_startAddress += _numToRead;
					}
				}
			} else {
				startAddressArray.add(_startAddress);
				lengthArray.add((byte) _numToRead);
			}
		}

		if (lengthArray.size() != startAddressArray.size())
			throw new MssException("Error in implementation!");

		// Tracks where the next chunk lands in the result. Each chunk must return no more than its
		// requested length, or arraycopy throws IndexOutOfBoundsException.
		int position = 0;

		for (i = 0; i < startAddressArray.size(); i++) {
			byte[] currentRead = readEEPROM(_comm,
					(byte) 0,
					startAddressArray.get(i), lengthArray.get(i));
			// readEEPROM throws rather than returning null, so this branch is defensive.
			if (currentRead == null)
				return null;
			System.arraycopy(currentRead, 0, reply, position, currentRead.length);
			position += currentRead.length;
		}
		return reply;
	}

	/**
	 * Sends the soft-reset command with the standard SET parameters. The method returns once the
	 * reset is acknowledged; whether the link stays usable afterwards depends on the interface.
	 */
	public static boolean softReset(CommunicationInterface _comm)
			throws MssException {
		byte[] reply = _comm.sendAndReceive(
				RFIDFunctions_v4.mProtocol_v4.getCommandToSend(
						(byte) 0x10,
						CMDList_v4.Reader_SoftReset, StdParams_v4.SET, null),
				_comm.isBtInterface(), false);
		if (reply == null)
			throw new CommunicationException();
		if (RFIDFunctions_v4.mProtocol_v4.getResultByte(reply) != 0)
			throw new ReaderErrorException(
					RFIDFunctions_v4.mProtocol_v4.getResultByte(reply));
		return true;
	}

	/**
	 * Parameter bytes 1 and 0 select the hardware-information variant; getSPCVersion uses the same
	 * command with selector 16. The data bytes are wrapped unparsed in a HardwareInfo.
	 */
	public static HardwareInfo getHardwareInformation(CommunicationInterface _comm)
			throws MssException {
		byte[] params = new byte[2];
		params[0] = 1;
		params[1] = 0;
		byte[] reply = _comm.sendAndReceive(
				RFIDFunctions_v4.mProtocol_v4.getCommandToSend(
						(byte) 0x10,
						CMDList_v4.Reader_GetHardwareInformation, params, null),
				_comm.isBtInterface(), false);
		if (reply == null)
			throw new CommunicationException();
		if (RFIDFunctions_v4.mProtocol_v4.getResultByte(reply) != 0) {
			throw new ReaderErrorException(
					RFIDFunctions_v4.mProtocol_v4.getResultByte(reply));
		}
		return new HardwareInfo(
				RFIDFunctions_v4.mProtocol_v4.getDataBytes(reply));
	}

	/**
	 * Differs from getHardwareInformation only in selector byte 16, and returns just the first
	 * data byte.
	 */
	public static byte getSPCVersion(CommunicationInterface _comm) throws MssException {
		byte[] params = new byte[2];
		params[0] = 1;
		params[1] = 16;
		byte[] reply = _comm.sendAndReceive(
				RFIDFunctions_v4.mProtocol_v4.getCommandToSend(
						(byte) 0x10,
						CMDList_v4.Reader_GetHardwareInformation, params, null),
				_comm.isBtInterface(), false);
		if (reply == null)
			throw new CommunicationException();
		if (RFIDFunctions_v4.mProtocol_v4.getResultByte(reply) != 0) {
			throw new ReaderErrorException(
					RFIDFunctions_v4.mProtocol_v4.getResultByte(reply));
		}
		return RFIDFunctions_v4.mProtocol_v4.getDataBytes(reply)[0];
	}

	/**
	 * The limit covers the end of the written range: address 0x70 with 16 bytes totals 0x80 and is
	 * rejected, while 15 bytes reaches exactly 0x7F and is accepted.
	 */
	public static boolean writeMPCMemory(CommunicationInterface _comm,
			int _address, byte[] _toWrite) throws MssException {
		if (_toWrite.length + _address > 0x7F)
			throw new WrongParameterException("Address > 0x7F not allowed");

		// The memory address takes parameter bytes 1 to 3 here, since this command has no
		// controller byte. Byte 4 is 0 for a write, an erase mode for an erase, and a count for a
		// read.
		byte[] params = new byte[5];
		params[0] = 0;
		params[1] = (byte) (_address >> 16);
		params[2] = (byte) (_address >> 8);
		params[3] = (byte) (_address);
		params[4] = 0;

		byte[] reply = _comm.sendAndReceive(
				RFIDFunctions_v4.mProtocol_v4.getCommandToSend(
						(byte) 0x10,
						CMDList_v4.Reader_DataMemory, params, _toWrite),
				_comm.isBtInterface(), false);
		if (reply == null)
			throw new CommunicationException();
		if (RFIDFunctions_v4.mProtocol_v4.getResultByte(reply) != 0)
			throw new ReaderErrorException(
					RFIDFunctions_v4.mProtocol_v4.getResultByte(reply));
		return true;
	}

	/**
	 * Only erase modes 1 and 2 are accepted; zero, negative and larger values throw before
	 * anything is sent.
	 */
	public static boolean eraseMPCMemory(CommunicationInterface _comm,
			int _address, byte _param) throws MssException {
		if ((_param <= 0) || (_param > 2))
			throw new WrongParameterException();
		byte[] params = new byte[5];
		params[0] = 0;
		params[1] = (byte) (_address >> 16);
		params[2] = (byte) (_address >> 8);
		params[3] = (byte) (_address);
		params[4] = _param;
		byte[] reply = _comm.sendAndReceive(
				RFIDFunctions_v4.mProtocol_v4.getCommandToSend(
						(byte) 0x10,
						CMDList_v4.Reader_DataMemory, params, null),
				_comm.isBtInterface(), false);
		if (reply == null)
			throw new CommunicationException();
		if (RFIDFunctions_v4.mProtocol_v4.getResultByte(reply) != 0)
			throw new ReaderErrorException(
					RFIDFunctions_v4.mProtocol_v4.getResultByte(reply));
		return true;
	}

	/**
	 * The count is sent as one signed byte and the reply's data bytes are returned unchecked. No
	 * 0x7F bound is applied here, unlike in writeMPCMemory.
	 */
	public static byte[] readMPCMemory(CommunicationInterface _comm,
			int _address, byte _numToRead) throws MssException {
		byte[] params = new byte[5];
		params[0] = 1;
		params[1] = (byte) (_address >> 16);
		params[2] = (byte) (_address >> 8);
		params[3] = (byte) (_address);
		params[4] = _numToRead;
		byte[] reply = _comm.sendAndReceive(
				RFIDFunctions_v4.mProtocol_v4.getCommandToSend(
						(byte) 0x10,
						CMDList_v4.Reader_DataMemory, params, null),
				_comm.isBtInterface(), false);
		if (reply == null)
			throw new CommunicationException();
		if (RFIDFunctions_v4.mProtocol_v4.getResultByte(reply) != 0)
			throw new ReaderErrorException(
					RFIDFunctions_v4.mProtocol_v4.getResultByte(reply));
		return RFIDFunctions_v4.mProtocol_v4.getDataBytes(reply);
	}

	/**
	 * When the state is 0, timeOn is left out of the frame, so its value does not matter in that
	 * case.
	 */
	public static boolean setBuzzer(CommunicationInterface comm, byte state,
			byte timeOn) throws MssException {
		byte[] params;
		if (state == 0) {
			params = new byte[2];
			params[0] = 0;
			params[1] = state;
		} else {
			params = new byte[3];
			params[0] = 0;
			params[1] = state;
			params[2] = timeOn;
		}
		byte[] reply = comm.sendAndReceive(
				RFIDFunctions_v4.mProtocol_v4.getCommandToSend(
						(byte) 0x10, CMDList_v4.Reader_Buzzer,
						params, null), comm.isBtInterface(), false);
		if (reply == null)
			throw new CommunicationException();

		if (RFIDFunctions_v4.mProtocol_v4.getResultByte(reply) != 0)
			throw new ReaderErrorException(
					RFIDFunctions_v4.mProtocol_v4.getResultByte(reply));

		return true;
	}

	/**
	 * The LED mask and on-time are sent as given, always as a three-byte parameter block.
	 */
	public static boolean setLed(CommunicationInterface comm, byte ledMask,
			byte timeOn) throws MssException {
		byte[] params = new byte[3];
		params[0] = 0;
		params[1] = ledMask;
		params[2] = timeOn;
		byte[] reply = comm.sendAndReceive(
				RFIDFunctions_v4.mProtocol_v4.getCommandToSend(
						(byte) 0x10, CMDList_v4.Reader_LED,
						params, null), comm.isBtInterface(), false);
		if (reply == null)
			throw new CommunicationException();

		if (RFIDFunctions_v4.mProtocol_v4.getResultByte(reply) != 0)
			throw new ReaderErrorException(
					RFIDFunctions_v4.mProtocol_v4.getResultByte(reply));

		return true;
	}

	public static boolean setDisplay(CommunicationInterface comm, byte type,
			byte format, byte[] data) throws MssException {
		byte[] params;

		// Types 1, 3, 5 and 6 append the data right after the header. Type 4 also inserts a length
		// byte, which wraps for data longer than 255 bytes. Every other type, named or not, sends
		// a zero in place of data and ignores the array.
		switch (type) {
		case 0x01:
		case 0x03:
		case 0x05:
		case 0x06:
			// In these branches data must not be null, or its length access throws before anything
			// is sent.
			params = new byte[data.length + 3];
			params[0] = 0;
			params[1] = type;
			params[2] = format;

			for (int i = 0; i < data.length; i++) {
				params[i + 3] = data[i];
			}
			break;

		case 0x04:
			params = new byte[data.length + 4];
			params[0] = 0;
			params[1] = type;
			params[2] = format;
			params[3] = (byte) (data.length);

			for (int i = 0; i < data.length; i++) {
				params[i + 4] = data[i];
			}
			break;

		case 0x07:
		case 0x08:
		case 0x09:
		case 0x0A:
		case 0x0B:
		default:
			params = new byte[4];
			params[0] = 0;
			params[1] = type;
			params[2] = format;
			params[3] = 0;
		}

		byte[] reply = comm.sendAndReceive(
				RFIDFunctions_v4.mProtocol_v4.getCommandToSend(
						(byte) 0x10,
						CMDList_v4.Reader_Display, params, null),
				comm.isBtInterface(), false);

		if (reply == null)
			throw new CommunicationException();

		if (RFIDFunctions_v4.mProtocol_v4.getResultByte(reply) != 0)
			throw new ReaderErrorException(
					RFIDFunctions_v4.mProtocol_v4.getResultByte(reply));

		return true;
	}

	/**
	 * Each field is cast to a byte, so the year keeps only its low 8 bits. Calendar.MONTH is
	 * zero-based, so January is sent as 0.
	 */
	public static boolean setDateTime(CommunicationInterface comm,
			Calendar currentTime) throws MssException {
		byte params[] = new byte[7];
		params[0] = 0;
		params[1] = (byte) currentTime.get(Calendar.YEAR);
		params[2] = (byte) currentTime.get(Calendar.MONTH);
		params[3] = (byte) currentTime.get(Calendar.DAY_OF_MONTH);
		params[4] = (byte) currentTime.get(Calendar.HOUR_OF_DAY);
		params[5] = (byte) currentTime.get(Calendar.MINUTE);
		params[6] = (byte) currentTime.get(Calendar.SECOND);

		byte[] reply = comm.sendAndReceive(
				RFIDFunctions_v4.mProtocol_v4.getCommandToSend(
						(byte) 0x10,
						CMDList_v4.Reader_TimeDate, params, null),
				comm.isBtInterface(), false);

		if (reply == null)
			throw new CommunicationException();

		if (RFIDFunctions_v4.mProtocol_v4.getResultByte(reply) != 0)
			throw new ReaderErrorException(
					RFIDFunctions_v4.mProtocol_v4.getResultByte(reply));

		return true;
	}

	/**
	 * Carries no data beyond the standard SET parameters; success only means the reader
	 * acknowledged the command.
	 */
	public static boolean stopScript(CommunicationInterface comm) throws MssException {
		byte[] reply = comm.sendAndReceive(
				RFIDFunctions_v4.mProtocol_v4.getCommandToSend(
						(byte) 0x10,
						CMDList_v4.Reader_StopScript, StdParams_v4.SET, null),
				comm.isBtInterface(), false);

		if (reply == null)
			throw new CommunicationException();

		if (RFIDFunctions_v4.mProtocol_v4.getResultByte(reply) != 0)
			throw new ReaderErrorException(
					RFIDFunctions_v4.mProtocol_v4.getResultByte(reply));

		return true;
	}

	/**
	 * Queries the given trigger source and returns true only when the first data byte of the reply
	 * is 0.
	 */
	public static boolean getTrigger(CommunicationInterface comm, byte source) throws MssException {
		byte params[] = new byte[2];
		params[0] = 1;
		params[1] = source;

		byte[] reply = comm.sendAndReceive(
				RFIDFunctions_v4.mProtocol_v4.getCommandToSend(
						(byte) 0x10,
						CMDList_v4.Reader_GetTrigger, params, null),
				comm.isBtInterface(), false);

		if (reply == null)
			throw new CommunicationException();

		if (RFIDFunctions_v4.mProtocol_v4.getResultByte(reply) != 0)
			throw new ReaderErrorException(
					RFIDFunctions_v4.mProtocol_v4.getResultByte(reply));

		if (RFIDFunctions_v4.mProtocol_v4.getDataBytes(reply)[0] == 0)
			return true;
		else
			return false;
	}

	/**
	 * Sends the frame with sendOnly and waits for no reply, so a true result only means the bytes
	 * were handed to the interface. Any exception during sending is replaced by a
	 * CommunicationException, and the original cause is dropped.
	 */
	public static boolean sendSpcTrigger(CommunicationInterface comm,
			byte[] scriptData) throws MssException {
		byte[] byteStream = RFIDFunctions_v4.mProtocol_v4.getCommandToSend(
				(byte) 0x10, CMDList_v4.Reader_SpcTrigger,
				StdParams_v4.SET, scriptData);

		try {
			comm.sendOnly(byteStream, comm.isBtInterface());
		} catch (Exception e) {
			throw new CommunicationException();
		}
		return true;
	}

	/**
	 * The custom record is 64 bytes at EEPROM address 2048: a length byte followed by that many
	 * content bytes. Because 2048 is page-aligned, the read is a single 64-byte chunk.
	 */
	public static byte[] readCustomMemory(CommunicationInterface comm)
			throws MssException {
		byte[] reply = readBytesEEPROM(comm,
				2048,
				64);
		if (reply != null) {
			if (reply.length != 64)
				throw new CommunicationException();
			// A length byte above 63 cannot describe a record that fits in the 64-byte block, so
			// it is taken as uninitialised memory. The mask reads the byte as unsigned, so 0xFF
			// counts as 255 and is rejected.
			if ((reply[0] & 0xFF) > 63)
				throw new MssException("Custom memory not initialized");
			// Returns the content bytes only. For example, a length byte of 5 returns bytes 1 to
			// 5.
			return Arrays.copyOfRange(reply, 1, reply[0] + 1);
		}
		return null;
	}

	/**
	 * Writes the length byte followed by the contents at address 2048. At most 64 bytes fit inside
	 * one aligned page, so writeBytesEEPROM sends them in one chunk. Bytes past the new length are
	 * left as they were, and readCustomMemory ignores them.
	 */
	public static boolean writeCustomMemory(CommunicationInterface comm,
			byte[] customContents) throws MssException {
		if (customContents.length > 63)
			throw new MssException("Maximum 63 bytes allowed");
		byte[] toWrite = new byte[customContents.length + 1];
		toWrite[0] = (byte) customContents.length;
		System.arraycopy(customContents, 0, toWrite, 1, customContents.length);
		return writeBytesEEPROM(comm, 2048,
				toWrite);
	}
}
