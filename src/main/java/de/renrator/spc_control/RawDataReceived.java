package de.renrator.spc_control;

// <editor-fold defaultstate="collapsed" desc="RawDataReceived">

/**
 * Class to deliver received data to the host.
 */
public class RawDataReceived {

    private final int readerId;
    private final String dataReceived;

    /**
     * Package-private, so only classes in this package create instances. The reader ID is whatever
     * SpcInterfaceControl last took from a heartbeat.
     */
    RawDataReceived(int _readerID, String _dataReceived) {
        readerId = _readerID;
        dataReceived = _dataReceived;
    }

    /**
     * This function returns the reader-ID.
     *
     * @return ReaderID as integer.
     */
    public int getReaderID() {
        return readerId;
    }

    /**
     *
     * @return String with the payload received.
     */
    public String getDataReceived() {
        return dataReceived;
    }
}
// </editor-fold>
