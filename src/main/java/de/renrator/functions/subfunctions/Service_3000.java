package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDGroup_3000;

/**
 * This class provides the service commands.</br></br>
 */
public class Service_3000 {
    /*-------------------------------------------------------------- enable ----*/
    /**
     * This command enables the flash operations.</br></br>
     *
     * @param  _comm Communication interface used to communicate with the reader
     *
     * @return True if the flash operation has been enabled
     *
     * @throws MssException if an error occurred
     * @see #disable(CommunicationInterface)
     */
    public static boolean enable(CommunicationInterface _comm)
                                                throws MssException
    {
        // Parameter byte 0x01 selects enabling on command 0xEB. disable sends the same command
        // with 0x00, so the two methods differ only in this byte and in the fourth argument.
        byte[] param = {(byte)0x01};
        byte[] com = null;
        // These fixed bytes go in the fourth argument of getCommandToSend. disable passes null
        // there, so only the enable request carries them.
        byte[] sec = {(byte)0x23, (byte)0x24, (byte)0x25, (byte)0x26};

        com = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.Service, null, param, sec);

        byte[] dat = _comm.sendAndReceive(com, _comm.isBtInterface(), false);

        // A null reply means no answer arrived. It is reported as a CommunicationException, kept
        // apart from errors the reader itself returns.
        if(dat == null)  throw new CommunicationException();

        // Any nonzero result byte is passed on as a reader error with that code. The method never
        // returns false: every failure is an exception.
        if(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat) != 0)
            throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat));

        return true;
    }

    /*------------------------------------------------------------- disable ----*/
    /**
     * This command disables the flash operations.</br></br>
     *
     * @param  _comm Communication interface used to communicate with the reader
     *
     * @return True if the flash operation has been disabled
     *
     * @throws MssException if an error occurred
     * @see #enable(CommunicationInterface)
     */
    public static boolean disable(CommunicationInterface _comm)
                                                throws MssException
    {
        byte[] param = {(byte)0x00};
        byte[] com = null;

        com = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.Service, null, param, null);

        byte[] dat = _comm.sendAndReceive(com,
                                          _comm.isBtInterface(),
                                          false);

        if(dat == null)  throw new CommunicationException();

        if(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat) != 0)
            throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat));

        return true;
    }

    /*---------------------------------------------------------- flashErase ----*/
    /**
     * This command erase one flash page
     * with the given the address to the flash page.</br></br>
     *
     * @param  _comm Communication interface used to communicate with the reader
     * @param  _pageNr address to the flash page
     *
     * @return If successful it returns 'true'.
     *
     * @throws MssException if an error occurred
     */
    public static boolean flashErase(CommunicationInterface _comm, int _pageNr)
                                                         throws MssException
    {
        byte[] param = new byte[4];
        byte[] com   = null;
        byte[] dat   = null;

        // Sub-command 0x03 of command 0xEC selects erase. flashUpdate uses 0x00 and flashReadPage
        // 0x01 on the same command code.
        param[0] = 0x03;
        // The page number is sent as 24 bits, most significant byte first, and bits above 23 are
        // dropped. Example: 0x012345 gives 0x01, 0x23, 0x45.
        param[1] = (byte)(_pageNr >> 16);
        param[2] = (byte)(_pageNr >> 8);
        param[3] = (byte)_pageNr;

        com = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.FlashAccess, null, param, null);

        // Only the erase call passes a fourth argument, 1000, to sendAndReceive. The other service
        // commands use the three-argument form.
        dat = _comm.sendAndReceive(com,
                                   _comm.isBtInterface(),
                                   false,
                                   1000);

        if(dat == null)  throw new CommunicationException();

        if(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat) != 0)
            throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat));

        return true;
    }

    /*--------------------------------------------------------- flashUpdate ----*/
    /**
     * This command write one flash page line with the given the address
     * to the flash page and the corresponding line.</br></br>
     *
     * @param  _comm Communication interface used to communicate with the reader
     * @param  _lineAddress address to the flash page line to write
     * @param  _data data to be written in the line
     *
     * @return If successful it returns 'true'.
     *
     * @throws MssException if an error occurred
     */
    public static boolean flashUpdate(CommunicationInterface _comm,
                                      int                _lineAddress,
                                      byte[]             _data)
                                               throws MssException
    {
        byte[] param = new byte[4];
        byte[] com   = null;

        param[0] = 0x00;
        // The line address uses the same 24-bit big-endian layout as the page number. An address
        // above 0xFFFFFF loses its upper bits.
        param[1] = (byte)(_lineAddress >> 16);
        param[2] = (byte)(_lineAddress >> 8);
        param[3] = (byte)_lineAddress;

        // The line data is passed in the fourth argument, the slot where enable puts its fixed
        // bytes.
        com = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.FlashAccess, null, param, _data);

        byte[] dat = _comm.sendAndReceive(com,
                                          _comm.isBtInterface(),
                                          false);

        if(dat == null)  throw new CommunicationException();

        if(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat) != 0)
            throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat));

        return true;
    }

    /*------------------------------------------------------- flashReadPage ----*/
    /**
     * This command reads one data page line with the given the address
     * to the data page.</br></br>
     *
     * @param  _comm Communication interface used to communicate with the reader
     * @param  _pageNr address to the flash page
     *
     * @return If successful it returns the data of the flash page.
     *
     * @throws MssException if an error occurred
     */
    public static byte[] flashReadPage(CommunicationInterface _comm,
                                       int                _pageNr)
                                               throws MssException
    {
        byte[] param = new byte[5];
        byte[] com   = null;
        byte[] dat   = null;

        param[0] = 0x01;
        param[1] = (byte)(_pageNr >> 16);
        param[2] = (byte)(_pageNr >> 8);
        param[3] = (byte)_pageNr;
        // Only the read request carries this fifth parameter byte, 0x80. Erase and update send
        // four parameter bytes.
        param[4] = (byte)0x80;

        com = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.FlashAccess, null, param, null);

        dat = _comm.sendAndReceive(com,
                                   _comm.isBtInterface(),
                                   false);

        if(dat == null)  throw new CommunicationException();

        if(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat) != 0)
            throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat));

        // Only the data portion of the reply is returned, without the result byte.
        return RFIDFunctions_3000.mProtocol_3000.getDataBytes(dat);
    }

    /*------------------------------------------------------------ setSleep ----*/
    /**
     * This command sets the reader mode to sleep
     * with the given byte.</br></br>
     *
     * @param  _comm Communication interface used to communicate with the reader
     * @param  _sleepmode sleep mode byte sent to the reader
     *
     * @return If successful it returns 'true' when the command was given correct.
     *
     * @throws MssException if an error occurred
     */
    public static boolean setSleep(CommunicationInterface _comm,
                                   byte               _sleepmode)
                                           throws MssException
    {
        // The sleep mode byte is sent to the reader unchecked, so any value reaches the reader.
        byte[] param = {_sleepmode};
        byte[] com   = null;
        byte[] sec   = null;

        com = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.SleepOn, null, param, sec);

        byte[] dat = _comm.sendAndReceive(com,
                                          _comm.isBtInterface(),
                                          false);

        if(dat == null)  throw new CommunicationException();

        if(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat) != 0)
            throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat));

        return true;
    }
}
