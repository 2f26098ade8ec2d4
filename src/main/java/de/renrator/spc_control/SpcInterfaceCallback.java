package de.renrator.spc_control;

// <editor-fold defaultstate="collapsed" desc="CallbackInterface">

/**
 * Callback-interface to enabling listening to the communication traffic from
 * the SpcReader.
 */
public interface SpcInterfaceCallback {

    /**
     * Override me if you want to get information about Heartbeats.
     * @param _heartbeatReceived ReaderHeartbeat object.
     */
    public void spcReaderHeartbeatReceived(ReaderHeartbeat _heartbeatReceived);

    /**
     * Override me if you want to get information about received data.
     * @param _dataReceived RawDataReceived object.
     */
    public void spcRawDataReceived(RawDataReceived _dataReceived);
      
}
// </editor-fold>
