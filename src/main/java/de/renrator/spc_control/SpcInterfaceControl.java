package de.renrator.spc_control;

import android.content.Context;

import de.renrator.communication.ANDBLE;
import de.renrator.communication.ANDBT;
import de.renrator.communication.ANDSER;
import de.renrator.communication.ANDSER_ITG600;
import de.renrator.communication.ANDUSB;
import de.renrator.exceptions.MssException;
import de.renrator.functions.RFIDFunctions_v4;
import de.renrator.functions.subfunctions.Reader_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.PortTypeEnum;

import java.util.regex.Pattern;

/**
 * <h1>Main class to provide SPC communication with a reader.</h1>
 * <p>
 * <i>This class supports you with a basic protocol for communicating with a
 * reader over a communication port, such as
 * <ul>
 * <li>Serial Communication (<b><i>ANDSER</i></b>)</li>
 * <li>Bluetooth Communication (<b><i>ANDBT</i></b>)</li>
 * <li>Bluetooth LE Communication (<b><i>ANDBLE</i></b>)</li>
 * <li>USB Communication (<b><i>ANDUSB</i></b>)</li>
 * <li>ITG600 SPC Communication (<b><i>ANDSER_ITG600</i></b>)</li>
 * </ul>
 * </i>
 * You can use a prefix and a suffix string in UTF8 format. They are used to
 * split the received data, which is returned through the
 * SpcInterfaceCallback.
 * </p>
 */
public class SpcInterfaceControl {

    // <editor-fold defaultstate="collapsed" desc="Private">
    // ----------------------------------------------------
    private boolean heartbeatSeen = false;
    /**
     * Used only without protocol. Carries a partial frame from one read to the next and is touched
     * only from the receive thread.
     */
    private String receiveBuffer = "";
    /**
     * Stays -1 until the first heartbeat. Data is not delivered before then anyway, because
     * heartbeatSeen gates it.
     */
    private int readerId = -1;
    /**
     * Not final: closeCommunicationPort sets it to null. Every caller copies it into a local
     * first, so the null check and the call use the same reference.
     */
    private SpcInterfaceCallback callback;
    /**
     * The callback and port name given to the constructor: openCommunicationPort restores the
     * callback after a close and opens this control's own port.
     */
    private final SpcInterfaceCallback givenCallback;
    private final String portName;
    /**
     * Volatile because the caller's thread writes it and the receive thread reads it.
     */
    private volatile boolean closing = false;
    private final CommunicationInterface commInterface;
    private final boolean useProtocol;
    private ReceiveThread receiveThread = null;

    /**
     * Neither may be null, because processData calls length() and indexOf() on them. An empty
     * prefix switches to suffix-only framing.
     */
    private String dataPrefix = ":";
    private String dataSuffix = "@";

    /**
     * Without protocol, bytes are buffered and cut into frames at the prefix and/or suffix. With
     * protocol, each block is one frame. Every frame is tried as a heartbeat first. Other data
     * goes to the callback only after a heartbeat has been seen.
     */
    private void processData(byte[] dataReceived) {

        if (useProtocol == false) {
            //limit the size of receiveBuffer
            if (receiveBuffer.length() > 1.9327352823E09) {
                //drop the oldest data
                receiveBuffer = receiveBuffer.substring(1932735281);
            }
            //Add new received data
            receiveBuffer += new String(dataReceived);
            //If dataPrefix is set, the data is split at the prefix
            if (dataPrefix.length() > 0) {
                // A buffer that holds no prefix at all is discarded (see the else branch), so data
                // before the first prefix is lost.
                if (receiveBuffer.indexOf(dataPrefix) >= 0) {
                    //Split received buffer at dataPrefix
                    String[] splitData = receiveBuffer.split(Pattern.quote(dataPrefix));
                    //If there is only one element just process the data if suffix exists
                    if (splitData.length == 1) {
                        int suffixIndex = splitData[0].indexOf(dataSuffix);
                        // The test is > 0, not >= 0: a suffix at position 0 would give an empty
                        // payload, which is not handled.
                        if (suffixIndex > 0) {
                            //It's a heartbeat --> something else
                            if (!handleHeartbeat(splitData[0].substring(0, suffixIndex))) {
                                //Hmm not a heartbeat, just normal data...
                                if (heartbeatSeen) {
                                    SpcInterfaceCallback currentCallback = callback;
                                    if (currentCallback != null) {
                                        //notify about found data replacing start and end
                                        currentCallback.spcRawDataReceived(new RawDataReceived(readerId, splitData[0].substring(0, suffixIndex)));
                                    }
                                }
                            }
                        }
                    } else {
                        for (int idx = 0; idx < splitData.length; idx++) {
                            // When the buffer begins with the prefix, the split yields an empty
                            // first element, which is skipped.
                            if (idx == 0 && receiveBuffer.startsWith(dataPrefix) && splitData[idx].length() == 0) {
                                //do nothing... Because in first case we have empty element at index 0
                            } else {
                                int suffixIndex = splitData[idx].indexOf(dataSuffix);
                                if (suffixIndex > 0) {
                                    // Removes this element plus one prefix length from the front
                                    // of the buffer, so it is not delivered again on the next
                                    // read.
                                    if (splitData[idx].length() + dataPrefix.length() < receiveBuffer.length()) {
                                        receiveBuffer = receiveBuffer.substring(splitData[idx].length() + dataPrefix.length());
                                    } else {
                                        receiveBuffer = "";
                                    }
                                    //It's a heartbeat --> something else
                                    if (!handleHeartbeat(splitData[idx].substring(0, suffixIndex))) {
                                        //Hmm not a heartbeat, just normal data...
                                        if (heartbeatSeen) {
                                            SpcInterfaceCallback currentCallback = callback;
                                            if (currentCallback != null) {
                                                //notify about found data replacing start and end
                                                currentCallback.spcRawDataReceived(new RawDataReceived(readerId, splitData[idx].substring(0, suffixIndex)));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else //kill dataString
                {
                    receiveBuffer = "";
                }
            } else {
                //Wait for sign (suffix)
                //get next position
                int suffixIndex = receiveBuffer.indexOf(dataSuffix);
                // One pass per complete frame. Text after the last suffix stays in the buffer
                // until more data arrives.
                while (suffixIndex >= 0) {
                    //It's a heartbeat --> something else; an empty frame is only removed
                    if (suffixIndex > 0 && !handleHeartbeat(receiveBuffer.substring(0, suffixIndex))) {
                        //Hmm not a heartbeat, just normal data...
                        if (heartbeatSeen) {
                            SpcInterfaceCallback currentCallback = callback;
                            if (currentCallback != null) {
                                //notify about found data - replacing start and end
                                currentCallback.spcRawDataReceived(new RawDataReceived(readerId, receiveBuffer.substring(0, suffixIndex)));
                            }
                        }
                    }
                    //shorten by received data length
                    if (suffixIndex + dataSuffix.length() < receiveBuffer.length()) {
                        // Example: buffer "AB@CD" with suffix "@": suffixIndex is 2, payload "AB",
                        // and the buffer keeps substring(3) = "CD".
                        receiveBuffer = receiveBuffer.substring(suffixIndex + dataSuffix.length());
                    } else {
                        receiveBuffer = "";
                    }
                    suffixIndex = receiveBuffer.indexOf(dataSuffix);
                }
            }
        } else {
            //Protocol mode: remove prefix and suffix
            //Get string and trim!
            String trimmedOut = new String(dataReceived);
            // Prefix and suffix are removed only when they sit exactly at the start or end.
            // Otherwise the text is passed on unchanged.
            if (dataPrefix.length() > 0) {
                if (trimmedOut.startsWith(dataPrefix)) {
                    trimmedOut = trimmedOut.substring(dataPrefix.length());
                }
            }
            if (dataSuffix.length() > 0) {
                if (trimmedOut.endsWith(dataSuffix)) {
                    trimmedOut = trimmedOut.substring(0, trimmedOut.length() - dataSuffix.length());
                }
            }
            //It's a heartbeat --> something else
            if (!handleHeartbeat(trimmedOut)) {
                // Non-heartbeat data before the first heartbeat is dropped, so no RawDataReceived
                // carries the initial -1 reader ID.
                if (heartbeatSeen) {
                    SpcInterfaceCallback currentCallback = callback;
                    if (currentCallback != null) {
                        currentCallback.spcRawDataReceived(new RawDataReceived(readerId, trimmedOut));
                    }
                }
            }
        }
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="ReceiveThread">
    /**
     * This thread polls the communication port and processes the incoming data.
     */
    final class ReceiveThread extends Thread {

        private SpcInterfaceControl outerControl = SpcInterfaceControl.this;
        /**
         * Cleared by the thread itself, or by openCommunicationPort when a new thread replaces
         * this one.
         */
        volatile boolean running = true;

        private ReceiveThread() {
        }

        @Override
        public final void run() {
            // The loop ends when closing is set, when there is no interface, or once the port is
            // no longer connected. While it is still connecting, it only waits.
            while (running) {
                if (outerControl.closing) {
                    running = false;
                } else if (commInterface == null) {
                    running = false;
                } else if (commInterface.isConnecting()) {
                    try {
                        //check again @ 5 Hz
                        sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else //OK --> start to communication:
                {
                    if (!commInterface.isConnected()) {
                        running = false;
                    } else {
                        byte[] dataReceived = commInterface.receiveOnly(false);
                        if (dataReceived != null) {
                            if (useProtocol) {
                                // Only responses with result byte 0 are used, and only their data
                                // bytes are passed on, so processData never sees the protocol
                                // wrapper.
                                if (RFIDFunctions_v4.mProtocol_v4.getResultByte(dataReceived) == 0) {
                                    //process data received
                                    processData(RFIDFunctions_v4.mProtocol_v4.getDataBytes(dataReceived));
                                }
                            } else {
                                processData(dataReceived);
                            }
                        }
                        // Waits 100 ms after every poll, whether or not data arrived.
                        try {
                            //Run at 10 Hz
                            sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

    }
    //</editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Public">
    // ----------------------------------------------------

    /**
     * This function is used for creating a control to operate a reader via
     * SPC communication without protocol.
     *
     * @param _appContext Context of the currently active Application (module)
     * @param _callback Use the SpcInterfaceCallback interface for retrieving
     * heartbeats and received data.
     * @param _portType Defines which type of communication shall be used
     * (0 = ANDSER, 2 = ANDBT, 4 = ANDUSB, 5 = ANDBLE, 52 = ANDSER_ITG600)
     * @param _portName Defines the name of the port to connect to.
     */
    public SpcInterfaceControl(Context _appContext, SpcInterfaceCallback _callback, int _portType, String _portName) {

        // This constructor always uses no protocol. Otherwise it matches the five-argument
        // constructor.
        this.callback = _callback;
        this.givenCallback = _callback;
        // Also stored in the static field shared by all instances; openCommunicationPort connects
        // to this control's own name.
        GlobalParameters.mPortName = _portName;
        this.portName = _portName;
        this.useProtocol = false;

        // Any other port type throws before commInterface is assigned.
        switch (_portType) {
            case PortTypeEnum.Serial:
                this.commInterface = new ANDSER(_appContext);
                break;
            case PortTypeEnum.Bluetooth:
                this.commInterface = new ANDBT();
                break;
            case PortTypeEnum.USB:
                this.commInterface = new ANDUSB(_appContext);
                break;
            case PortTypeEnum.BluteoothLE:
                this.commInterface = new ANDBLE(_appContext);
                break;
            case PortTypeEnum.Serial_ITG600:
                this.commInterface = new ANDSER_ITG600(_appContext);
                break;
            default:
                throw new IllegalArgumentException("Port Type not supported");
        }
        // The interface's own protocol check is turned off exactly when this control does not
        // unwrap the protocol.
        this.commInterface.setDisableProtocolCheck(!this.useProtocol);
    }

    /**
     * This function is used for creating a control to operate a reader via
     * SPC communication. By default ':' and '@' are used as prefix and
     * suffix of the received data.
     *
     * @param _appContext Context of the currently active Application (module)
     * @param _callback Use the SpcInterfaceCallback interface for retrieving
     * heartbeats and received data.
     * @param _portType Defines which type of communication shall be used
     * (0 = ANDSER, 2 = ANDBT, 4 = ANDUSB, 5 = ANDBLE, 52 = ANDSER_ITG600)
     * @param _portName Defines the name of the port to connect to.
     * @param _useProtocol Use this if you want to automatically remove the
     * protocol from the incoming data.
     */
    public SpcInterfaceControl(Context _appContext, SpcInterfaceCallback _callback, int _portType, String _portName, boolean _useProtocol) {

        // Same setup as the four-argument constructor, except that useProtocol is taken from the
        // argument.
        this.callback = _callback;
        this.givenCallback = _callback;
        GlobalParameters.mPortName = _portName;
        this.portName = _portName;
        this.useProtocol = _useProtocol;

        switch (_portType) {
            case PortTypeEnum.Serial:
                this.commInterface = new ANDSER(_appContext);
                break;
            case PortTypeEnum.Bluetooth:
                this.commInterface = new ANDBT();
                break;
            case PortTypeEnum.USB:
                this.commInterface = new ANDUSB(_appContext);
                break;
            case PortTypeEnum.BluteoothLE:
                this.commInterface = new ANDBLE(_appContext);
                break;
            case PortTypeEnum.Serial_ITG600:
                this.commInterface = new ANDSER_ITG600(_appContext);
                break;
            default:
                throw new IllegalArgumentException("Port Type not supported");
        }
        this.commInterface.setDisableProtocolCheck(!this.useProtocol);
    }

    /**
     * With this function you can set the data prefix Character. Set empty to
     * ignore.
     *
     * @param dataPrefix Data prefix Character (UTF8)
     */
    public void setDataPrefix(String dataPrefix) {
        // Takes effect on the next block the receive thread processes. Data already buffered is
        // split with the new value.
        this.dataPrefix = dataPrefix;
    }

    /**
     * Use this function to get the currently used data prefix Character.
     *
     * @return Data prefix Character (UTF8)
     */
    public String getDataPrefix() {
        return this.dataPrefix;
    }

    /**
     * With this function you can set the data suffix Character. Set empty to
     * ignore.
     *
     * @param dataSuffix Data suffix Character (UTF8)
     */
    public void setDataSuffix(String dataSuffix) {
        this.dataSuffix = dataSuffix;
    }

    /**
     * Use this function to get the currently used data suffix Character.
     *
     * @return Data suffix Character (UTF8)
     */
    public String getDataSuffix() {
        return this.dataSuffix;
    }

    /**
     * With the next function you can get the current status of the
     * communication port...
     *
     * @return Returns true if port is currently open - otherwise false...
     */
    public boolean getIsCommunicationPortOpen() {
        return commInterface.isConnected();
    }

    /**
     * With the next function you can get the current status of the
     * communication port...
     *
     * @return Returns true if port is in the process of opening - otherwise
     * false...
     */
    public boolean getIsCommunicationPortOpening() {
        return commInterface.isConnecting();
    }

    /**
     * Function for opening the communication port...
     */
    public void openCommunicationPort() throws MssException {
        // Reset before connecting, so that the new receive thread does not stop on its first pass
        // after an earlier close.
        closing = false;
        callback = givenCallback;
        commInterface.connect(portName);
        // The old thread is only told to stop and is not joined, so it may finish one more poll
        // alongside the new thread.
        if (receiveThread != null) {
            receiveThread.running = false;
        }
        receiveThread = new ReceiveThread();
        // Started even if the port is still connecting. The thread waits at 200 ms intervals until
        // connecting ends.
        receiveThread.start();
    }

    /**
     * Function for closing the communication port...
     */
    public void closeCommunicationPort() {
        // Cleared before disconnecting, so no callback fires during shutdown.
        // openCommunicationPort restores it.
        callback = null;
        closing = true;
        commInterface.disconnect();
    }
    
    /**
     * With the next function you can get the communication handle...
     *
     * @return The currently used communication Interface handle.
     */
    public CommunicationInterface getCommunicationHandle() {
        return commInterface;
    }

    /**
     * Sends an SPC request to the reader.
     *
     * @param _spcRequest Request string to send
     */
    public void sendSpcRequest(String _spcRequest) throws MssException {

        byte[] outputData;

        // A null or empty request returns without sending anything.
        if (_spcRequest == null) {
            return;
        }
        if (_spcRequest.isEmpty()) {
            return;
        }
        // Encoded with the platform default charset.
        outputData = _spcRequest.getBytes();

        if (useProtocol == true) {
            Reader_v4.sendSpcTrigger(commInterface, outputData);
        } else {
            //put 0x7E before data...
            if (outputData != null) {
                // Without protocol, 0x7E is put in front unless it is already the first byte.
                // Example: "ABC" is sent as 7E 41 42 43.
                if (outputData[0] != 0x7E) {
                    byte[] tempArray = new byte[outputData.length + 1];
                    tempArray[0] = 0x7E;
                    //put data in buffer
                    System.arraycopy(outputData, 0, tempArray, 1, outputData.length);
                    outputData = tempArray;
                }
                //Send...
                commInterface.sendOnly(outputData, false);
            }
        }
    }

    // </editor-fold>    
    // <editor-fold defaultstate="collapsed" desc="Private">
    private boolean handleHeartbeat(String _received) {
        // Accepts "H" or "26S" followed by hex. On success it updates readerId, notifies the
        // callback, sets heartbeatSeen and returns true. Any exception, such as bad hex or a short
        // array, is swallowed, and the text is then treated as data.
        try {
            //Check if the string is a heartbeat
            if (_received.startsWith("H")) {
                byte[] heartbeatBytes = HelperFunctions.hexStrToBytes(_received.substring(1));
                //If the string is HEX try to create ReaderHeartbeat Object
                if (heartbeatBytes != null) {
                    ReaderHeartbeat heartbeat = new ReaderHeartbeat(heartbeatBytes);
                    readerId = heartbeat.getReaderID();
                    SpcInterfaceCallback currentCallback = callback;
                    if (currentCallback != null) {
                        currentCallback.spcReaderHeartbeatReceived(heartbeat);
                    }
                    //Indicate that we have found a heartbeat
                    heartbeatSeen = true;
                    return true;
                }
            }
        } catch (Exception e) {
        }
        // Tried even when the "H" check above threw, so a string failing both checks is treated as
        // normal data.
        try {
            //Check if string is old Heartbeat
            if (_received.startsWith("26S")) {
                byte[] heartbeatBytes = HelperFunctions.hexStrToBytes(_received.substring(3));
                //If the string is HEX try to create ReaderHeartbeat Object
                if (heartbeatBytes != null) {
                    ReaderHeartbeat heartbeat = new ReaderHeartbeat(heartbeatBytes);
                    readerId = heartbeat.getReaderID();
                    SpcInterfaceCallback currentCallback = callback;
                    if (currentCallback != null) {
                        currentCallback.spcReaderHeartbeatReceived(heartbeat);
                    }
                    //Indicate that we have found a heartbeat
                    heartbeatSeen = true;
                    return true;
                }
            }
        } catch (Exception e) {
        }
        //It's not a heartbeat --> something else
        return false;
    }

    // </editor-fold>
}
