package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDGroup_3000;

/**
 * This class provides the transparent commands.</br></br>
 */
public class Transparent_3000 {

    /*------------------------------------------------------------- execute ----*/
    /**
     * This command is transparently sending the given bytes through the reader
     * and returns the data information received.</br></br>
     *
     * @param  _comm Communication interface used to communicate with the reader
     * @param  _ctl control byte
     * @param  _modulation modulation byte
     * @param  _txCRC transmit CRC byte
     * @param  _rxCRCCheck receive CRC check byte
     * @param  _waitRec wait for reception byte
     * @param  _recTimeout reception timeout byte
     * @param  _params additional parameter bytes (only the first two are used)
     * @param  _transpData data to be sent transparently
     *
     * @return Data received as response to the given parameters.
     *
     * @throws MssException if an error occurred
     */
  public static byte[] execute(CommunicationInterface _comm,
                               byte   _ctl,
                               byte   _modulation,
                               byte   _txCRC,
                               byte   _rxCRCCheck,
                               byte   _waitRec,
                               byte   _recTimeout,
                               byte[] _params,
                               byte[] _transpData
                               )
                                       throws MssException
  {
      // The parameter block is always eight bytes: six fixed fields and two optional bytes.
      // Missing optional bytes are sent as 0x00, and bytes after the second are ignored.
      byte[] param = {_ctl, _modulation, _txCRC, _rxCRCCheck, _waitRec, _recTimeout, 0x00, 0x00};
      if(_params != null){
          if(_params.length > 0)
              param[6] = _params[0];
          if(_params.length > 1)
              param[7] = _params[1];
      }
      byte[] com   = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.Transparent_RC663, null, param, _transpData);
      byte[] dat   = null;

      try
      {
          // A reader error keeps its code for the caller; any other exception in this block
          // becomes a CommunicationException.
          dat = _comm.sendAndReceive(com, _comm.isBtInterface(), false);
          if(dat != null){
              if(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat) == 0)
                  return RFIDFunctions_3000.mProtocol_3000.getDataBytes(dat);
              else throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat));
          }
      }
      catch(ReaderErrorException ex)
      {
          throw ex;
      }
      catch(Exception ex)
      {
          // any other error is reported as a communication error
          ex.printStackTrace();
      }
      // This is reached on a null reply or after any other caught exception.
      throw new CommunicationException();
  }
}
