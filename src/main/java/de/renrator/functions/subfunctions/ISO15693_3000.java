package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDGroup_3000;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.ISO15693_InvAnticollResult;
import de.renrator.utils.TagParameters;
import de.renrator.utils.TagTypesEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Static class which implements functions for ISO15693 tags for
 * RFIDDevice_3000.
 */
public class ISO15693_3000 {
	/**
	 * Tries to read the UID of an ISO15693 tag.
	 * 
	 * @param _comm
	 *            CommunicationInterface with which the request will be send.
	 * 
	 * @return A byte array which contains the tag's UID if successful, else
	 *         null.
	 * 
	 * @throws MssException
	 *             The occurred exception.
	 */
	public static byte[] readUID(CommunicationInterface _comm)
			throws MssException {
		// Create command to send and execute the communication.
		byte[] response = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000
				.getCommandToSend(CMDGroup_3000.ISO15693_UID, null,
						null, null), _comm.isBtInterface(), false);

		// Check response.
		if (response == null)
			throw new CommunicationException();
		else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 0) {
			// Side effect: the tag type of the answering tag is stored globally. The byte-level
			// read and write methods below depend on it, because they call readUID first.
			GlobalParameters.mTagType = TagParameters
					.identifyTagISO15693Type(RFIDFunctions_3000.mProtocol_3000
							.getDataBytes(response), false);
			// Result 36 gives null, any other non-zero result throws with that code.
			return RFIDFunctions_3000.mProtocol_3000.getDataBytes(response);
		} else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 36)
			return null;
		else {
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000
					.getResultByte(response));
		}
	}

	/**
	 * A mask is sent only when the bit length is positive and the array holds at least bitLength /
	 * 8 whole bytes. For example, 12 bits need at least 1 byte because of integer division.
	 * Otherwise the inventory runs unmasked.
	 */
	public static byte[] inventoryAnticollision_Bytes(
			CommunicationInterface _comm, byte _maskBitLength,
			byte[] _maskBytes) throws MssException {
		// Create parameter list for the inventory command.
		byte[] params = new byte[8];
		// Bytes 1 to 5 carry the same values as those passed to Transparent_3000.execute in the
		// addressed commands below. Byte 0 differs from that call's 0x02 only in bit 0x80.
		params[0] = (byte) 0x82;
		params[1] = 0x01;
		params[2] = 1;
		params[3] = 1;
		params[4] = 0;
		params[5] = 10;
		params[6] = 0x00;
		params[7] = 0x00;

		// Create input data.
		byte[] inputData;

		// Check if a mask is set.
		if (_maskBitLength > 0 && _maskBytes != null
				&& _maskBytes.length >= _maskBitLength / 8) {
			// Input data is the bit length followed by all given mask bytes, so 12 bits with 2
			// mask bytes gives 3 bytes.
			inputData = new byte[_maskBytes.length + 1];
			inputData[0] = _maskBitLength;
			System.arraycopy(_maskBytes, 0, inputData, 1, _maskBytes.length);
		} else
			inputData = null;

		// Create command to send and execute it.
		byte[] response = _comm.sendAndReceive(
				RFIDFunctions_3000.mProtocol_3000.getCommandToSend(
						CMDGroup_3000.Transparent_RC663, null, params, inputData),
				_comm.isBtInterface(), false);

		// Check response (no error or collision detected).
		if (response == null)
			throw new CommunicationException();
		else if ((RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 0)
				|| (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 37)) {
			// Result 37 is accepted like 0, and its data bytes are returned to the caller instead
			// of an exception.
			return RFIDFunctions_3000.mProtocol_3000.getDataBytes(response);
		} else
			throw new ReaderErrorException(
					RFIDFunctions_3000.mProtocol_3000.getResultByte(response));
	}

	/**
	 * The mask that produced the response is handed to ISO15693_InvAnticollResult together with
	 * the raw response bytes.
	 */
	public static ISO15693_InvAnticollResult inventoryAnticollision(
			CommunicationInterface _comm, byte _maskBitLength,
			byte[] _maskBytes) throws MssException {
		return new ISO15693_InvAnticollResult(_maskBitLength, _maskBytes,
				inventoryAnticollision_Bytes(_comm, _maskBitLength, _maskBytes));
	}

	/**
	 * Collects every UID in range, breadth first: one request without a mask, then one request per
	 * reported collision mask until none are left. UIDs are appended in the order they arrive,
	 * with no duplicate check. If nothing is found the result is null, not an empty list.
	 */
	public static List<byte[]> inventoryAnticollision(
			CommunicationInterface _comm) {
		List<byte[]> result = new ArrayList<byte[]>();

		try {
			ISO15693_InvAnticollResult res = inventoryAnticollision(_comm,
					(byte) 0, null);

			if (res.getUidList().size() > 0)
				result.addAll(res.getUidList());

			if (res.getCollidedMaskList().size() > 0) {
				// The loop works on its own copy, so the list inside res is never changed by the
				// addAll and remove calls below.
				List<ISO15693_InvAnticollResult.ISO15693_InvAnticoll_Collision> collisionList = new ArrayList<ISO15693_InvAnticollResult.ISO15693_InvAnticoll_Collision>(
						res.getCollidedMaskList());

				while (collisionList.size() > 0) {
					res = inventoryAnticollision(_comm, collisionList.get(0)
							.getCollisionMaskBitLength(), collisionList.get(0)
							.getCollisionMaskBytes());

					if (res.getUidList().size() > 0)
						result.addAll(res.getUidList());

					if (res.getCollidedMaskList().size() > 0)
						collisionList.addAll(res.getCollidedMaskList());

					// The head is dropped only after its follow-up collisions were appended, so
					// masks are handled first in, first out.
					collisionList.remove(0);
				}
			}
		} catch (MssException ex) {
			// Errors end the inventory; the UIDs found so far are returned.
		}

		// An MssException on the very first request also ends up here as null, because nothing was
		// collected.
		return (result.size() > 0) ? result : null;
	}

	/**
	 * Tries to read out the data of a block on a connected tag.
	 * 
	 * @param _comm
	 *            CommunicationInterface with which the request will be send.
	 * @param _blockNumber
	 *            The block number to read out.
	 * 
	 * @return A byte array which contains the block's data if successful, else
	 *         null.
	 * 
	 * @throws MssException
	 *             The occurred exception.
	 */
	public static byte[] readBlock(CommunicationInterface _comm,
			byte _blockNumber) throws MssException {
		// Create input data.
		byte[] inputData = { _blockNumber };

		// Create command to send and execute the communication.
		byte[] response = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000
				.getCommandToSend(CMDGroup_3000.ISO15693_ReadBlock, null,
						inputData, null), _comm.isBtInterface(), false);

		// Check response.
		if (response == null)
			throw new CommunicationException();
		else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 0)
			return RFIDFunctions_3000.mProtocol_3000.getDataBytes(response);
		else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 36)
			return null;
		else
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000
					.getResultByte(response));
	}

	/**
	 * Tries to read out the data of a block on a connected tag using a
	 * transparent command.
	 * 
	 * @param _comm
	 *            CommunicationInterface with which the request will be send.
	 * @param _tagType
	 *            The type of the tag (e.g. GlobalParameters.mTagType).
	 * @param _uid
	 *            The tag's UID.
	 * @param _blockNumber
	 *            The block number to read out.
	 * 
	 * @return A byte array which contains the block's data.
	 * 
	 * @throws MssException
	 *             The occurred exception.
	 */
	public static byte[] readBlockAddressed_transp(CommunicationInterface _comm,
			int _tagType, byte[] _uid, byte _blockNumber) throws MssException {
		// Create transparent command to read.
		byte[] commToSend;

		// Check connected tag type.
		switch (_tagType) {
		// These types share one read frame: 0x22 0x20, the UID, then the block number. With an
		// 8-byte UID that is 11 bytes.
		case TagTypesEnum.ICODESLI:
		case TagTypesEnum.ST25_ISO15693:
		case TagTypesEnum.ICODESLI_S:
		case TagTypesEnum.ICODESLI_L:
		case TagTypesEnum.ICODESLI_XS:
		case TagTypesEnum.ICODESLI_XL:
		case TagTypesEnum.ICODESLI_X:
		case TagTypesEnum.ICODESLI_X2:
			// Create transparent commands for these tags:
			// 0x22 0x20 --> Read Single Block + UID + block number.

			commToSend = new byte[2 + _uid.length + 1];

			// Create command.
			int i = 0;
			commToSend[i++] = 0x22;
			commToSend[i++] = 0x20;

			// Write UID.
			for (byte b : _uid) {
				commToSend[i++] = b;
			}

			// Write block number.
			commToSend[i] = _blockNumber;
			break;

		// EM4135 gets the same frame plus a trailing zero, 12 bytes for an 8-byte UID.
		case TagTypesEnum.EM4135:
			// Create transparent commands for these tags:
			// 0x22 0x23 --> Read Single Block + UID + block number +
			// one additional zero byte.

			commToSend = new byte[2 + _uid.length + 2];

			// Create command.
			int j = 0;
			commToSend[j++] = 0x22;
			commToSend[j++] = 0x23;

			// Write UID.
			for (byte b : _uid) {
				commToSend[j++] = b;
			}

			// Write block number and the additional byte.
			commToSend[j++] = _blockNumber;
			commToSend[j] = 0x00;
			break;

		// Unlisted tag types throw before anything is sent.
		default:
			throw new WrongParameterException();
		}

		// Execute transparent command.
		byte[] response = Transparent_3000
				.execute(_comm, (byte) 0x02,
						(byte) 1,
						(byte) 1, (byte) 1,
						(byte) 0, (byte) 10, null, commToSend);

		// response[0] is treated as a status byte. Any non-zero value is reported as reader error
		// 36, whatever the tag returned.
		if (response == null)
			throw new CommunicationException();
		else if (response[0] != 0x00)
			throw new ReaderErrorException(36);
		else {
			// Create response byte array.
			byte[] result = new byte[response.length - 1];

			// Copy byte array.
			System.arraycopy(response, 1, result, 0, result.length);
			// The status byte is stripped, so a 5-byte response yields 4 data bytes.
			return result;
		}
	}

	/**
	 * Tries to read out an ISO15693 tag's blocks.
	 * 
	 * @param _comm
	 *            CommunicationInterface with which the request will be send.
	 * @param _flags
	 *            The tag's flags.
	 * @param _blockSize
	 *            The tag's block size.
	 * @param _blockNumber
	 *            The first block number to be read.
	 * @param _uid
	 *            The tag's UID or null (set flags correctly!).
	 * @param _amountOfBytes
	 *            The amount of bytes which will be read (add offset bytes!).
	 * 
	 * @return The readout data on success, else null.
	 * 
	 * @throws MssException
	 */
	public static byte[] readBlocks(CommunicationInterface _comm, byte _flags,
			byte _blockSize, byte _blockNumber, byte[] _uid,
			byte _amountOfBytes) throws MssException {
		// Create input data.
		byte[] inputData = { 0x00, _flags, _blockSize, _blockNumber, 0x00,
				_amountOfBytes };

		// Is the UID set?
		if ((_uid != null) && (_uid.length == 8)) {
			// Re-size the input data.
			inputData = Arrays.copyOf(inputData, 15);

			// Add UID length and UID to the input data.
			inputData[4] = 0x08;
			// The UID is sent only when it is exactly 8 bytes; otherwise the request goes out
			// without it. Layout: 0x00, flags, block size, first block, UID length (0 or 8), UID,
			// amount. With a UID the amount moves from index 5 to 13. Index 5 is overwritten by
			// the UID, and index 14 stays zero from Arrays.copyOf.
			inputData[5] = _uid[0];
			inputData[6] = _uid[1];
			inputData[7] = _uid[2];
			inputData[8] = _uid[3];
			inputData[9] = _uid[4];
			inputData[10] = _uid[5];
			inputData[11] = _uid[6];
			inputData[12] = _uid[7];

			// Set amount of bytes enabled afterwards!
			inputData[13] = _amountOfBytes;
		}

		// Create command to send and execute the communication.
		byte[] response = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000
				.getCommandToSend(CMDGroup_3000.ISO15693_RWBlocks, null,
						inputData, null), _comm.isBtInterface(), false);

		// Check response.
		if (response == null)
			throw new CommunicationException();
		else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 0)
			return RFIDFunctions_3000.mProtocol_3000.getDataBytes(response);
		else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 36)
			return null;
		else
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000
					.getResultByte(response));
	}

	/**
	 * Tries to write data to a block on a connected tag.
	 * 
	 * @param _comm
	 *            CommunicationInterface with which the request will be send.
	 * @param _blockNumber
	 *            The block number to write.
	 * @param _data
	 *            The block's data to write.
	 * 
	 * @return True on success, else False.
	 * 
	 * @throws MssException
	 *             The occurred exception.
	 */
	public static boolean writeBlock(CommunicationInterface _comm,
			byte _blockNumber, byte[] _data) throws MssException {
		// Create input data.
		byte[] inputData = { _blockNumber };

		// Create command to send and execute the communication.
		byte[] response = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000
				.getCommandToSend(CMDGroup_3000.ISO15693_WriteBlock, null,
						inputData, _data), _comm.isBtInterface(), false);

		// Check response.
		if (response == null)
			throw new CommunicationException();
		else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 0)
			return true;
		else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 36)
			return false;
		else
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000
					.getResultByte(response));
	}

	/**
	 * Tries to write data to a block on an ISO15693 tag using a transparent
	 * command.
	 * 
	 * @param _comm
	 *            CommunicationInterface with which the request will be send.
	 * @param _tagType
	 *            The type of the tag (e.g. GlobalParameters.mTagType).
	 * @param _uid
	 *            The tag's UID.
	 * @param _blockNumber
	 *            The block number to be written.
	 * @param _blockData
	 *            The block data to be written.
	 * 
	 * @return True on success.
	 * @throws MssException
	 */
	public static boolean writeBlockAddressed_transp(CommunicationInterface _comm,
			int _tagType, byte[] _uid, byte _blockNumber, byte[] _blockData)
			throws MssException {
		// Create transparent command to write.
		byte[] commToSend;

		// Check connected tag type.
		switch (_tagType) {
		// Unlike the read, EM4135 uses the same write frame as the others. With an 8-byte UID and
		// 4-byte blocks the frame is 2 + 8 + 1 + 4 = 15 bytes.
		case TagTypesEnum.ICODESLI:
		case TagTypesEnum.EM4135:
		case TagTypesEnum.ST25_ISO15693:
		case TagTypesEnum.ICODESLI_S:
		case TagTypesEnum.ICODESLI_L:
		case TagTypesEnum.ICODESLI_XS:
		case TagTypesEnum.ICODESLI_XL:
		case TagTypesEnum.ICODESLI_X:
		case TagTypesEnum.ICODESLI_X2:
			// Create transparent commands for these tags:
			// 0x22 0x21 --> Write Single Block + UID + block number +
			// Block Data.

			commToSend = new byte[2 + _uid.length + 1 + _blockData.length];

			// Create command.
			int i = 0;
			commToSend[i++] = 0x22;
			commToSend[i++] = 0x21;

			// Write UID.
			for (byte b : _uid) {
				commToSend[i++] = b;
			}

			// Write block number.
			commToSend[i++] = _blockNumber;

			// Write data.
			for (byte b : _blockData) {
				commToSend[i++] = b;
			}
			break;

		default:
			throw new WrongParameterException();
		}

		// Execute transparent command.
		byte[] response = Transparent_3000
				.execute(_comm, (byte) 0x02,
						(byte) 1,
						(byte) 1, (byte) 1, (byte) 0,
						(byte) 10, null, commToSend);

		// This method never returns false: every failure is thrown.
		if (response == null)
			throw new CommunicationException();
		else if (response[0] != 0x00)
			throw new ReaderErrorException(36);
		else {
			return true;
		}
	}

	/**
	 * Tries to write data to an ISO15693 tag's blocks.
	 * 
	 * @param _comm
	 *            CommunicationInterface with which the request will be send.
	 * @param _flags
	 *            The tag's flags.
	 * @param _blockSize
	 *            The tag's block size.
	 * @param _blockNumber
	 *            The first block number to be written.
	 * @param _uid
	 *            The tag's UID or null (set flags correctly!).
	 * @param _bytesToWrite
	 *            The bytes to be written.
	 * 
	 * @return True on success, else false.
	 * @throws MssException
	 */
	public static boolean writeBlocks(CommunicationInterface _comm,
			byte _flags, byte _blockSize, byte _blockNumber, byte[] _uid,
			byte[] _bytesToWrite) throws MssException {
		// Create input data.
		byte[] inputData = { 0x01, _flags, _blockSize, _blockNumber, 0x00 };

		// Is the UID set?
		if ((_uid != null) && (_uid.length == 8)) {
			// Re-size the input data.
			inputData = Arrays.copyOf(inputData, 13);

			// Add UID length and UID to the input data.
			inputData[4] = 0x08;
			// Same layout as readBlocks but led by 0x01 and without an amount field. The data
			// travels in the second array instead, so 13 bytes suffice.
			inputData[5] = _uid[0];
			inputData[6] = _uid[1];
			inputData[7] = _uid[2];
			inputData[8] = _uid[3];
			inputData[9] = _uid[4];
			inputData[10] = _uid[5];
			inputData[11] = _uid[6];
			inputData[12] = _uid[7];
		}

		// Create input data (additional data).
		byte[] inputDataAdd = new byte[_bytesToWrite.length + 1];

		// Only the low 8 bits of the length are sent, so 260 bytes are announced as 4.
		inputDataAdd[0] = (byte) _bytesToWrite.length;
		System.arraycopy(_bytesToWrite, 0, inputDataAdd, 1, _bytesToWrite.length);

		// Create command to send and execute the communication.
		byte[] response = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000
				.getCommandToSend(CMDGroup_3000.ISO15693_RWBlocks, null,
						inputData, inputDataAdd), _comm.isBtInterface(), false);

		// Check response.
		if (response == null)
			throw new CommunicationException();
		else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 0)
			return true;
		else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 36)
			return false;
		else
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000
					.getResultByte(response));
	}

	/**
	 * Tries to lock a block on a connected tag.
	 * 
	 * @param _comm
	 *            CommunicationInterface with which the request will be send.
	 * @param _blockNumber
	 *            The block number to lock.
	 * 
	 * @return True on success, else false.
	 * 
	 * @throws MssException
	 *             The occurred exception.
	 */
	public static boolean lockBlock(CommunicationInterface _comm,
			byte _blockNumber) throws MssException {
		// Create input data.
		byte[] inputData = { _blockNumber };

		// Create command to send and execute the communication.
		byte[] response = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000
				.getCommandToSend(CMDGroup_3000.ISO15693_LockBlock, null,
						inputData, null), _comm.isBtInterface(), false);

		// Check response.
		if (response == null)
			throw new CommunicationException();
		else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 0)
			return true;
		else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 36)
			return false;
		else
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000
					.getResultByte(response));
	}

	/**
	 * Tries to read bytes out of an ISO15693 tag.
	 * 
	 * @throws MssException
	 */
	public static byte[] readBytes(CommunicationInterface _comm, byte[] _UID,
			int _from, int _length) throws MssException {
		// Create response array.
		byte[] result = new byte[_length];

		// Get UID.
		byte[] readUID = readUID(_comm);

		// Null means no tag answered the UID request (result 36).
		if (readUID == null)
			return null;

		// Check if UID is OK.
		if (_UID.length != readUID.length)
			throw new WrongParameterException("Wrong UID");

		// A different tag in the field throws instead of returning null.
		for (int i = 0; i < _UID.length; i++) {
			if (_UID[i] != readUID[i])
				throw new WrongParameterException("Wrong UID");
		}

		// Set parameters (auto-detect).
		Reader_3000.setOption(_comm, GlobalParameters.mTagType);

		// Create item for tag - parameters.
		TagParameters tagParameters = new TagParameters(
				GlobalParameters.mTagType);

		// Calculate size of the offset block.
		int offsetBlockSize = 0;

		// Example with 4-byte blocks, _from = 6, _length = 5: skip 2 bytes of block 1, take 2 from
		// it and 3 from block 2.
		if ((_from % tagParameters._iblocklength) != 0)
			offsetBlockSize = (_from % tagParameters._iblocklength);

		// _offset shifts byte addresses past tag blocks that are not part of user data.
		int actualBlock = (_from / tagParameters._iblocklength)
				+ tagParameters._offset;
		int addedBytesToReturnArray = 0;

		// Read out the blocks.
		do {
			// Read out a single block.
			byte[] blockData = readBlock(_comm, (byte) actualBlock);

			// Was the readout successful?
			if (blockData == null)
				return null;

			// Copy bytes.
			for (byte bytes : blockData) {
				// Are offset bytes left to skip?
				if (offsetBlockSize > 0) {
					// Yes --> Skip this byte.
					offsetBlockSize--;
				} else {
					// No --> Copy byte.
					if (addedBytesToReturnArray < _length)
						result[addedBytesToReturnArray] = bytes;
					// The counter keeps running past _length so the loop ends. Surplus bytes of
					// the last block are dropped.
					addedBytesToReturnArray++;
				}
			}

			// The block index is cast to byte in the call, so indexes above 255 wrap.
			actualBlock++;

		} while (addedBytesToReturnArray < _length);

		// Return readout bytes.
		return result;
	}

	/**
	 * Tries to read bytes out of an ISO15693 tag addressed with the
	 * transparent command.
	 * 
	 * @throws MssException
	 */
	public static byte[] readBytesAddressed_transp(
			CommunicationInterface _comm, byte[] _UID, int _from, int _length)
			throws MssException {
		// Create response array.
		byte[] result = new byte[_length];

		// Get UID.
		byte[] readUID = readUID(_comm);

		if (readUID == null)
			return null;

		// Check if UID is OK.
		if (_UID.length != readUID.length)
			throw new WrongParameterException("Wrong UID");

		for (int i = 0; i < _UID.length; i++) {
			if (_UID[i] != readUID[i])
				throw new WrongParameterException("Wrong UID");
		}

		// Set parameters (auto-detect).
		Reader_3000.setOption(_comm, GlobalParameters.mTagType);

		// Create item for tag - parameters.
		TagParameters tagParameters = new TagParameters(
				GlobalParameters.mTagType);

		// Calculate size of the offset block.
		int offsetBlockSize = 0;

		if ((_from % tagParameters._iblocklength) != 0)
			offsetBlockSize = (_from % tagParameters._iblocklength);

		int actualBlock = (_from / tagParameters._iblocklength)
				+ tagParameters._offset;
		int addedBytesToReturnArray = 0;

		// Read out the blocks.
		do {
			// Read out a single block.
			byte[] blockData = readBlockAddressed_transp(_comm,
					GlobalParameters.mTagType, _UID, (byte) actualBlock);

			// Was the readout successful?
			if (blockData == null)
				return null;

			// Copy bytes.
			for (byte bytes : blockData) {
				// Are offset bytes left to skip?
				if (offsetBlockSize > 0) {
					// Yes --> Skip this byte.
					offsetBlockSize--;
				} else {
					// No --> Copy byte.
					if (addedBytesToReturnArray < _length)
						result[addedBytesToReturnArray] = bytes;
					addedBytesToReturnArray++;
				}
			}

			actualBlock++;

		} while (addedBytesToReturnArray < _length);

		// Return readout bytes.
		return result;
	}

	/**
	 * Tries to read bytes out of an ISO15693 tag (using read multiple blocks).
	 * 
	 * @throws MssException
	 */
	public static byte[] readBytes_rwBlocks(CommunicationInterface _comm,
			byte[] _UID, int _from, int _length) throws MssException {
		// Create response array.
		byte[] result = new byte[_length];

		// Get UID.
		byte[] readUID = readUID(_comm);

		if (readUID == null)
			return null;

		// Check if UID is OK.
		if (_UID.length != readUID.length)
			throw new WrongParameterException("Wrong UID");

		for (int i = 0; i < _UID.length; i++) {
			if (_UID[i] != readUID[i])
				throw new WrongParameterException("Wrong UID");
		}

		// Create item for tag - parameters.
		TagParameters tagParameters = new TagParameters(
				GlobalParameters.mTagType);

		// Evaluate the correct flags.
		byte flags = 0x00;

		// Only the listed tag types get flags 0x01. Unlike readBytes, this method does not call
		// setOption.
		switch (tagParameters._itagtype) {
		// Switch through the tag types and set the correct flag.
		case TagTypesEnum.ICODESLI:
		case TagTypesEnum.TAGIT:
		case TagTypesEnum.EM4135:
		case TagTypesEnum.ST25_ISO15693:
		case TagTypesEnum.ICODESLI_X:
		case TagTypesEnum.ICODESLI_X2:
		case TagTypesEnum.IIDQ2:
			flags = 0x01;
			break;

		default:
			flags = 0x00;
			break;
		}

		// Calculate size of the offset block.
		int offsetBlockSize = 0;

		if ((_from % tagParameters._iblocklength) != 0)
			offsetBlockSize = (_from % tagParameters._iblocklength);

		int actualBlock = (_from / tagParameters._iblocklength)
				+ tagParameters._offset;

		// Calculate correct length with the offset block.
		int correctLength = (offsetBlockSize != 0) ? _length
				+ offsetBlockSize : _length;

		// Check if the correct length is a multiple of the tags
		// block size.
		while ((correctLength % tagParameters._iblocklength) != 0) {
			// Rounded up to whole blocks: _from = 6, _length = 5, 4-byte blocks gives 2 + 5 = 7,
			// rounded to 8 bytes from block 1.
			correctLength++;
		}

		// correctLength is sent as a single byte, so lengths above 255 wrap.
		byte[] returnPacket = readBlocks(_comm, flags,
				(byte) tagParameters._iblocklength, (byte) actualBlock, _UID,
				(byte) correctLength);

		// Was the readout successful?
		if (returnPacket == null)
			return null;

		int addedBytesToReturnArray = 0;

		// Extract correct bytes.
		for (byte bytes : returnPacket) {
			// Are offset bytes left to skip?
			if (offsetBlockSize > 0) {
				// Yes --> Skip this byte.
				offsetBlockSize--;
			} else {
				// No --> Copy byte.
				if (addedBytesToReturnArray < _length)
					result[addedBytesToReturnArray] = bytes;
				addedBytesToReturnArray++;
			}
		}

		// Return readout bytes.
		return result;
	}

	/**
	 * Tries to write bytes to an ISO15693 tag.
	 * 
	 * @throws MssException
	 */
	public static boolean writeBytes(CommunicationInterface _comm,
			byte[] _UID, int _from, byte[] _bytesToWrite,
			boolean _lockImmediately) throws MssException {
		// Get real size of data.
		int realSizeOfByteData = _bytesToWrite.length;

		// Get UID.
		byte[] readUID = readUID(_comm);

		if (readUID == null)
			return false;

		// Check if UID is OK.
		if (_UID.length != readUID.length)
			throw new WrongParameterException("Wrong UID");

		for (int i = 0; i < _UID.length; i++) {
			if (_UID[i] != readUID[i])
				throw new WrongParameterException("Wrong UID");
		}

		// Set parameters (auto-detect).
		Reader_3000.setOption(_comm, GlobalParameters.mTagType);

		// Create item for tag - parameters.
		TagParameters tagParameters = new TagParameters(
				GlobalParameters.mTagType);

		// Calculate size of the offset block.
		int offsetBlockSize = 0;

		if ((_from % tagParameters._iblocklength) != 0)
			offsetBlockSize = (_from % tagParameters._iblocklength);

		// A start inside a block is widened back to the block start by prepending the bytes
		// already on the tag. Example: _from = 6, 4-byte blocks: read 2 bytes at 4, the data grows
		// by 2, _from becomes 4. The nested read repeats the UID check and setOption.
		if (offsetBlockSize != 0) {
			// Calculate the offset for the block at the beginning.
			int blockOffset = _from
					/ tagParameters._iblocklength
					* tagParameters._iblocklength;

			// Calculate the real offset byte size.
			int realOffsetByteSize = _from - blockOffset;

			// Read the offset bytes.
			byte[] offsetBytes = ISO15693_3000.readBytes(_comm, _UID,
					blockOffset, realOffsetByteSize);

			// Was the readout successful?
			if (offsetBytes == null)
				return false;

			// Add all bytes and create a new array.
			byte[] newByteArray = new byte[offsetBytes.length
					+ _bytesToWrite.length];

			System.arraycopy(offsetBytes, 0, newByteArray, 0, offsetBytes.length);
			System.arraycopy(_bytesToWrite, 0, newByteArray,
					offsetBytes.length, _bytesToWrite.length);

			// Set new size of data to write.
			realSizeOfByteData = newByteArray.length;

			// Set new offset.
			_from = blockOffset;

			_bytesToWrite = newByteArray;
		}

		// Calculate the remaining bytes.
		int remainingByteSize = 0;

		// The tail is filled up to a block boundary with the tag's current bytes, so neighbouring
		// data survives. Example: 7 bytes need 1 more, read at _from + 7.
		if ((realSizeOfByteData % tagParameters._iblocklength) != 0) {
			remainingByteSize = tagParameters._iblocklength
					- (realSizeOfByteData % tagParameters._iblocklength);

			// Read the remaining bytes.
			byte[] remainingBytes = ISO15693_3000.readBytes(_comm, _UID,
					_from + realSizeOfByteData, remainingByteSize);

			// Was the readout successful?
			if (remainingBytes == null)
				return false;

			// Add all bytes and create a new array.
			byte[] newByteArray = new byte[realSizeOfByteData
					+ remainingByteSize];

			System.arraycopy(_bytesToWrite, 0, newByteArray, 0,
					_bytesToWrite.length);
			System.arraycopy(remainingBytes, 0, newByteArray,
					_bytesToWrite.length, remainingBytes.length);

			_bytesToWrite = newByteArray;
		}

		int actualBlock = (_from / tagParameters._iblocklength)
				+ tagParameters._offset;
		int writtenBytesCount = 0;

		byte[] actualBlockData = new byte[tagParameters._iblocklength];

		// After the padding above, _bytesToWrite is a whole number of blocks, so every block is
		// filled from it. The loop stops once realSizeOfByteData bytes are covered, which it
		// counts without the tail padding.
		while (writtenBytesCount < realSizeOfByteData) {
			for (int i = 0; i < actualBlockData.length; i++) {
				if (writtenBytesCount < _bytesToWrite.length)
					actualBlockData[i] = _bytesToWrite[writtenBytesCount];
				else
					actualBlockData[i] = 0;

				writtenBytesCount++;
			}

			// Write a block.
			if (!ISO15693_3000.writeBlock(_comm, (byte) actualBlock,
					actualBlockData))
				return false;

			// Was the _lockImmediately-flag set? (result is not checked)
			if (_lockImmediately) {
				// A false result is ignored, but a reader error thrown by lockBlock still aborts
				// the write.
				ISO15693_3000.lockBlock(_comm, (byte) actualBlock);
			}

			actualBlock++;

		}

		// Blocks written before a failure stay written, because each block is sent separately.
		return true;
	}

	/**
	 * Tries to write bytes to an ISO15693 tag (with addressed transparent
	 * command).
	 * 
	 * @throws MssException
	 */
	public static boolean writeBytesAddressed_transp(
			CommunicationInterface _comm, byte[] _UID, int _from,
			byte[] _bytesToWrite, boolean _lockImmediately)
			throws MssException {
		// Get real size of data.
		int realSizeOfByteData = _bytesToWrite.length;

		// Get UID.
		byte[] readUID = readUID(_comm);

		if (readUID == null)
			return false;

		// Check if UID is OK.
		if (_UID.length != readUID.length)
			throw new WrongParameterException("Wrong UID");

		for (int i = 0; i < _UID.length; i++) {
			if (_UID[i] != readUID[i])
				throw new WrongParameterException("Wrong UID");
		}

		// Set parameters (auto-detect).
		Reader_3000.setOption(_comm, GlobalParameters.mTagType);

		// Create item for tag - parameters.
		TagParameters tagParameters = new TagParameters(
				GlobalParameters.mTagType);

		// Calculate size of the offset block.
		int offsetBlockSize = 0;

		if ((_from % tagParameters._iblocklength) != 0)
			offsetBlockSize = (_from % tagParameters._iblocklength);

		if (offsetBlockSize != 0) {
			// Calculate the offset for the block at the beginning.
			int blockOffset = _from
					/ tagParameters._iblocklength
					* tagParameters._iblocklength;

			// Calculate the real offset byte size.
			int realOffsetByteSize = _from - blockOffset;

			// Read the offset bytes.
			byte[] offsetBytes = ISO15693_3000.readBytesAddressed_transp(
					_comm, _UID, blockOffset, realOffsetByteSize);

			// Was the readout successful?
			if (offsetBytes == null)
				return false;

			// Add all bytes and create a new array.
			byte[] newByteArray = new byte[offsetBytes.length
					+ _bytesToWrite.length];

			System.arraycopy(offsetBytes, 0, newByteArray, 0, offsetBytes.length);
			System.arraycopy(_bytesToWrite, 0, newByteArray,
					offsetBytes.length, _bytesToWrite.length);

			// Set new size of data to write.
			realSizeOfByteData = newByteArray.length;

			// Set new offset.
			_from = blockOffset;

			_bytesToWrite = newByteArray;
		}

		// Calculate the remaining bytes.
		int remainingByteSize = 0;

		if ((realSizeOfByteData % tagParameters._iblocklength) != 0) {
			remainingByteSize = tagParameters._iblocklength
					- (realSizeOfByteData % tagParameters._iblocklength);

			// Read the remaining bytes.
			byte[] remainingBytes = ISO15693_3000.readBytesAddressed_transp(
					_comm, _UID, _from + realSizeOfByteData, remainingByteSize);

			// Was the readout successful?
			if (remainingBytes == null)
				return false;

			// Add all bytes and create a new array.
			byte[] newByteArray = new byte[realSizeOfByteData
					+ remainingByteSize];

			System.arraycopy(_bytesToWrite, 0, newByteArray, 0,
					_bytesToWrite.length);
			System.arraycopy(remainingBytes, 0, newByteArray,
					_bytesToWrite.length, remainingBytes.length);

			_bytesToWrite = newByteArray;
		}

		int actualBlock = (_from / tagParameters._iblocklength)
				+ tagParameters._offset;
		int writtenBytesCount = 0;

		byte[] actualBlockData = new byte[tagParameters._iblocklength];

		// Same block loop as writeBytes, but each block goes out as an addressed transparent write
		// to _UID.
		while (writtenBytesCount < realSizeOfByteData) {
			for (int i = 0; i < actualBlockData.length; i++) {
				if (writtenBytesCount < _bytesToWrite.length)
					actualBlockData[i] = _bytesToWrite[writtenBytesCount];
				else
					actualBlockData[i] = 0;

				writtenBytesCount++;
			}

			// Write a block.
			if (!ISO15693_3000.writeBlockAddressed_transp(_comm,
					GlobalParameters.mTagType, _UID, (byte) actualBlock,
					actualBlockData))
				return false;

			// Was the _lockImmediately-flag set? (result is not checked)
			if (_lockImmediately) {
				// Locking uses the non-addressed lockBlock even though the write itself is
				// addressed.
				ISO15693_3000.lockBlock(_comm, (byte) actualBlock);
			}

			actualBlock++;

		}

		return true;
	}

	/**
	 * Tries to write bytes to an ISO15693 tag (using write multiple blocks).
	 * 
	 * @throws MssException
	 */
	public static boolean writeBytes_rwBlocks(CommunicationInterface _comm,
			byte[] _UID, int _from, byte[] _bytesToWrite) throws MssException {
		// Get real size of data.
		int realSizeOfByteData = _bytesToWrite.length;

		// Get UID.
		byte[] readUID = readUID(_comm);

		if (readUID == null)
			return false;

		// Check if UID is OK.
		if (_UID.length != readUID.length)
			throw new WrongParameterException("Wrong UID");

		for (int i = 0; i < _UID.length; i++) {
			if (_UID[i] != readUID[i])
				throw new WrongParameterException("Wrong UID");
		}

		// Create item for tag - parameters.
		TagParameters tagParameters = new TagParameters(
				GlobalParameters.mTagType);

		// Calculate size of the offset block.
		int offsetBlockSize = 0;

		if ((_from % tagParameters._iblocklength) != 0)
			offsetBlockSize = (_from % tagParameters._iblocklength);

		// Same block alignment as writeBytes, but the neighbouring bytes are read with
		// readBytes_rwBlocks.
		if (offsetBlockSize != 0) {
			// Calculate the offset for the block at the beginning.
			int blockOffset = _from
					/ tagParameters._iblocklength
					* tagParameters._iblocklength;

			// Calculate the real offset byte size.
			int realOffsetByteSize = _from - blockOffset;

			// Read the offset bytes.
			byte[] offsetBytes = ISO15693_3000.readBytes_rwBlocks(_comm,
					_UID, blockOffset, realOffsetByteSize);

			// Was the readout successful?
			if (offsetBytes == null)
				return false;

			// Add all bytes and create a new array.
			byte[] newByteArray = new byte[offsetBytes.length
					+ _bytesToWrite.length];

			System.arraycopy(offsetBytes, 0, newByteArray, 0, offsetBytes.length);
			System.arraycopy(_bytesToWrite, 0, newByteArray,
					offsetBytes.length, _bytesToWrite.length);

			// Set new size of data to write.
			realSizeOfByteData = newByteArray.length;

			// Set new offset.
			_from = blockOffset;

			_bytesToWrite = newByteArray;
		}

		// Calculate the remaining bytes.
		int remainingByteSize = 0;

		if ((realSizeOfByteData % tagParameters._iblocklength) != 0) {
			remainingByteSize = tagParameters._iblocklength
					- (realSizeOfByteData % tagParameters._iblocklength);

			// Read the remaining bytes.
			byte[] remainingBytes = ISO15693_3000.readBytes_rwBlocks(_comm,
					_UID, _from + realSizeOfByteData, remainingByteSize);

			// Was the readout successful?
			if (remainingBytes == null)
				return false;

			// Add all bytes and create a new array.
			byte[] newByteArray = new byte[realSizeOfByteData
					+ remainingByteSize];

			System.arraycopy(_bytesToWrite, 0, newByteArray, 0,
					_bytesToWrite.length);
			System.arraycopy(remainingBytes, 0, newByteArray,
					_bytesToWrite.length, remainingBytes.length);

			_bytesToWrite = newByteArray;
		}

		// All blocks go out in one writeBlocks request, always with flags 0x00, whereas
		// readBytes_rwBlocks chooses flags by tag type.
		int actualBlock = (_from / tagParameters._iblocklength)
				+ tagParameters._offset;

		// Write all data starting at the first block and return the result.
		return ISO15693_3000.writeBlocks(_comm, (byte) 0x00,
				(byte) tagParameters._iblocklength, (byte) actualBlock, _UID,
				_bytesToWrite);
	}
}
