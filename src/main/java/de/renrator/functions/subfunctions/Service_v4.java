package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.RFIDFunctions_v4;
import de.renrator.interfaces.CommunicationInterface;

/**
 * This class provides the service commands.</br></br>
 */
public class Service_v4 {

    /*------------------------------------------------------- exeServiceCmd ----*/
    /**
     * This command is transparently sending command parameter to the Reader.<br>
     * And returns the data information received from the Reader.
     *
     * @param  _comm Communication interface used to communicate with the reader
     * @param  _cmdBytes Service command bytes
     * @param  _params Parameter
     *
     * @return Data received from the Reader as response to the given parameters.
     *
     * @throws MssException if an error occurred
     */
    public static byte[] exeServiceCmd(CommunicationInterface _comm,
                                       byte[]             _cmdBytes,
                                       byte[]             _params)
                                           throws MssException
    {
        byte[] com = null;

        // Command code 0xF0 carries the caller's command bytes in the second argument and the
        // parameters in the third. Neither is checked here.
        com = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0xF0,
                                                             _cmdBytes,
                                                             _params,
                                                             null);

        byte[] dat = _comm.sendAndReceive(com,
                                          _comm.isBtInterface(),
                                          false);

        if(dat == null)  throw new CommunicationException();

        if(RFIDFunctions_v4.mProtocol_v4.getResultByte(dat) != 0)
            throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(dat));

        // The caller receives the raw data portion and must interpret it for the command it sent.
        return RFIDFunctions_v4.mProtocol_v4.getDataBytes(dat);
    }

    /** Service command bytes used to request the internal temperature */
    private static final byte[] temperatureCommand = new byte[]{(byte)0x10, (byte)0xFF};

    /*---------------------------------------------- getInternalTemperature ----*/
    /**
     * Returns the internal temperature reported by the reader.
     * The 16-bit value received is divided by 10.
     *
     * @param ci The reader used
     *
     * @return The internal temperature
     *
     * @throws MssException if an error occurred
     */
    public static double getInternalTemperature(CommunicationInterface ci)
                                          throws MssException
    {
        try
        {
            // The temperature request sends two zero parameter bytes after the two command bytes.
            byte[] answer = exeServiceCmd(ci, temperatureCommand, new byte[]{0x00, 0x00});

            // A null data portion is treated like a missing reply.
            if(answer == null) throw new CommunicationException();

            // The first two bytes form an unsigned big-endian value in tenths. Example: 0x01, 0x2C
            // gives 300, which is 30.0. A reply shorter than two bytes raises an array index
            // exception, which is not an MssException and so is not caught below.
            int tenths = ((answer[0] & 0XFF) << 8) | (answer[1] & 0XFF);

            return tenths / 10.0;
        }
        catch (MssException e)
        {
            // Every MssException, reader errors included, becomes a plain CommunicationException,
            // so the reader's error code does not reach the caller.
            throw new CommunicationException();
        }
    }
}
