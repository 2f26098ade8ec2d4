package de.renrator.functions.subfunctions;

import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.RFIDFunctions_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDList_v4;
import de.renrator.protocoldefinitions.StdParams_v4;
import de.renrator.utils.EpcMaskHelper;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.UHF_ScanResults;
import de.renrator.utils.UHF_TagUII;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class implements functions specific to ISO18000_6-C transponders.<br>
 * It uses only general protocol functions of {@link RFIDFunctions_v4}, 
 * which communicate further with the reader using {@link CommunicationInterface}.
 */
public class ISO18000_6_v4 {

	/**
	 * Controls the sensor to use in the next call of {@link #readTemperature(CommunicationInterface, byte, byte[])}
	 * if sensor type 0 is used.<br>
	 * <ul>
	 * <li>0x01: SENSOR_REF1</li>
	 * <li>0x02: SENSOR_REF2</li>
	 * <li>0x03: SENSOR_STD</li>
	 * <li>0x04: SENSOR_EXT</li>
	 * </ul>
	 */
	private static byte sensorTypeCycle = 1;
	
	/**
	 * Reads the EPC codes of all transponders in the read-field, without selective scan.<br>
	 * Supported with HF reader for ISO18000_6-C transponders.
	 * <p>
	 * @param _comm The already opened communication interface
	 * @return A List of byte arrays containing all EPC Codes transponders inside 
	 * 		   the reader-field, an empty list if no transponders are inside.
	 * @throws MssException
	 */
	public static List<byte[]> readEPCCodes(CommunicationInterface _comm) throws MssException {
		// The defaults -1, 0 and null meet the no-filter condition, so this always performs an
		// unfiltered scan.
		return readEPCCodes(_comm, (byte)-1, -1, (byte)0, null);
	}

	/**
	 * Reads the EPCs and UIIs codes and their lengths in a list of {@link UHF_TagUII} objects of all 
	 * transponders in the read-field, without selective scan. Additionally provides the PC code.<br>
	 * Supported with HF reader for ISO18000_6-C transponders.
	 * <p>
	 * @param _comm The already opened communication interface
	 * @return A List of {@link UHF_TagUII} objects of all transponders inside 
	 * 		   the reader-field, an empty list if no transponders are inside.
	 * @throws MssException
	 */
	public static List<UHF_TagUII> readUIIs(CommunicationInterface _comm) throws MssException {
		return readUIIs(_comm, (byte)-1, -1, (byte)0, null);
	}

	/**
	 * Reads the EPCs and UIIs codes and their lengths in a list of {@link UHF_TagUII} objects of all 
	 * transponders in the read-field. Additionally provides the antenna port and PC code.
	 * <br>Supported with UHF readers for 18000-6C transponders.
	 * <p> 
	 * @param _comm The already opened communication interface
	 * @return 	 A {@link UHF_ScanResults} object containing the UII plus PC and the antenna port code.
	 * 			 Contains also the reader / module boot error code
	 * @throws MssException
	 */
	public static UHF_ScanResults readUIIs_Antenna(CommunicationInterface _comm) throws MssException {
		return readUIIs_Antenna(_comm, (byte)-1, -1, (byte)0, null);
	}

	/**
	 * Reads the EPCs and UIIs codes and their lengths in a list of {@link UHF_TagUII} objects of all 
	 * transponders in the read-field. Additionally provides the antenna port, PC code and 
	 * the RSSI code.
	 * <br>Supported with UHF readers for 18000-6C transponders.
	 * <p> 
	 * @param _comm The already opened communication interface
	 * @return 	 A {@link UHF_ScanResults} object containing the UII plus PC, the antenna port and the RSSI code.
	 * 			 Contains also the reader / module boot error code
	 * @throws MssException
	 */
	public static UHF_ScanResults readUIIs_AntennaRssi(CommunicationInterface _comm) throws MssException {
		return readUIIs_AntennaRssi(_comm, (byte)-1, -1, (byte)0, null);
	}

	/**
	 * Reads the EPCs codes and their lengths in a list of byte arrays. Compatible with {@link #readUIIs(CommunicationInterface, byte, int, byte, byte[])}
	 * <p>
	 * The parameter <code>_memBank</code> can be:
	 * <ul>
	 * 	<li>{@link EpcMaskHelper#MEMBANK_RFU}</li>
	 * 	<li>{@link EpcMaskHelper#MEMBANK_EPC}</li>
	 * 	<li>{@link EpcMaskHelper#MEMBANK_TID}</li>
	 * 	<li>{@link EpcMaskHelper#MEMBANK_USER}</li>
	 * </ul>
	 * <p>
	 * The parameter <code>_pointerInBits</code> is the starting point to read from, expressed in bits. Value can be {@code 0x20} (32 bits) or {@code 0} (select from beginning)
	 * <p>
	 * The parameter <code>_maskLengthInBits</code> is the length of the mask (in bits), starting from <code>_pointerInBits</code>
	 * <p>
	 * The parameter <code>_selectMaskLeftAdjusted</code> is the mask used for the selective scan, expressed as a byte array
	 * <p>
	 * Supported with HF reader for ISO18000_6-C transponders.
	 * <p> 	
	 * @param _comm The already opened communication interface
	 * @param _memBank memory bank (see above)
	 * @param _pointerInBits starting address in bits. Can be {@code 0x20} (32 bits) or {@code 0} (select from beginning)
	 * @param _maskLengthInBits length of the selective scan mask, expressed in bits
	 * @param _selectMaskLeftAdjusted mask for selective scan; can be <code>null</code>, in which case a full scan is performed
	 * @return A List of byte arrays containing all EPC Codes transponders inside 
	 * 		   the reader-field, an empty list if no transponders are inside.
	 * @throws MssException
	 * @see EpcMaskHelper
	 */
	public static List<byte[]> readEPCCodes(CommunicationInterface _comm, byte _memBank, int _pointerInBits, byte _maskLengthInBits, byte[] _selectMaskLeftAdjusted) throws MssException {
		List<byte[]> epcCodes = new ArrayList<byte[]>();
		byte[] commandReply = null;
		// The unfiltered command is used only when the mask length is not positive and the mask is
		// null. A null mask with a positive length, or a non-null mask with length 0, still goes
		// the filtered way.
		if(_maskLengthInBits <=0 && _selectMaskLeftAdjusted == null) //No filter
			commandReply = readEPCCodes_Bytes(_comm);
		else
			commandReply = readEPCCodes_Bytes(_comm, _memBank, _pointerInBits, _maskLengthInBits, _selectMaskLeftAdjusted);
		if (commandReply != null) {
			//First byte: number of codes, then for each code its length followed by the code
			byte epcNumber = commandReply[0];
			byte epcLength = 0;
			int entryCounter = 1;
			int counterStart=0;
			// Reply layout: byte 0 holds the count, then each entry is one length byte followed by
			// that many code bytes. For example, {2, 3, a, b, c, 2, d, e} yields [a, b, c] and [d,
			// e]. entryCounter moves from 1 to 1 + 3 + 1 = 5. Counts and lengths are signed bytes,
			// so values above 127 read as negative: a negative count yields no entries, and a
			// negative length ends parsing through the catch below.
			for (int epcCounter = 0; epcCounter < epcNumber; epcCounter++) {
				try {
					counterStart=entryCounter+1;
					epcLength=commandReply[counterStart-1];
					byte[] epcCode=new byte[epcLength];
					for(int i=0; i<epcLength; i++) {
						epcCode[i] = commandReply[i + counterStart];
					}
					epcCodes.add(epcCode);
					entryCounter+=commandReply[entryCounter]+1;
				} catch (Exception e) {
					// A truncated or malformed reply ends the loop. Entries parsed before the bad
					// one are still returned.
					epcCounter = epcNumber; //In case of wrong formatted data
				}
			}
		}
		return epcCodes;
	}
	
	/**
	 * Reads the EPCs codes and their lengths with also the PC codes in a list of UHF_TagUII objects.
	 * <p>
	 * The parameter <code>_memBank</code> can be:
	 * <ul>
	 * 	<li>{@link EpcMaskHelper#MEMBANK_RFU}</li>
	 * 	<li>{@link EpcMaskHelper#MEMBANK_EPC}</li>
	 * 	<li>{@link EpcMaskHelper#MEMBANK_TID}</li>
	 * 	<li>{@link EpcMaskHelper#MEMBANK_USER}</li>
	 * </ul>
	 * <p>
	 * The parameter <code>_pointerInBits</code> is the starting point to read from, expressed in bits. Value can be {@code 0x20} (32 bits) or {@code 0} (select from beginning)
	 * <p>
	 * The parameter <code>_maskLengthInBits</code> is the length of the mask (in bits), starting from <code>_pointerInBits</code>
	 * <p>
	 * The parameter <code>_selectMaskLeftAdjusted</code> is the mask used for the selective scan, expressed as a byte array
	 * <p>
	 * Supported with HF reader for ISO18000_6-C transponders.
	 * <p> 	
	 * @param _comm The already opened communication interface
	 * @param _memBank memory bank (see above)
	 * @param _pointerInBits starting address in bits. Can be {@code 0x20} (32 bits) or {@code 0} (select from beginning)
	 * @param _maskLengthInBits length of the selective scan mask, expressed in bits
	 * @param _selectMaskLeftAdjusted mask for selective scan; can be <code>null</code>, in which case a full scan is performed
	 * @return A List of {@link UHF_TagUII} objects of all transponders inside 
	 * 		   the reader-field, an empty list if no transponders are inside.
	 * @throws MssException
	 * @see EpcMaskHelper
	 */
	public static List<UHF_TagUII> readUIIs(CommunicationInterface _comm, byte _memBank, int _pointerInBits, byte _maskLengthInBits, byte[] _selectMaskLeftAdjusted) throws MssException {
		List<UHF_TagUII> epcCodes = new ArrayList<UHF_TagUII>();
		byte[] commandReply = null;
		if(_maskLengthInBits <=0 && _selectMaskLeftAdjusted == null) //No filter
			commandReply = readEpc_PcEpc_Bytes(_comm);
		else
			commandReply = readEpc_PcEpc_Bytes(_comm, _memBank, _pointerInBits, _maskLengthInBits, _selectMaskLeftAdjusted);
		if (commandReply != null) {
			//First byte: number of UIIs, then for each UII its length followed by the UII
			byte scannedUIIs = commandReply[0];
			byte uiiLength = 0;
			int entryCounter = 1;
			int counterStart=0;
			// Same layout as readEPCCodes: a count byte, then a length byte and data for each UII.
			// Here the data includes the PC, which UHF_TagUII receives as a whole.
			for (int uiiCounter = 0; uiiCounter < scannedUIIs; uiiCounter++) {
				try {
					counterStart=entryCounter+1;
					uiiLength=commandReply[counterStart-1];
					byte[] epcCode=new byte[uiiLength];
					for(int i=0; i<uiiLength; i++) {
						epcCode[i] = commandReply[i + counterStart];
					}
					epcCodes.add(new UHF_TagUII(epcCode));
					entryCounter+=commandReply[entryCounter]+1;
				} catch (Exception e) {
					// A truncated or malformed reply ends the loop and keeps the UIIs already
					// parsed.
					uiiCounter = scannedUIIs; //In case of wrong formatted data
				}
			}
		}
		return epcCodes;
	}

	/**
	 * Reads the EPCs codes and their lengths with also the PC codes and antenna code. Compatible with {@link #readUIIs(CommunicationInterface, byte, int, byte, byte[])}
	 * <p>
	 * The parameter <code>_memBank</code> can be:
	 * <ul>
	 * 	<li>{@link EpcMaskHelper#MEMBANK_RFU}</li>
	 * 	<li>{@link EpcMaskHelper#MEMBANK_EPC}</li>
	 * 	<li>{@link EpcMaskHelper#MEMBANK_TID}</li>
	 * 	<li>{@link EpcMaskHelper#MEMBANK_USER}</li>
	 * </ul>
	 * <p>
	 * The parameter <code>_pointerInBits</code> is the starting point to read from, expressed in bits. Value can be {@code 0x20} (32 bits) or {@code 0} (select from beginning)
	 * <p>
	 * The parameter <code>_maskLengthInBits</code> is the length of the mask (in bits), starting from <code>_pointerInBits</code>
	 * <p>
	 * The parameter <code>_selectMaskLeftAdjusted</code> is the mask used for the selective scan, expressed as a byte array
	 * <p>
	 * Supported with UHF reader for ISO18000_6-C transponders.
	 * <p> 	
	 * @param _comm The already opened communication interface
	 * @param _memBank memory bank (see above)
	 * @param _pointerInBits starting address in bits. Can be {@code 0x20} (32 bits) or {@code 0} (select from beginning)
	 * @param _maskLengthInBits length of the selective scan mask, expressed in bits
	 * @param _selectMaskLeftAdjusted mask for selective scan; can be <code>null</code>, in which case a full scan is performed
	 * @return A {@link UHF_ScanResults} object containing the UII plus PC and the antenna port code.
	 * @throws MssException
	 * @see EpcMaskHelper
	 */
	public static UHF_ScanResults readUIIs_Antenna(CommunicationInterface _comm, byte _memBank, int _pointerInBits, byte _maskLengthInBits, byte[] _selectMaskLeftAdjusted) throws MssException {
		byte[] commandReply = null;
		if(_maskLengthInBits <=0 && _selectMaskLeftAdjusted == null) //No filter
			commandReply = readEpc_AntennaPcEpc_Bytes(_comm);
		else
			commandReply = readEpc_AntennaPcEpc_Bytes(_comm, _memBank, _pointerInBits, _maskLengthInBits, _selectMaskLeftAdjusted);
		// commandReply is null when no transponder answered, and it is passed on as is.
		return UHF_ScanResults.newInstance_PcEpcAntenna(commandReply);
	}
	
	/**
	 * Same as {@link #readUIIs_Antenna(CommunicationInterface, byte, int, byte, byte[])}, but with an added byte for the RSSI code
	 * 
	 * @param _comm The already opened communication interface
	 * @param _memBank memory bank (see above)
	 * @param _pointerInBits starting address in bits. Can be {@code 0x20} (32 bits) or {@code 0} (select from beginning)
	 * @param _maskLengthInBits length of the selective scan mask, expressed in bits
	 * @param _selectMaskLeftAdjusted mask for selective scan; can be <code>null</code>, in which case a full scan is performed
	 * @return A {@link UHF_ScanResults} object containing the UII plus PC, the antenna port and the RSSI code.
	 * @throws MssException
	 * @see EpcMaskHelper
	 */
	public static UHF_ScanResults readUIIs_AntennaRssi(CommunicationInterface _comm, byte _memBank, int _pointerInBits, byte _maskLengthInBits, byte[] _selectMaskLeftAdjusted) throws MssException {
		byte[] commandReply = null;
		if(_maskLengthInBits <=0 && _selectMaskLeftAdjusted == null) //No filter
			commandReply = readEpc_AntennaPcEpcRssi_Bytes(_comm);
		else
			commandReply = readEpc_AntennaPcEpcRssi_Bytes(_comm, _memBank, _pointerInBits, _maskLengthInBits, _selectMaskLeftAdjusted);
		return UHF_ScanResults.newInstance_PcEpcAntennaRssi(commandReply);
	}
	
	/**
	 * This method is used to receive in reply a byte array with a list of all EPC codes found inside the reader field.<br>
	 * The method returns only the plain data received from the reader. To interpret them, please use {@link #readEPCCodes(CommunicationInterface)}<br>
	 * In case that the reader does not get an answer from any transponder, the following BC will be received: 0x24<br>
	 * <p>
	 * Supported with HF reader for ISO18000_6-C transponders.
	 * @param _comm The already opened communication interface
	 * @return A byte array of the received data, <code>null</code> if no transponder answered.
	 * @throws MssException
	 */
	public static byte[] readEPCCodes_Bytes(CommunicationInterface _comm) throws MssException {
		// Every command here shares the same reply handling. A null reply throws
		// CommunicationException. Result 0 returns the data bytes. Result 0x24 means no
		// transponder answered and returns null. Any other result throws ReaderErrorException with
		// that code.
		byte [] toSend = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x30, CMDList_v4.UHF_ReadEPC, StdParams_v4.GET, null);

		byte[] toReturn = null;
		byte [] commandReply = _comm.sendAndReceive(toSend,_comm.isBtInterface(),false);

		if (commandReply == null) {
			throw new CommunicationException();
		}
		if(RFIDFunctions_v4.mProtocol_v4.getResultByte(commandReply)==0){
			toReturn=RFIDFunctions_v4.mProtocol_v4.getDataBytes(commandReply);
		} else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(commandReply)==0x24){
			toReturn=null;
		} else {
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(commandReply));
		}
		return toReturn;
	}
	
	/**
	 * This method is used to receive in reply a byte array with a list of all EPC + PC codes found inside the reader field.<br>
	 * The method returns only the plain data received from the reader. To interpret them, please use {@link #readUIIs(CommunicationInterface)}<br>
	 * In case that the reader does not get an answer from any transponder, the following BC will be received: 0x24<br>
	 * <p>
	 * Supported with HF reader for ISO18000_6-C transponders.
	 * @param _comm The already opened communication interface
	 * @return A byte array of the received data, <code>null</code> if no transponder answered.
	 * @throws MssException
	 */
	public static byte[] readEpc_PcEpc_Bytes(CommunicationInterface _comm) throws MssException {
		byte [] params = new byte[] { 1, 1 };
		byte [] toSend = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x30, CMDList_v4.UHF_ReadEPC, params, null);

		byte[] toReturn = null;
		byte [] commandReply = _comm.sendAndReceive(toSend,_comm.isBtInterface(),false);

		if (commandReply == null) {
			throw new CommunicationException();
		}
		if(RFIDFunctions_v4.mProtocol_v4.getResultByte(commandReply)==0){
			toReturn=RFIDFunctions_v4.mProtocol_v4.getDataBytes(commandReply);
		} else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(commandReply)==0x24){
			toReturn=null;
		} else {
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(commandReply));
		}
		return toReturn;
	}
	
	/**
	 * This method is used to receive in reply a byte array with a list of all EPC + PC + antenna codes found inside the reader field.<br>
	 * The method returns only the plain data received from the reader. To interpret them, please use {@link #readUIIs_Antenna(CommunicationInterface)}<br>
	 * In case that the reader does not get an answer from any transponder, the following BC will be received: 0x24<br>
	 * <p>
	 * Supported with UHF reader for ISO18000_6-C transponders.
	 * @param _comm The already opened communication interface
	 * @return A byte array of the received data, <code>null</code> if no transponder answered. Contains also any reader / module boot error code
	 * @throws MssException
	 */
	public static byte[] readEpc_AntennaPcEpc_Bytes(CommunicationInterface _comm) throws MssException {
		byte [] params = new byte[] { 9, 1, 1 };
		byte [] toSend = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x30, CMDList_v4.UHF_ReadEPC, params, null);

		byte[] toReturn = null;
		byte [] commandReply = _comm.sendAndReceive(toSend,_comm.isBtInterface(),false);

		if (commandReply == null) {
			throw new CommunicationException();
		}
		if(RFIDFunctions_v4.mProtocol_v4.getResultByte(commandReply)==0){
			toReturn=RFIDFunctions_v4.mProtocol_v4.getDataBytes(commandReply);
		} else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(commandReply)==0x24){
			toReturn=null;
		} else {
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(commandReply));
		}
		return toReturn;
	}
	
	/**
	 * This method is used to receive in reply a byte array with a list of all EPC + PC + antenna + RSSI codes found inside the reader field.<br>
	 * The method returns only the plain data received from the reader. To interpret them, please use {@link #readUIIs_AntennaRssi(CommunicationInterface)}<br>
	 * In case that the reader does not get an answer from any transponder, the following BC will be received: 0x24<br>
	 * <p>
	 * Supported with UHF reader for ISO18000_6-C transponders.
	 * @param _comm The already opened communication interface
	 * @return A byte array of the received data, <code>null</code> if no transponder answered. Contains also any reader / module boot error code
	 * @throws MssException
	 */
	public static byte[] readEpc_AntennaPcEpcRssi_Bytes(CommunicationInterface _comm) throws MssException {
		// These params differ from readEpc_AntennaPcEpc_Bytes only in the last byte, which
		// requests the extra RSSI byte per entry.
		byte [] params = new byte[] { 9, 1, 5 };
		byte [] toSend = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x30, CMDList_v4.UHF_ReadEPC, params, null);

		byte[] toReturn = null;
		byte [] commandReply = _comm.sendAndReceive(toSend,_comm.isBtInterface(),false);

		if (commandReply == null) {
			throw new CommunicationException();
		}
		if(RFIDFunctions_v4.mProtocol_v4.getResultByte(commandReply)==0){
			toReturn=RFIDFunctions_v4.mProtocol_v4.getDataBytes(commandReply);
		} else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(commandReply)==0x24){
			toReturn=null;
		} else {
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(commandReply));
		}
		return toReturn;
	}
	
	/**
	 * Same as {@link #readEPCCodes_Bytes(CommunicationInterface)}, with the option for a selective scan.
	 * <p>
	 * The parameter <code>_memBank</code> can be:
	 * <ul>
	 * 	<li>{@link EpcMaskHelper#MEMBANK_RFU}</li>
	 * 	<li>{@link EpcMaskHelper#MEMBANK_EPC}</li>
	 * 	<li>{@link EpcMaskHelper#MEMBANK_TID}</li>
	 * 	<li>{@link EpcMaskHelper#MEMBANK_USER}</li>
	 * </ul>
	 * <p>
	 * The parameter <code>_pointerInBits</code> is the starting point to read from, expressed in bits. Value can be {@code 0x20} (32 bits) or {@code 0} (select from beginning)
	 * <p>
	 * The parameter <code>_maskLengthInBits</code> is the length of the mask (in bits), starting from <code>_pointerInBits</code>
	 * <p>
	 * The parameter <code>_selectMaskLeftAdjusted</code> is the mask used for the selective scan, expressed as a byte array
	 * <p>
	 * Supported with HF reader for ISO18000_6-C transponders.
	 * <p> 	
	 * @param _comm The already opened communication interface
	 * @return A byte array of the received data, <code>null</code> if no transponder answered.
	 * @throws MssException
	 * @see EpcMaskHelper
	 */
	public static byte[] readEPCCodes_Bytes(CommunicationInterface _comm, byte _memBank, int _pointerInBits, byte _maskLengthInBits, byte[] _selectMaskLeftAdjusted) throws MssException {
		// The filtered variants differ from the unfiltered ones only by 8 added to the last params
		// byte (1 to 9, 5 to 13). Keep each pair in step if either changes.
		byte [] params = new byte[] { 1, 8 };
		byte [] filter = EpcMaskHelper.getEpcFilterBytes(_memBank, _pointerInBits, _maskLengthInBits, _selectMaskLeftAdjusted);
		byte [] toSend = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x30, CMDList_v4.UHF_ReadEPC, params, filter);
		
		byte[] toReturn = null;
		byte [] commandReply = _comm.sendAndReceive(toSend,_comm.isBtInterface(),false);

		if (commandReply == null) {
			throw new CommunicationException();
		}
		if(RFIDFunctions_v4.mProtocol_v4.getResultByte(commandReply)==0){
			toReturn=RFIDFunctions_v4.mProtocol_v4.getDataBytes(commandReply);
		} else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(commandReply)==0x24){
			//No transponder answered
			toReturn=null;
		} else {
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(commandReply));
		}
		return toReturn;
	}
	
	/**
	 * Same as {@link #readEpc_PcEpc_Bytes(CommunicationInterface)}, with the option for a selective scan.
	 * <p>
	 * The parameter <code>_memBank</code> can be:
	 * <ul>
	 * 	<li>{@link EpcMaskHelper#MEMBANK_RFU}</li>
	 * 	<li>{@link EpcMaskHelper#MEMBANK_EPC}</li>
	 * 	<li>{@link EpcMaskHelper#MEMBANK_TID}</li>
	 * 	<li>{@link EpcMaskHelper#MEMBANK_USER}</li>
	 * </ul>
	 * <p>
	 * The parameter <code>_pointerInBits</code> is the starting point to read from, expressed in bits. Value can be {@code 0x20} (32 bits) or {@code 0} (select from beginning)
	 * <p>
	 * The parameter <code>_maskLengthInBits</code> is the length of the mask (in bits), starting from <code>_pointerInBits</code>
	 * <p>
	 * The parameter <code>_selectMaskLeftAdjusted</code> is the mask used for the selective scan, expressed as a byte array
	 * <p>
	 * Supported with HF reader for ISO18000_6-C transponders.
	 * <p> 	
	 * @param _comm The already opened communication interface
	 * @return A byte array of the received data, <code>null</code> if no transponder answered.
	 * @throws MssException
	 * @see EpcMaskHelper
	 */
	public static byte[] readEpc_PcEpc_Bytes(CommunicationInterface _comm, byte _memBank, int _pointerInBits, byte _maskLengthInBits, byte[] _selectMaskLeftAdjusted) throws MssException {
		byte [] params = new byte[] { 1, 9 };
		byte [] filter = EpcMaskHelper.getEpcFilterBytes(_memBank, _pointerInBits, _maskLengthInBits, _selectMaskLeftAdjusted);
		byte [] toSend = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x30, CMDList_v4.UHF_ReadEPC, params, filter);
		
		byte[] toReturn = null;
		byte [] commandReply = _comm.sendAndReceive(toSend,_comm.isBtInterface(),false);

		if (commandReply == null) {
			throw new CommunicationException();
		}
		if(RFIDFunctions_v4.mProtocol_v4.getResultByte(commandReply)==0){
			toReturn=RFIDFunctions_v4.mProtocol_v4.getDataBytes(commandReply);
		} else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(commandReply)==0x24){
			//No transponder answered
			toReturn=null;
		} else {
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(commandReply));
		}
		return toReturn;
	}
	
	/**
	 * Same as {@link #readEpc_PcEpc_Bytes(CommunicationInterface, byte, int, byte, byte[])}, but with antenna port info
	 * <p>
	 * The parameter <code>_memBank</code> can be:
	 * <ul>
	 * 	<li>{@link EpcMaskHelper#MEMBANK_RFU}</li>
	 * 	<li>{@link EpcMaskHelper#MEMBANK_EPC}</li>
	 * 	<li>{@link EpcMaskHelper#MEMBANK_TID}</li>
	 * 	<li>{@link EpcMaskHelper#MEMBANK_USER}</li>
	 * </ul>
	 * <p>
	 * The parameter <code>_pointerInBits</code> is the starting point to read from, expressed in bits. Value can be {@code 0x20} (32 bits) or {@code 0} (select from beginning)
	 * <p>
	 * The parameter <code>_maskLengthInBits</code> is the length of the mask (in bits), starting from <code>_pointerInBits</code>
	 * <p>
	 * The parameter <code>_selectMaskLeftAdjusted</code> is the mask used for the selective scan, expressed as a byte array
	 * <p>
	 * Supported with UHF reader for ISO18000_6-C transponders.
	 * <p> 	
	 * @param _comm The already opened communication interface
	 * @return A byte array of the received data, <code>null</code> if no transponder answered. Contains also any reader / module boot error code
	 * @throws MssException
	 * @see #readEpc_PcEpc_Bytes(CommunicationInterface, byte, int, byte, byte[])
	 * @see EpcMaskHelper
	 */
	public static byte[] readEpc_AntennaPcEpc_Bytes(CommunicationInterface _comm, byte _memBank, int _pointerInBits, byte _maskLengthInBits, byte[] _selectMaskLeftAdjusted) throws MssException {
		byte [] params = new byte[] { 9, 1, 9 };
		byte [] filter = EpcMaskHelper.getEpcFilterBytes(_memBank, _pointerInBits, _maskLengthInBits, _selectMaskLeftAdjusted);
		byte [] toSend = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x30, CMDList_v4.UHF_ReadEPC, params, filter);
		
		byte[] toReturn = null;
		byte [] commandReply = _comm.sendAndReceive(toSend,_comm.isBtInterface(),false);

		if (commandReply == null) {
			throw new CommunicationException();
		}
		if(RFIDFunctions_v4.mProtocol_v4.getResultByte(commandReply)==0){
			toReturn=RFIDFunctions_v4.mProtocol_v4.getDataBytes(commandReply);
		} else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(commandReply)==0x24){
			//No transponder answered
			toReturn=null;
		} else {
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(commandReply));
		}
		return toReturn;
	}

	/**
	 * Same as {@link #readEpc_AntennaPcEpc_Bytes(CommunicationInterface, byte, int, byte, byte[])}, but with an added byte for the RSSI code
	 * 
	 * @param _comm The already opened communication interface
	 * @param _memBank memory bank (see above)
	 * @param _pointerInBits starting address in bits. Can be {@code 0x20} (32 bits) or {@code 0} (select from beginning)
	 * @param _maskLengthInBits length of the selective scan mask, expressed in bits
	 * @param _selectMaskLeftAdjusted mask for selective scan; can be <code>null</code>, in which case a full scan is performed
	 * @return A byte array of the received data, <code>null</code> if no transponder answered. Contains also any reader / module boot error code
	 * @throws MssException
	 * @see EpcMaskHelper
	 */
	public static byte[] readEpc_AntennaPcEpcRssi_Bytes(CommunicationInterface _comm, byte _memBank, int _pointerInBits, byte _maskLengthInBits, byte[] _selectMaskLeftAdjusted) throws MssException {
		byte [] params = new byte[] { 9, 1, 13 };
		byte [] filter = EpcMaskHelper.getEpcFilterBytes(_memBank, _pointerInBits, _maskLengthInBits, _selectMaskLeftAdjusted);
		byte [] toSend = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x30, CMDList_v4.UHF_ReadEPC, params, filter);
		
		byte[] toReturn = null;
		byte [] commandReply = _comm.sendAndReceive(toSend,_comm.isBtInterface(),false);

		if (commandReply == null) {
			throw new CommunicationException();
		}
		if(RFIDFunctions_v4.mProtocol_v4.getResultByte(commandReply)==0){
			toReturn=RFIDFunctions_v4.mProtocol_v4.getDataBytes(commandReply);
		} else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(commandReply)==0x24){
			//No transponder answered
			toReturn=null;
		} else {
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(commandReply));
		}
		return toReturn;
	}

	/**
	 * Read words from the selected transponder.
	 * <p> 	
	 * @param _comm The already opened communication interface
	 * @param _page The page of the kind of page. The pages are enumerated as follows:<br>
	 * 				0: reserved pages<br>
	 * 				1: EPC<br> 
	 * 				2: TID<br>
	 * 				3: USER data<br> 
	 * @param _address The page address, which means the word address of the page
	 * @param _numberOfWords The number of words to read
	 * @param _selectedEPC The selected transponder(EPC) to read from
	 * @return byte array containing the words read, <code>null</code> if no transponder answered.
	 * @throws MssException
	 */
	public static byte[] readWords(CommunicationInterface _comm, int _page, int _address, int _numberOfWords, byte[] _selectedEPC) throws MssException {
		byte numWords = (byte)_numberOfWords;
		// Only the low 24 bits of the word address are sent, big-endian, and only the low 8 bits
		// of the word count. For example, address 0x012345 is sent as 0x01, 0x23, 0x45, and a
		// count of 256 is sent as 0.
		byte [] params = new byte[] { 1, (byte)_page, (byte)(_address>>16), (byte)(_address>>8), (byte)_address, numWords };
		byte [] toSend = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x30, CMDList_v4.UHF_ReadWords, params, _selectedEPC);
		
		byte[] toReturn = null;
		byte [] commandReply = _comm.sendAndReceive(toSend,_comm.isBtInterface(),false);
		
		if (commandReply == null) {
			throw new CommunicationException();
		}
		if(RFIDFunctions_v4.mProtocol_v4.getResultByte(commandReply)==0){
			toReturn=RFIDFunctions_v4.mProtocol_v4.getDataBytes(commandReply);
		} else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(commandReply)==0x24){
			//No transponder answered
			toReturn=null;
		} else {
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(commandReply));
		}
		return toReturn;
	}

	/**
	 * Writes one word (2 bytes) to the transponder.<br>
	 * The option selectEpc needs to be avaliable in your transponders, otherwise this function does not make sense.<br>
	 * Even if you do not read the EPC, you still can select your transponder to write.
	 * <p>
	 * Supported with HF reader for ISO18000_6-C transponders.
	 * <p> 	
	 * @param _comm the already opened communication interface
	 * @param _page The page of the kind of page. The pages are enumerated as follows:<br>
	 * 				0: reserved pages<br>
	 * 				1: EPC<br> 
	 * 				2: TID<br>
	 * 				3: USER data<br> 
	 * @param _address The page address, which means the word address of the page.
	 * @param _wordToWrite The word to be written to the transponder, expressed as an array of exactly two bytes
	 * @param _selectedEPC The selected transponder (EPC) to write to
	 * @return <code>true</code> on successful write, <code>false</code> if no transponder answered.
	 * @throws MssException
	 */
	public static boolean writeWord(CommunicationInterface _comm, int _page, int _address, byte[] _wordToWrite, byte[] _selectedEPC) throws MssException {
		// _wordToWrite must hold at least two bytes, and any further bytes are ignored. The
		// address is encoded as in readWords, but the leading params byte is 0 here instead of 1.
		byte [] params = new byte[] { 0, (byte)_page, (byte)(_address>>16), (byte)(_address>>8), (byte)_address, _wordToWrite[0], _wordToWrite[1] };
		byte [] toSend = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x30, CMDList_v4.UHF_WriteWord, params, _selectedEPC);

		boolean toReturn=false;
		byte [] commandReply = _comm.sendAndReceive(toSend,_comm.isBtInterface(),false);

		if (commandReply == null) {
			throw new CommunicationException();
		}
		if(RFIDFunctions_v4.mProtocol_v4.getResultByte(commandReply)==0){
			toReturn=true;
		} else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(commandReply)==0x24){
			//No transponder answered
			toReturn=false;
		} else {
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(commandReply));
		}
		return toReturn;
	}
	
	/**
	 * Send a direct command to an ISO18000-6C transponder, independently to its EPC.<br>
	 * The EPC code needs to be specified in the Data field of the Command<br>
	 * The ACK answer of the transponder is given back in the Data field of the answer.
	 * <p>
	 * Supported with HF reader for ISO18000_6-C transponders.
	 * <p> 
	 * @param _comm The already opened communication interface
	 * @param _type The type of command. 
	 * @param _cmdData The data of the command, like the EPC code, the offset and so on. At most 31 bytes.
	 * @return data if no error occured, <code>null</code> if no transponder answered.
	 * @throws MssException
	 */
	public static byte[] executeDirectCommand(CommunicationInterface _comm, byte _type, byte[] _cmdData) throws MssException {
		// A null _cmdData or up to 0x1F = 31 bytes is accepted. Longer data throws
		// IllegalArgumentException, which is unchecked and not an MssException.
		if(_cmdData!=null && _cmdData.length>0x1F)
			throw new IllegalArgumentException("CMD Data cannot be longer than 31 bytes");
		
		byte [] params = new byte[] { (byte)0x00, _type };
		byte [] toSend = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x30, CMDList_v4.UHF_ISO18000_6C_Direct, params, _cmdData);

		byte[] toReturn = null;
		byte [] commandReply = _comm.sendAndReceive(toSend,_comm.isBtInterface(),false);

		if (commandReply == null) {
			throw new CommunicationException();
		}
		if(RFIDFunctions_v4.mProtocol_v4.getResultByte(commandReply)==0){
			toReturn = RFIDFunctions_v4.mProtocol_v4.getDataBytes(commandReply);
		} else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(commandReply)==0x24){
			//No transponder answered
			toReturn=null;
		} else {
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(commandReply));
		}
		return toReturn;
	}
	
	/**
	 * Read the temperature of the Analog Temperature transponders, which support ISO18000_6-C, like TELID300 and TELID350.<br>
	 * Supported with HF reader for ISO18000_6-C transponders.
	 * <p>
	 * The sensor type can be:
	 * <ul>
	 * <li>0: cycle through the sensors 1 to 4, one per call</li>
	 * <li>1: SENSOR_REF1</li>
	 * <li>2: SENSOR_REF2</li>
	 * <li>3: SENSOR_STD</li>
	 * <li>4: SENSOR_EXT</li>
	 * </ul><br>
	 * The option selectEpc needs to be avaliable in your transponders, otherwise this function does not make sense.<br>
	 * The function readEPCCodes() need to be used first to get the EPC code of the transponder to be read.
	 * <p>
	 * The sensor value is returned inside the {@link TELIDSensorInfo}, expressed in degrees Celsius.
	 * @param _comm The already opened communication interface
	 * @param _type The sensor type to use
	 * @param _selectedEPC The EPC code of the transponder to be selected.
	 * @return The {@link TELIDSensorInfo} object containing the informations about the sensor, or <code>null</code> if no data can be received from the specific sensor.
	 * @throws MssException
	 */
	public static TELIDSensorInfo readTemperature(CommunicationInterface _comm, byte _type, byte[] _selectedEPC) throws MssException {
		byte[] toReturn = null;
		double value;
		
		byte[] params = null;
		byte[] commandReply=null;
		
		switch (_type) {
		//Auto: cycle through the sensors, one per call, starting from 01
		case 0:
			TELIDSensorInfo sens = null;
			
			try {
				// sensorTypeCycle is static, so the position is shared by all callers and all
				// interfaces, and nothing synchronizes it. It is always 1..4, so this nested call
				// never comes back into case 0.
				sens = ISO18000_6_v4.readTemperature(_comm, sensorTypeCycle, _selectedEPC);
				// The cycle moves on only when the current sensor gives no answer or throws. A
				// successful read keeps the same sensor for the next type-0 call. After 4 it wraps
				// back to 1.
				if(sens==null) {
					sensorTypeCycle++;
					if(sensorTypeCycle>4)
						sensorTypeCycle=1;
				}
				return sens;
			} catch (MssException e) {
				// The position is advanced before the exception is rethrown, so the next call
				// tries the next sensor.
				sensorTypeCycle++;
				if(sensorTypeCycle>4)
					sensorTypeCycle=1;
				throw e;
			}
			
		// Sensor REF 1
		case 1:
			params = new byte[] { 1, _type };
			break;
		
		// Sensor REF 2
		case 2:
			params = new byte[] { 1, _type, (byte) 0x00 };
			break;

		// Sensor Standard
		case 3:
			params = new byte[] { 1, _type };
			break;

		// Sensor Extended
		case 4:
			params = new byte[] { 1, _type, (byte) 0x00 };
			break;

		default:
			// Any type outside 0..4 returns null without sending anything to the reader.
			return null;
		}

		byte[] toSend = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x30, CMDList_v4.UHF_ReadTemperature, params, _selectedEPC);
		
		commandReply = _comm.sendAndReceive(toSend,_comm.isBtInterface(),false);

		if (commandReply == null) {
			throw new CommunicationException();
		}
		if(RFIDFunctions_v4.mProtocol_v4.getResultByte(commandReply)==0){
			toReturn=RFIDFunctions_v4.mProtocol_v4.getDataBytes(commandReply);
		} else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(commandReply)==0x24){
			//No transponder answered
			return null;
		} else {
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(commandReply));
		}
		// The name stored with the value comes from converting the selected EPC from 6-bit ASCII,
		// starting at byte 0.
		TELIDSensorInfo sensor = new TELIDSensorInfo(HelperFunctions.from6bitASCII_ToASCII(_selectedEPC, 0));
		
		//Raw sensor word: first byte is the high byte
		// The first two data bytes form one big-endian word, so the reply must carry at least two
		// data bytes. For example, 0x01, 0x90 gives 0x0190.
		long rawValue = ((toReturn[0] & 0xFF) << 8) | (toReturn[1] & 0xFF);
		
		switch (_type) {
		
		case 1:
			{
				// A raw value of exactly 0x100, or any value with bit 15 set, counts as a failed
				// measurement and throws instead of returning a temperature.
				if(rawValue==0x100){
					throw new WrongParameterException("Measurement error from sensor");
				}
				if((rawValue&0x8000L)!=0){
					throw new WrongParameterException("Measurement error from sensor");
				}
				int sign = 1;
				if((rawValue&0x100L)>0){
					//Negative value: two's complement of the 9 bit value
					sign = -1;
					// Bit 8 marks a negative 9-bit two's complement value counted in quarter
					// degrees. This line turns it into its magnitude: raw 0x1F8 becomes 8, which
					// is 2 whole degrees and 0 quarters, and with the sign gives -2.0.
					rawValue = ~(rawValue | 0xFFFFFFFFFFFFFE00L) + 1L;
				}
				//Bits 2..8: whole degrees, bits 0..1: quarter degrees
				long tempBits = rawValue & 0x1FFL;
				// The value is truncated toward zero to one decimal, not rounded. For example, raw
				// 0x065 gives 25 whole degrees plus 1 quarter, so 25.25, then 252.5 tenths, cut to
				// 252, giving 25.2.
				value = ((int)(sign * ((tempBits >> 2) + (tempBits & 0x03L) * 0.25) * 10.0)) / 10.0;
				break;
			}
			
		case 2:
			{
				// Only the low 10 bits are used, mapped linearly and truncated to one decimal. For
				// example, raw 0x200 = 512 gives 512 * 0.18 - 89.3 = 2.86, which becomes 2.8.
				value = ((int)(((rawValue&0x3FFL) * 0.18 - 89.3) * 10.0)) / 10.0;
				break;
			}
			
		case 3:
			{
				// Bit 0 tells the two formats apart: STANDARD replies must have it clear, EXTENDED
				// replies must have it set. A mismatch throws rather than decoding with the wrong
				// scale.
				if((rawValue&0x01L)!=0){
					throw new WrongParameterException("Requested STANDARD. Received EXTENDED");
				}
				int tenths;
				// Bits 4..14 hold the value in sixteenths of a degree, and bit 15 is the sign.
				// When bit 15 is set, the 11-bit field minus 2048 gives the negative count. For
				// example, raw 0xFF00 gives 0x7F0 = 2032, minus 2048 is -16, which is -1.0. Raw
				// 0x0190 gives 25 * 0.0625 = 1.5625, which becomes 1.5.
				if((rawValue&0x8000L) != 0) {
					// Negative values 
					tenths = (int)((((rawValue >> 4) & 0x7FFL) - 2048L) * 0.0625 * 10.0);
				} else {
					tenths = (int)((rawValue >> 4) * 0.0625 * 10.0);
				}
				value = tenths / 10.0;
				break;
			}
		case 4:
			{
				if((rawValue&0x01L)!=1){
					throw new WrongParameterException("Requested EXTENDED. Received STANDARD");
				}
				int tenths;
				// Bits 3..14 hold the value in sixteenths of a degree, and bit 15 is the sign.
				// When bit 15 is set, the 12-bit field minus 4096 gives the negative count. For
				// example, raw 0xFF81 gives 0xFF0 = 4080, minus 4096 is -16, which is -1.0. Raw
				// 0x00C9 gives 25 sixteenths, which becomes 1.5.
				if((rawValue&0x8000L) != 0) {
					// Negative values 
					tenths = (int)((((rawValue >> 3) & 0xFFFL) - 4096L) * 0.0625 * 10.0);
				} else {
					tenths = (int)((rawValue >> 3) * 0.0625 * 10.0);
				}
				value = tenths / 10.0;
				break;
			}
		default:
			throw new WrongParameterException("Sensor not supported");
		}
		sensor.addSensorValue("T = ", value, "\u00b0C");
		
		return sensor;
	}
	
	/**
	 * Use {@link #readBytes_secure(CommunicationInterface, byte[], int, int, int, byte[])} if you have passwords, which are not 0xFFFFFFFF.
	 * <p>
	 * Performs the following operations:<br>
	 * <ol>
	 * <li>Check that the transponder with the EPC code is in the reader-field.</li>
	 * <li>Read the needed bytes using {@link #readWords(CommunicationInterface, int, int, int, byte[])}</li>
	 * <li>Reorder the bytes to remove the empty bytes if needed.</li>
	 * </ol>
	 * Supported with HF reader for ISO18000_6-C transponders.
	 * <p> 
	 * @param _comm The already opened communication interface
	 * @param _EPC the EPC code of the transponder to select before reading. If you don't have a code, consider to use {@link #readEPCCodes(CommunicationInterface)} or {@link #readUIIs(CommunicationInterface)}.
	 * @param _page The page of the kind of page. The pages are enumerated as follows:
	 * 				<ul>
	 * 				<li>0: reserved pages</li>
	 * 				<li>1: EPC</li> 
	 * 				<li>2: TID</li>
	 * 				<li>3: USER data</li>
	 * 				</ul> 
	 * @param _from The starting address (byte) to read from
	 * @param _length The number of bytes to read.
	 * @return byte[] containing the data read, <code>null</code> if no transponder answered.
	 * For example, when read bytes 0x01, 0x00, 0x03, the word is 0x0100, 0x0003, and the byte array will be in the end the following: 0x01, 0x00, 0x03.
	 * @see #readBytes_secure(CommunicationInterface, byte[], int, int, int, byte[])
	 * @throws MssException
	 */
	public static byte[] readBytes(CommunicationInterface _comm, byte[] _EPC, int _page, int _from, int _length) throws MssException {
		byte[] data = new byte[_length];
		
		boolean isEPCOK = false;
		// The EPC is verified by a full unfiltered scan, and it must match one scanned code
		// exactly in both length and content. Otherwise "Wrong EPC" is thrown before any read.
		List<byte[]> lTransponders = readEPCCodes(_comm);

		for (byte[] trans : lTransponders) {
			if (trans.length == _EPC.length) {
				isEPCOK = true;
				for (int posi = 0; posi < trans.length; posi++) {
					if (trans[posi] != _EPC[posi]) {
						isEPCOK = false;
						break;
					}
				}
				if (isEPCOK) {
					break;
				}
			}	
		}
		if (!isEPCOK) {
			throw new WrongParameterException("Wrong EPC");
		}
		byte[] words=null;
		int offset = 0;
		int rest = 0;
		int pos = 0;
		// offset is 1 for an odd start byte, since reads always begin at the containing word. That
		// extra leading byte is dropped while copying. For example, _from = 5 and _length = 4 give
		// aRealLength 5 and 3 words read from word 2, which covers bytes 4..9. Byte 4 is skipped,
		// bytes 5..8 are kept, and byte 9 is cut off by the pos < _length check.
		if (_from % 2 != 0) {
			offset = _from % 2;
		}
		//Number of bytes to read, including the leading byte of an odd start address
		int aRealLength=0;
		if(offset!=0) {
			aRealLength = (_length+1);
		} else {
			aRealLength = _length;
		}
		// Up to 0x40 bytes are fetched in one readWords call. The test uses _length rather than
		// aRealLength, so _length 0x40 with an odd start reads 33 words at once.
		if (_length <= 0x40) {
			
			//Read words from the transponder
			int wordsNumber = aRealLength / 2;
			if(aRealLength % 2 != 0){
				wordsNumber++;
			}
			words = readWords(_comm, _page, _from/2, wordsNumber, _EPC);
			if(words==null)
				return null;
			
			//skip the leading byte of an odd start address
			for (byte wd : words) {
				if (offset > 0) {
					offset--;
				} else {
					if(pos<_length)
						data[pos]=wd;
					pos++;
				}
			}
		} else {
			// Longer reads are split into full chunks of 0x20 words (0x40 bytes) plus one
			// remainder read. For example, _length 150 from 0 gives 3 parts: 32 words at word 0,
			// 32 words at word 32, and then (150 - 128) / 2 = 11 words at word 64.
			int parts = aRealLength / 0x40;
			rest = aRealLength % 0x40;
			if (rest != 0){
				parts++;
			}
			
			int n = 0;
			int adr = _from / 2;
			while (n < parts - 1){
				words = readWords(_comm, _page, adr, 0x20, _EPC);
				// If any chunk gets no answer, null is returned and the bytes already collected
				// are discarded.
				if(words==null)
					return null;
				for (byte wd : words) {
					if (offset > 0) {
						offset--;
					} else {
						if(pos<_length)
							data[pos]=wd;
						pos++;
					}
				}
				n++;
				adr += 0x20;
			}
			//Read the remaining words from the transponder
			int rest2Read = (aRealLength - (parts-1)*0x40);
			int wordsNumber = rest2Read / 2;
			if(rest2Read % 2 != 0){
				wordsNumber++;
			} 

			words = readWords(_comm, _page, adr, wordsNumber, _EPC);
			
			if(words==null)
				return null;
			for (byte wd : words) {
				if (offset > 0) {
					offset--;
				} else {
					if(pos<_length)
						data[pos]=wd;
					pos++;
				}
			}
		}
		return data;
	}
	
	/**
	 * Performs the following operations:<br>
	 * <ol>
	 * <li>Access the correct transponder in the reader-field using the EPC code, authenticating with the password if given.</li>
	 * <li>Read the needed bytes using direct commands.</li>
	 * <li>Reorder the bytes to remove the empty bytes if needed.</li>
	 * </ol>
	 * Supported with HF reader for ISO18000_6-C transponders.
	 *      
	 * @param _comm 		The already opened communication interface
	 * @param _EPC 			the EPC code of the transponder to access before reading. If you don't have a code, consider to use {@link #readEPCCodes(CommunicationInterface)} or {@link #readUIIs(CommunicationInterface)}.
	 * @param _page 		The page of the kind of page. The pages are enumerated as follows:
	 * 						<ul>
	 * 						<li>0: reserved pages</li>
	 * 						<li>1: EPC</li> 
	 * 						<li>2: TID</li>
	 * 						<li>3: USER data</li>
	 * 						</ul> 
	 * @param _from 		the starting address to read from
	 * @param _length 		the number of bytes to read.
	 * @param _password		the password of the transponder (4 bytes). Put <code>null</code> to skip the authentication
	 * @return byte[] containing the data read, <code>null</code> if the transponder did not answer.
	 * For example, when read bytes 0x01, 0x00, 0x03, the word is 0x0100, 0x0003, and the byte array will be in the end the following: 0x01, 0x00, 0x03.
	 * @throws MssException
	 * @see #readBytes(CommunicationInterface, byte[], int, int, int)
	 */
	public static byte[] readBytes_secure(CommunicationInterface _comm, byte[] _EPC, int _page, int _from, int _length, byte[] _password) throws MssException {
		byte[] data = new byte[_length];
		
		//Direct commands used: 0x00 select by EPC, 0xA3 authenticate, 0xA1 read, 0x01 end the access
		// The first two bytes of the select reply are reused as the leading two bytes of every
		// later direct command in this access.
		byte[] auth = executeDirectCommand(_comm, (byte) 0x00, _EPC);
		// The access is ended even when the select fails. Errors from the end command are ignored
		// so that the original failure is the one thrown.
		if(auth==null) {
			try{
				executeDirectCommand(_comm, (byte) 0x01, null);
			} catch (Exception e2) {
				
			}
			throw new WrongParameterException("Wrong EPC");
		}
		if(_password!=null) {
			try {
				// When given, _password must hold at least four bytes, and only the first four are
				// sent.
				byte[] authPass = new byte[]{auth[0], auth[1], _password[0], _password[1], _password[2], _password[3]};
				auth = executeDirectCommand(_comm, (byte) 0xA3, authPass);
			} catch (Exception e) {
				try{
					executeDirectCommand(_comm, (byte) 0x01, null);
				} catch (Exception e2) {
					
				}
				throw e;
			}
		}
		// A missing reply to the authenticate command is reported as a communication failure, not
		// as a wrong EPC.
		if(auth==null) {
			try{
				executeDirectCommand(_comm, (byte) 0x01, null);
			} catch (Exception e2) {
				
			}
			throw new CommunicationException();
		}
		try {
		//Now read authenticated
		byte[] words=null;
		int offset = 0;
		int rest = 0;
		int pos = 0;
		if (_from % 2 != 0) {
			offset = _from % 2;
		}
		//Number of bytes to read, including the leading byte of an odd start address
		int aRealLength=0;
		if(offset!=0) {
			aRealLength = (_length+1);
		} else {
			aRealLength = _length;
		}
		
		// Read params layout: two handle bytes, the page, a 4-byte big-endian word address, and a
		// 2-byte big-endian word count.
		byte[] paramsRT = {auth[0],auth[1], (byte)_page, 0,0,0,0,0,0};
		if (_length <= 0x40) {
			//Read words from the transponder
			int wordsNumber = aRealLength / 2;
			if(aRealLength % 2 != 0){
				wordsNumber++;
			}
			
			paramsRT[3] =(byte)((_from/2)>>24);
			paramsRT[4] =(byte)((_from/2)>>16);
			paramsRT[5] =(byte)((_from/2)>>8);
			paramsRT[6] =(byte)((_from/2));
			paramsRT[7] =(byte)(wordsNumber>>8);
			paramsRT[8] =(byte)(wordsNumber);
			words = executeDirectCommand(_comm, (byte) 0xA1, paramsRT);
			if(words==null){
				return null;
			}
			
			// Each read reply carries two leading bytes before the data, so copying starts at
			// index 2, plus 1 for an odd start byte.
			System.arraycopy(words, 2+offset, data, 0, _length);
			
		} else {
			int parts = aRealLength / 0x40;
			rest = aRealLength % 0x40;
			if (rest != 0){
				parts++;
			}
			
			int n = 0;
			int adr = _from / 2;
			while (n < parts - 1){
				paramsRT[3] =(byte)(adr>>24);
				paramsRT[4] =(byte)(adr>>16);
				paramsRT[5] =(byte)(adr>>8);
				paramsRT[6] =(byte)(adr);
				paramsRT[7] =0;
				paramsRT[8] =0x20;
				
				words = executeDirectCommand(_comm, (byte) 0xA1, paramsRT);
				if(words!=null){
					// The first chunk of an odd start gives one byte less: its leading byte is
					// skipped.
					System.arraycopy(words, 2+offset, data, pos, 0x40-offset);
					pos+=0x40-offset;
					// Only the first chunk carries the extra leading byte of an odd start, so
					// later chunks copy from index 2.
					if(offset>0)
						offset=0;
				} else {
					return null;
				}
				n++;
				adr += 0x20;
			}
			//Read the remaining words from the transponder
			int rest2Read = (aRealLength - (parts-1)*0x40);
			int wordsNumber = rest2Read / 2;
			if(rest2Read % 2 != 0){
				wordsNumber++;
			} 
			paramsRT[3] =(byte)(adr>>24);
			paramsRT[4] =(byte)(adr>>16);
			paramsRT[5] =(byte)(adr>>8);
			paramsRT[6] =(byte)(adr);
			paramsRT[7] =(byte)(wordsNumber>>8);
			paramsRT[8] =(byte)(wordsNumber);
			words = executeDirectCommand(_comm, (byte) 0xA1, paramsRT);
			
			if(words==null)
				return null;
			// The last read supplies whatever is still missing, _length - pos bytes, starting
			// after the reply's two leading bytes.
			System.arraycopy(words, offset+2, data, pos, _length-pos);
		}
		} finally {
			//End the access in any case
			try{
				// This finally block also runs on the early null returns and on exceptions, so the
				// access is always ended once authentication succeeded.
				executeDirectCommand(_comm, (byte) 0x01, null);
			} catch (Exception e2) {
				
			}
		}
		return data;
	}
	
	/**
	 * Use {@link #writeBytes_secure(CommunicationInterface, byte[], int, int, byte[], byte[])} if you have passwords, which are not 0xFFFFFFFF.<br><br>
	 * 
	 * Performs the following operations:<br>
	 * <ol>
	 * <li>Check that the transponder with the EPC code is in the reader-field.</li>
	 * <li>Complete any bytes to be written in the words with bytes already in the transponder to not lose them.</li>
	 * <li>Write the data word by word.</li>
	 * </ol>
	 * Supported with HF reader for ISO18000_6-C transponders.
	 * <p> 
	 * @param _comm 	The already opened communication interface
	 * @param _EPC 		the EPC code of the transponder to select before writing. If you don't have a code, consider to use {@link #readEPCCodes(CommunicationInterface)} or {@link #readUIIs(CommunicationInterface)}.
	 * @param _page 	The page of the kind of page. The pages are enumerated as follows:
	 * 					<ul>
	 * 					<li>0: reserved pages</li>
	 * 					<li>1: EPC</li> 
	 * 					<li>2: TID</li>
	 * 					<li>3: USER data</li>
	 * 					</ul> 
	 * @param _from 	The starting address to write from
	 * @param _data 	The data to be written to the transponder
	 * @param disableLock not supported, must be <code>false</code>
	 * @return <code>true</code> on success, <code>false</code> if the write was not successful.
	 * @throws MssException
	 * @see #writeBytes_secure(CommunicationInterface, byte[], int, int, byte[], byte[])
	 */
	public static boolean writeBytes(CommunicationInterface _comm, byte[] _EPC, int _page, int _from, byte[] _data, boolean disableLock) throws MssException {
		// disableLock must be false, and true throws before the reader is contacted.
		if (disableLock) {
			throw new WrongParameterException("Lock not supported.");
		}
		
		boolean isEPCOK = false;
		
		int readLength = _data.length;
		List<byte[]> lTransponders = readEPCCodes(_comm);

		for (byte[] trans : lTransponders) {
			if (trans.length == _EPC.length) {
				isEPCOK = true;
				for (int posi = 0; posi < trans.length; posi++) {
					if (trans[posi] != _EPC[posi]) {
						isEPCOK = false;
						break;
					}
				}
				if (isEPCOK) {
					break;
				}
			}
		}
		
		if (!isEPCOK) {
			throw new WrongParameterException("Wrong EPC");
		}
		//In case that something needs to be written before, read it first
		if (_from%2 != 0) {
			int realFrom = ((_from/2)<<1);// start at the beginning of the word
			int bytesNumber = (_from-realFrom);
			// readBytes scans the field again to check the EPC, so each completion read costs an
			// extra scan.
			byte[] before = readBytes(_comm, _EPC, _page, realFrom, bytesNumber);
			if(before==null)
				return false;
			byte[] toWrite = new byte[before.length+_data.length];
			System.arraycopy(before, 0, toWrite, 0, before.length);
			System.arraycopy(_data, 0, toWrite, before.length, _data.length);
			_from=realFrom;
			_data = toWrite;
			readLength=_data.length;
		}
		
		//complete the last word with the byte already in the transponder
		if (readLength%2 != 0) {
			int add2Even = (readLength/2)+1;
			int realFrom = add2Even<<1;
			int bytesNumber = realFrom-readLength;
			byte[] src1 = readBytes(_comm, _EPC, _page, _from+readLength, bytesNumber);
			if(src1==null)
				return false;
			byte[] toWrite = new byte[realFrom];
			System.arraycopy(_data, 0, toWrite, 0, _data.length);
			System.arraycopy(src1, 0, toWrite, _data.length, src1.length);
			_data = toWrite;
			readLength=_data.length;
		}
		
		//write
		int addr = _from/2;
		byte[] data4Write = new byte[2];
		int n=0;
		do {
			for (int i=0; i<2; i++) {
				if(n<_data.length) {
					data4Write[i] = _data[n++];
				} else {
					data4Write[i] = 0;
					n++;
				}
			}
			if(ISO18000_6_v4.writeWord(_comm, _page, addr, data4Write, _EPC)){
				addr++;
			} else {
				// Writing stops at the first word without an answer. Words written before it stay
				// changed on the transponder.
				return false;
			}
		} while (n < readLength);
		
		return true;
	}
	
	/**
	 * Performs the following operations:<br>
	 * <ol>
	 * <li>Access the correct transponder in the reader-field using the EPC code, authenticating with the password if given.</li>
	 * <li>Complete any bytes to be written in the words with bytes already in the transponder to not lose them.</li>
	 * <li>Write the data word by word.</li>
	 * </ol>
	 * Supported with HF reader for ISO18000_6-C transponders.
	 * <p> 
	 * @param _comm 	The already opened communication interface
	 * @param _EPC 		the EPC code of the transponder to access before writing. If you don't have a code, consider to use {@link #readEPCCodes(CommunicationInterface)} or {@link #readUIIs(CommunicationInterface)}.
	 * @param _page 	The page of the kind of page. The pages are enumerated as follows:
	 * 					<ul>
	 * 					<li>0: reserved pages</li>
	 * 					<li>1: EPC</li> 
	 * 					<li>2: TID</li>
	 * 					<li>3: USER data</li>
	 * 					</ul> 
	 * @param _from 	The starting address to write from
	 * @param _data 	The data to be written to the transponder
	 * @param _password	the password of the transponder (4 bytes). Put <code>null</code> to skip the authentication
	 * @return <code>true</code> on success, <code>false</code> if the write was not successful.
	 * @throws MssException
	 * @see #writeBytes(CommunicationInterface, byte[], int, int, byte[], boolean)
	 */
	public static boolean writeBytes_secure(CommunicationInterface _comm, byte[] _EPC, int _page, int _from, byte[] _data, byte[] _password) throws MssException {
		int readLength = _data.length;
		//Direct commands used: 0x00 select by EPC, 0xA3 authenticate, 0xA1 read, 0xA2 write, 0x01 end the access
		byte[] auth = executeDirectCommand(_comm, (byte) 0x00, _EPC);
		
		if(auth==null) {
			try{
				executeDirectCommand(_comm, (byte) 0x01, null);
			} catch (Exception e2) {
				
			}
			throw new WrongParameterException("Wrong EPC");
		}
		if(_password!=null) {
			try {
				byte[] authPass = new byte[]{auth[0], auth[1], _password[0], _password[1], _password[2], _password[3]};
				auth = executeDirectCommand(_comm, (byte) 0xA3, authPass);
			} catch (Exception e) {
				try{
					executeDirectCommand(_comm, (byte) 0x01, null);
				} catch (Exception e2) {
					
				}
				throw e;
			}
		}
		if(auth==null) {
			try{
				executeDirectCommand(_comm, (byte) 0x01, null);
			} catch (Exception e2) {
				
			}
			throw new CommunicationException();
		}
		
		//Now write authenticated
		try {
		//In case that something needs to be written before, read it first (one word)
		byte[] paramsRT = {auth[0],auth[1], (byte)_page, 0,0,0,0,0,1};
		if (_from%2 != 0) {
			int realFrom = ((_from/2)<<1);// start at the beginning of the word
			paramsRT[3] =(byte)((_from/2)>>24);
			paramsRT[4] =(byte)((_from/2)>>16);
			paramsRT[5] =(byte)((_from/2)>>8);
			paramsRT[6] =(byte)((_from/2));
			//auth keeps the last reply; its first two bytes are used for the write commands
			auth = executeDirectCommand(_comm, (byte) 0xA1, paramsRT);
			if(auth==null)
				return false;
			byte[] toWrite = new byte[1+_data.length];
			// The reply's two leading bytes are skipped. Index 2 is the high byte of the word,
			// which is the byte just before the odd start.
			System.arraycopy(auth, 2, toWrite, 0, 1);
			System.arraycopy(_data, 0, toWrite, 1, _data.length);
			_from=realFrom;
			_data = toWrite;
			readLength=_data.length;
		}
		
		//complete the last word with the byte already in the transponder
		if (readLength%2 != 0) {
			int add2Even = (readLength/2)+1;
			int realFrom = add2Even<<1;
			// This reads the word holding the first byte after the data. Its second byte, at reply
			// index 3, is kept to fill the last word. For example, _from = 4 with 3 bytes reads
			// word 3 and keeps byte 7.
			paramsRT[3] =(byte)((_from+readLength)/2>>24);
			paramsRT[4] =(byte)((_from+readLength)/2>>16);
			paramsRT[5] =(byte)((_from+readLength)/2>>8);
			paramsRT[6] =(byte)((_from+readLength)/2);
			auth = executeDirectCommand(_comm, (byte) 0xA1, paramsRT);
			if(auth==null)
				return false;
			byte[] toWrite = Arrays.copyOf(_data, realFrom);
			System.arraycopy(auth, 3, toWrite, readLength, 1);
			_data = toWrite;
			readLength=_data.length;
		}
		
		//write
		int addr = _from/2;
		// Write params layout: two handle bytes, the page, a 4-byte big-endian word address, the
		// two data bytes, and a trailing 1. The handle comes from the last reply stored in auth.
		paramsRT = new byte[]{auth[0],auth[1], (byte)_page, 0,0,0,0,0,0,1};
		
		int i=0;
		do {
			paramsRT[3] =(byte)(addr>>24);
			paramsRT[4] =(byte)(addr>>16);
			paramsRT[5] =(byte)(addr>>8);
			paramsRT[6] =(byte)(addr);
			
			if(i<_data.length) {
				paramsRT[7] = _data[i];
			} else {
				paramsRT[7] = 0;
			}
			i++;
			if(i<_data.length) {
				paramsRT[8] = _data[i];
			} else {
				paramsRT[8] = 0;
			}
			i++;
			// One word is sent per write command. A missing reply returns false, while the finally
			// block still ends the access and earlier words stay written.
			byte[] written =  executeDirectCommand(_comm, (byte) 0xA2, paramsRT);
			
			//check if correctly written
			if (written != null) {
				addr++;
			} else {
				return false;
			}
		} while (i < readLength);
		} finally {
			//End the access in any case
			try{
				executeDirectCommand(_comm, (byte) 0x01, null);
			} catch (Exception e2) {
				
			}
		}
		
		return true;
	}
	/**
	 * Performs the following operations:<br>
	 * <ol>
	 * <li>Access the correct transponder in the reader-field using the EPC code, authenticating with the password if given.</li>
	 * <li>Write the the PC and EPC portion of the UII</li>
	 * </ol>
	 * Supported with HF reader for ISO18000_6-C transponders.
	 * <p>
	 * <b>Warning:</b> in some cases, modifying the UII can render transponders impossible to write (the EPC might not be written correctly). Try another transponder in this case!
	 * <p> 
	 * @param _comm 	The already opened communication interface
	 * @param _oldEPC  	the EPC code of the transponder to select before writing. If you don't have a code, consider to use {@link #readEPCCodes(CommunicationInterface)} or {@link #readUIIs(CommunicationInterface)}.
	 * @param _newPc 	The 2-bytes new PC control code
	 * @param _newEpc 	The new EPC code to be written. Format must be full words.
	 * @param _password	the password of the transponder (4 bytes). Put <code>null</code> to skip the authentication
	 * @return <code>true</code> if the write was successful.
	 * @throws MssException
	 * @see HelperFunctions
	 */
	public static boolean writeEpc(CommunicationInterface _comm, byte[] _oldEPC, byte[] _newPc, byte[] _newEpc, byte[] _password)  throws MssException {
		//Direct commands used: 0x00 select by EPC, 0xA3 authenticate, 0xA2 write, 0x01 end the access
		byte[] auth = executeDirectCommand(_comm, (byte) 0x00, _oldEPC);
		if(auth==null) {
			try{
				executeDirectCommand(_comm, (byte) 0x01, null);
			} catch (Exception e2) {
				
			}
			throw new WrongParameterException("Wrong EPC");
		}
		if(_password!=null) {
			try {
				byte[] authPass = new byte[]{auth[0], auth[1], _password[0], _password[1], _password[2], _password[3]};
				auth = executeDirectCommand(_comm, (byte) 0xA3, authPass);
			} catch (Exception e) {
				try{
					executeDirectCommand(_comm, (byte) 0x01, null);
				} catch (Exception e2) {
					
				}
				throw e;
			}
		}
		if(auth==null) {
			try{
				executeDirectCommand(_comm, (byte) 0x01, null);
			} catch (Exception e2) {
				
			}
			throw new CommunicationException();
		}
		
		//Write PC
		byte[] paramsRT = {auth[0],auth[1], (byte)1, 0,0,0,0,0,0}; //Write word in address 0x01
		paramsRT[3] =(byte)((1)>>24);
		paramsRT[4] =(byte)((1)>>16);
		paramsRT[5] =(byte)((1)>>8);
		paramsRT[6] =(byte)((1));
		paramsRT[7] = _newPc[0];
		paramsRT[8] = _newPc[1];
		byte[] written = null;
		// Any exception from the PC write is treated like a missing reply. It ends the access and
		// throws CommunicationException.
		try {
			written =  executeDirectCommand(_comm, (byte) 0xA2, paramsRT);
		} catch (Exception e) {}
		//check if correctly written
		if (written == null) {
			try{
				executeDirectCommand(_comm, (byte) 0x01, null);
			} catch (Exception e2) {
				
			}
			throw new CommunicationException();
		}
		
		//write the new EPC, starting at word address 0x02
		int addr = 2;
		int i=0;
		// Two bytes are consumed per word, so _newEpc must be given in full words.
		while (i < _newEpc.length) {
			paramsRT[3] =(byte)(addr>>24);
			paramsRT[4] =(byte)(addr>>16);
			paramsRT[5] =(byte)(addr>>8);
			paramsRT[6] =(byte)(addr);
			paramsRT[7] = _newEpc[i];
			i++;
			paramsRT[8] = _newEpc[i];
			
			written =  executeDirectCommand(_comm, (byte) 0xA2, paramsRT);
			
			//check if correctly written
			if (written != null) {
				addr++;
			} else {
				try{
					executeDirectCommand(_comm, (byte) 0x01, null);
				} catch (Exception e2) {
					
				}
				throw new CommunicationException();
			}
			i++;
		}
		// After the loop, the number of words written must equal half the EPC length. Otherwise
		// the access is ended and CommunicationException is thrown.
		if( (addr-2)!=(_newEpc.length/2)) {
			try{
				executeDirectCommand(_comm, (byte) 0x01, null);
			} catch (Exception e2) {
				
			}
			throw new CommunicationException();
		}
		// The access is ended on success too, and errors from this end command are ignored.
		try{
			executeDirectCommand(_comm, (byte) 0x01, null);
		} catch (Exception e2) {
			
		}
		return true;
	}
}
