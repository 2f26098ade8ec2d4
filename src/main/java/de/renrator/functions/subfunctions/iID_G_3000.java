package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDGroup_3000;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.TagParameters;
import de.renrator.utils.TagTypesEnum;

/**
 * This class provides the iID G commands.</br></br>
 */
public class iID_G_3000 {

    /*----------------------------------------------------------- readROC ----*/
    /**
     * This command reads the ROC information of the tag in the RF area.</br>
     * On success the global tag type is set accordingly.
     *
     * @param  _comm Communication interface used to communicate with the reader
     *
     * @return Data received from the Reader as response to the given 'ROC' tag command,
     *         or null if no tag answered.
     *
     * @throws MssException if an error occurred
     */
    public static byte[] readROC(CommunicationInterface _comm)
                                    throws MssException
    {
        byte[] com = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_G_ReadROC, null, null, null);
        byte[] dat = _comm.sendAndReceive(com,
                                          _comm.isBtInterface(),
                                          false);

        if(dat == null)  throw new CommunicationException();

        // A successful ROC read sets the global tag type to IIDG as a side effect. readBlock16,
        // readBytes and writeBytes all consult that global.
        if(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat) == 0)
        {
            // set tag type:
            GlobalParameters.mTagType = TagTypesEnum.IIDG;

            return RFIDFunctions_3000.mProtocol_3000.getDataBytes(dat);
        }
        if(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat) == 0x24)
            return null;

        throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat));
    }

    /*------------------------------------------------------------ readBlock16 ----*/
    /**
     * This command reads a data block of one tag.</br>
     *
     * @param  _comm Communication interface used to communicate with the reader
     * @param  _mode Mode Byte. For tag type IIDH bit 3 (0x08) is always set.
     * @param _address Block Address
     *
     * @return If successful it provides the read data block, null if no tag answered.
     *
     * @throws MssException if an error occurred
     */
    public static byte[] readBlock16(CommunicationInterface _comm,
                                     byte               _mode,
                                     byte               _address)
                                            throws MssException
    {
        byte[] param = {_mode, _address};
        // For tag type IIDH, bit 0x08 is forced into the mode byte. Other types send the caller's
        // mode unchanged.
        if(GlobalParameters.mTagType == TagTypesEnum.IIDH && (param[0] & 0x08) == 0)
            param[0] |= 0x08;
        byte[] com = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_G_ReadBlock16, null, param, null);
        byte[] dat = _comm.sendAndReceive(com,
                                   _comm.isBtInterface(),
                                   false);

        if(dat == null)  throw new CommunicationException();

        if(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat) == 0)
            return RFIDFunctions_3000.mProtocol_3000.getDataBytes(dat);

        // Result 0x24 means no tag answered and maps to null. Any other nonzero result throws.
        if(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat) == 0x24)
            return null;

        throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat));
    }
    
    /*------------------------------------------------------- writeBlock16 ----*/
    /**
     * This command writes one block of data to the memory of a tag.</br></br>
     *
     * @param  _comm Communication interface used to communicate with the reader
     * @param  _mode Mode Byte. For tag type IIDH bit 3 (0x08) is always set.
     * @param _address Block Address
     * @param _data Data Block to write
     *
     * @return If successful it returns 'true', 'false' if no tag answered
     *
     * @throws MssException if an error occurred
     */
    public static boolean writeBlock16(CommunicationInterface _comm,
                                       byte               _mode,
                                       byte               _address,
                                       byte[]             _data)
                                              throws MssException
    {
        byte[] param = {_mode, _address};
        if(GlobalParameters.mTagType == TagTypesEnum.IIDH && (param[0] & 0x08) == 0)
            param[0] |= 0x08;
        byte[] com = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_G_WriteBlock16,
                                                                        null,
                                                                        param,
                                                                        _data);
        byte[] dat = _comm.sendAndReceive(com,
                                   _comm.isBtInterface(),
                                   false);

        if(dat == null)  throw new CommunicationException();

        if(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat) == 0)
            return true;

        // Only result 0x24 yields false. Every other nonzero result throws.
        if(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat) == 0x24)
            return false;

        throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat));
    }

    /*-------------------------------------------------------- setLockBit ----*/
    /**
     * This command sets the lock bit for the given block address.</br></br>
     *
     * @param  _comm Communication interface used to communicate with the reader
     * @param  _address Block Address Byte
     *
     * @return If successful it returns 'true', 'false' if no tag answered
     *
     * @throws MssException if an error occurred
     */
    public static boolean setLockBit(CommunicationInterface _comm,
                                     byte              _address)
                                             throws MssException
    {
        byte[] param = {_address};
        byte[] com   = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_G_SetLockBit,
                                                                          null,
                                                                          param,
                                                                          null);
        byte[] dat = _comm.sendAndReceive(com,
                                          _comm.isBtInterface(),
                                          false);

        if(dat == null)  throw new CommunicationException();

        if(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat) == 0)
            return true;

        if(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat) == 0x24)
            return false;

        throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat));
    }

    /*------------------------------------------------------- readBytes ----*/
    /**
     * This function reads a given count of bytes to an array and returns the array.</br>
     * It considers the address of the first memory block of the tag type.</br></br>
     *
     * @param _comm Communication interface used to communicate with the reader
     * @param _UID UID of the tag to read, must be the UID of the one tag that is in field
     * @param _from First byte to read
     * @param _count Bytes count
     *
     * @return If successful it returns the array of read bytes.</br>
     *         If no tag is found or a block can not be read it returns null.
     *
     * @throws MssException if an error occurred
     */
    public static byte[] readBytes(CommunicationInterface _comm,
                                   byte[]                 _UID,
                                   int                  _from,
                                   int                  _count)
                                        throws MssException
    {
        /* create array that keeps read bytes   */
        byte[] res = new byte[_count];
        byte[] dat;
        int cntBytes = 0;
        int blockAddress;
        byte mode = 0;
        int index;

        // check if given UID is correct:
        byte[] uid = PICO_3000.readUID(_comm);

        // With no tag in the field, the method returns null before any block is read.
        if(uid == null)
            return null;

        // The UID must match the tag in the field byte for byte. A mismatch is a parameter error,
        // not a null result.
        if(_UID.length != uid.length)
            throw new WrongParameterException("Wrong UID");

        for(int i = 0; i < _UID.length; i++)
            if(_UID[i] != uid[i])
                throw new WrongParameterException("Wrong UID");

        // Block length and first-block offset depend on the global tag type, so that type must
        // already be set when this runs.
        TagParameters pars = new TagParameters(GlobalParameters.mTagType);

        /* number of leading bytes of the first block to skip  */
        if((_from % pars._iblocklength) != 0)
            index = _from % pars._iblocklength;
        else
            index = 0;

        // Example: block length 4, offset 2, _from 10 gives block address 4. Two leading bytes of
        // that block are skipped.
        blockAddress = (_from / pars._iblocklength) + pars._offset;
        // As a do-while, this reads at least one block even when _count is 0. The result is then
        // an empty array.
        do
        {
            // For tag type IIDH, addresses above 124 are reduced by 124 and bit 0x40 is set in the
            // mode byte before the block is read, as for writing.
            if(GlobalParameters.mTagType == TagTypesEnum.IIDH)
            {
                if((mode & 0x08) != 0)
                    mode |= 0x08;
                if(blockAddress > 124)
                {
                    blockAddress -= 124;
                    if((mode & 0x40) == 0)
                        mode |= 0x40;
                }
            }
            // read one tag block with offset:
            dat = iID_G_3000.readBlock16(_comm,
                                  (byte)(0x00 | mode),
                                  (byte)blockAddress);
            if(dat != null)
            {
                // Bit 0x10 records that at least one block was read. It is also sent in the mode
                // byte of every later read.
                mode |= 0x10;

                // save read bytes, skipping the leading bytes of the first block:
                for(int i = 0; i < dat.length; i++)
                {
                    if(index > 0)
                    {
                        index--;
                    }
                    else
                    {
                        // Bytes beyond _count from the last block are counted but not stored.
                        // Example: _count 5 with 4-byte blocks reads 8 bytes and keeps 5.
                        if(cntBytes < res.length)
                            res[cntBytes] = dat[i];
                        cntBytes++;
                    }
                }
                // The address advances only on success, so a failed block is requested again.
                blockAddress++;
            }
            else
            {
                /* failure before any successful access: give up   */
                if((mode & 0x10) == 0)
                {
                    // If the very first block fails, the method returns null and stores nothing.
                    return null;
                }
                /* retry once with the mode byte reset, keeping the page bit of a reduced address */
                mode &= 0x40;
            }

        }
        while(cntBytes < _count);
        // while there are more bytes to read:

        return res;
    }

    /*------------------------------------------------------- writeBytes ----*/
    /**
     * This command writes an array of bytes to the memory of a tag.</br></br>
     *
     * <p>If the data does not start or end at a block boundary, the missing bytes
     * of the first and last block are read first so that whole blocks are written.</p>
     *
     * @param _comm Communication interface used to communicate with the reader
     * @param _UID UID of the tag to write, must be the UID of the one tag that is in field
     * @param _from Address of the first byte to write
     * @param _data Data that shall be written
     * @param _bLock if true, the lock bit of each written block is set
     *
     * @return If successful it returns 'true'
     *
     * @throws MssException if an error occurred
     */
    public static boolean writeBytes(CommunicationInterface _comm,
                                     byte[]                 _UID,
                                     int                  _from,
                                     byte[]                 _data,
                                     boolean                _bLock)
                                         throws MssException
    {
        // num starts as the data length. After a leading overlay it also includes the prepended
        // bytes, and the end check below uses that total.
        int num = _data.length;
        int lastblock;
        byte[] dat;
        byte[] temp;

        // check if given UID is correct:
        byte[] uid = PICO_3000.readUID(_comm);

        if(uid == null)
            return false;

        if(_UID.length != uid.length)
            throw new WrongParameterException("Wrong UID");

        for(int i = 0; i < _UID.length; i++)
            if(_UID[i] != uid[i])
                throw new WrongParameterException("Wrong UID");

        TagParameters pars = new TagParameters(GlobalParameters.mTagType);

        /* compute overscan blocks   */
        if((_from % pars._iblocklength) != 0)
        {
            /*  block shift need to be done - Read overlay start    */
            lastblock = pars._iblocklength;
            // This reads the bytes from the block start up to _from. Example: block length 4,
            // _from 6 reads 2 bytes at address 4.
            temp = readBytes(_comm, _UID, (_from / lastblock) * lastblock, _from - (_from / lastblock) * lastblock);

            if(temp == null)
                return false;

            /*  read all data bytes incl. overlay bytes and append data array   */
            num = temp.length + _data.length; // length word
            // Continuing the example, 5 data bytes become 7 bytes starting at address 4.
            dat = new byte[num];
            System.arraycopy(temp, 0, dat, 0, temp.length);
            System.arraycopy(_data, 0, dat, temp.length, _data.length);

            /*  new start address and data array   */
            _data = dat;
            _from = (_from / lastblock) * lastblock;
        }
        /* compute number of end overscan bytes  */
        if((num % pars._iblocklength) != 0)
        {
            /*  block shift need to be done - Read overlay end     */
            lastblock = ((num / pars._iblocklength) +1) * pars._iblocklength;
            // Continuing the example with num 7 and block length 4, lastblock is 8. One byte is
            // read at address 11, giving two whole blocks.
            dat = readBytes(_comm, _UID, _from + num, lastblock - num);

            if(dat == null)
                return false;

            /*  read all data bytes incl. overlay bytes and append data array   */
            temp = new byte[lastblock];
            System.arraycopy(_data, 0,temp, 0,        _data.length);
            System.arraycopy(dat,   0,temp, _data.length, dat.length);

            /*  new number and data array    */
            num = lastblock;
            _data = temp;
        }

        /*  here is always a multiple of block length and at a block boundary     */
        int blockAddress = _from / pars._iblocklength + pars._offset;
        lastblock = pars._iblocklength; // block data length
        // num is reused here as the read index into the aligned data.
        num = 0;
        temp = new byte[lastblock]; // prepare next block
        byte mode = 0;

        while (num < _data.length)
        {
            /*  copy one block  */
            for(int j = 0; j < lastblock; j++)
            {
                // data is available:
                if(num < _data.length)
                    temp[j] = _data[num];
                else
                    temp[j] = 0;

                num++;
            }

            /*  write block  */
            if(GlobalParameters.mTagType == TagTypesEnum.IIDH)
            {
                if((mode & 0x08) != 0)
                    mode |= 0x08;
                if(blockAddress > 124)
                {
                    /* correct address and set bit 0x40      */
                    blockAddress -= 124;
                    // For tag type IIDH, addresses above 124 are reduced by 124 and bit 0x40 is set
                    // in the mode byte. Bit 0x40 stays set, also for a retry.
                    if((mode & 0x40) == 0)
                        mode |= 0x40;
                }
            }
            // writeBlock16 also forces bit 0x08 for tag type IIDH.
            if(writeBlock16(_comm,
                            (byte)(0x00 | mode),
                            (byte)blockAddress,
                            temp
                            ))
            {
                mode |= 0x10;
                // Each block is locked right after it is written. A false result from setLockBit
                // does not stop the loop.
                if(_bLock)
                    setLockBit(_comm, (byte)blockAddress);
                blockAddress++;
            }
            else
            {
                /* failure before any successful access: give up   */
                if((mode & 0x10) == 0)
                {
                    // If the very first block write fails, the method returns false and writes
                    // nothing.
                    return false;
                }
                /* retry the same block once with the mode byte reset, keeping the page bit of a
                   reduced address */
                num -= lastblock;
                mode &= 0x40;
            }
        }
        // while there are more bytes to write:

        return true;
    }
}
