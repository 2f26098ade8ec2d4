/*
 * Runs a framed request/reply serial link through the EeicLibrary serial device, with a background
 * thread for each stage. connect starts an OpenerThread, which waits for the library, powers the
 * device, turns NFC off, opens the port and then creates a SerialWorker; the SerialWorker's own
 * ReaderThread copies incoming bytes into a growing buffer. Caller methods fill the worker's
 * request fields under its monitor, release m_gate and wait on m_ready with a timeout, while the
 * worker writes the command and assembles and checks the reply into m_InVerified. One shared flag,
 * m_Disconnecting, stops all three loops, and the worker's close powers the device down and turns
 * NFC back on only if it was on at construction.
 */
package de.renrator.communication;

import android.content.Context;
import android.nfc.NfcAdapter;

import com.casioeurope.mis.edt.EDTLibrary;
import com.casioeurope.mis.edt.EeicLibrary;

import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.functions.RFIDFunctions_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.GlobalParameters;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/* Serial communication through the EDT library (com.casioeurope.mis.edt) on the ITG600.
 * Synchronous byte-oriented I/O with framing. */
public class ANDSER_ITG600 implements CommunicationInterface
{
    // private members
    private int m_nTimeOut = 1000;
    /**
     * Set true by the opener and again by the worker's run, and set false when the worker loop
     * ends. It is volatile because caller threads read it.
     */
    private volatile boolean m_Connected = false;
    /**
     * True from the start of connect until the opener reaches its end, whether opening worked, was
     * cancelled or threw.
     */
    private volatile boolean m_bConnecting = false;
    /**
     * Shared stop flag, polled by the opener, worker and reader loops. disconnect and connect set
     * it, and only connect clears it again.
     */
    private volatile boolean m_Disconnecting = false;
    /**
     * When true, replies skip the frame-length, sequence and CRC checks, and whatever bytes have
     * arrived are returned as they are.
     */
    private boolean m_bDisableProtocol = false;

    /**
     * NFC state seen at construction. After the port is closed, NFC is switched back on only when
     * this is true.
     */
    private boolean m_bNfcWasEnabled = false;

    private SerialWorker m_SerialWorker;             // Worker class
    private OpenerThread m_OpenerThread;             // Opens the serial port in the background

    /**
     * A null context, a missing adapter or any exception leaves m_bNfcWasEnabled false, so NFC is
     * then never re-enabled.
     */
    public ANDSER_ITG600(Context _cApplicationContext)
    {
        if (_cApplicationContext != null)
        {
            try
            {
                NfcAdapter cAdapter = NfcAdapter.getDefaultAdapter(_cApplicationContext);
                if (cAdapter != null)
                {
                    m_bNfcWasEnabled = cAdapter.isEnabled();
                }
            }
            catch (Exception ex)
            {
                // Nothing to do
            }
        }
    }

    @Override
    public void connect(String address)
    {
        m_bConnecting = true;
        // Any running worker is stopped as on disconnect, with its reader, before a new opener
        // starts. m_Disconnecting is reset afterwards so the new threads are not stopped at once.
        if (m_OpenerThread != null)
        {
            m_OpenerThread = null;
        }
        if (m_SerialWorker != null)
        {
            m_Disconnecting = true;
            m_SerialWorker.close();
            try
            {
                // Both threads end because m_Disconnecting is set: close releases m_gate so the
                // worker wakes and sees the flag, and the reader's loop checks it after every
                // read. Joining both keeps the old threads off the port before the new opener
                // reopens it.
                m_SerialWorker.join();
                m_SerialWorker.m_ReaderThread.join();
            }
            catch (InterruptedException ex)
            {
                // Nothing to do
            }
            m_SerialWorker = null;
        }
        m_Disconnecting = false;
        m_OpenerThread = new OpenerThread();
        m_OpenerThread.start();
    }

    @Override
    public void disconnect()
    {
        // Returns without waiting for any thread. If no worker exists yet, a running opener sees
        // the flag and closes the port itself.
        m_Disconnecting = true;
        if (m_SerialWorker != null)
        {
            m_SerialWorker.close();
        }
    }

    @Override
    public boolean isBtInterface()
    {
        return false;
    }

    @Override
    public boolean isConnected()
    {
        return m_Connected;
    }

    @Override
    public boolean isConnecting()
    {
        return m_bConnecting;
    }

    @Override
    public int getTimeout()
    {
        return m_nTimeOut;
    }

    @Override
    public void setTimeout(int timeout)
    {
        // Used as the wait for the three-argument sendAndReceive and for receiveOnly, and as the
        // write wait in sendOnly.
        m_nTimeOut = timeout;
    }

    @Override
    public boolean isDTR()
    {
        return true;
    }

    @Override
    public void setDTR()
    {
        // not implemented
    }

    @Override
    public void clearDTR()
    {
        // not implemented
    }

    @Override
    public boolean isRTS()
    {
        return false;
    }

    @Override
    public void setRTS()
    {
        // not implemented
    }

    @Override
    public void clearRTS()
    {
        // not implemented
    }

    @Override
    public void setBaudrate(int nBaudrate)
    {
        // The value is read only when an opener runs, so it takes effect on the next connect.
        GlobalParameters.mBaudrate = nBaudrate;
    }

    @Override
    public void setDisableProtocolCheck(boolean bDisable)
    {
        // Read by the worker on every pass of its reply loop and by verifyInData.
        m_bDisableProtocol = bDisable;
    }

    @Override
    public byte[] sendAndReceive(byte[] cmdToSend,
                                 boolean isBtDevice,
                                 boolean isLegicProt,
                                 int maxWaitTimeMs)
    {
        // Gives null when not connected, when no worker exists, or when no reply passed the checks
        // in time.
        if (m_Connected)
        {
            if (m_SerialWorker != null)
            {
                return m_SerialWorker.transceive(cmdToSend, isBtDevice, isLegicProt, maxWaitTimeMs);
            }
            else
            {
                return null;
            }
        }
        return null;
    }

    @Override
    public byte[] sendAndReceive(byte[] cmdToSend, boolean isBtDevice, boolean isLegicProt)
    {
        if (m_Connected)
        {
            if (m_SerialWorker != null)
            {
                return m_SerialWorker.transceive(cmdToSend, isBtDevice, isLegicProt, m_nTimeOut);
            }
            else
            {
                return null;
            }
        }
        return null;
    }

    @Override
    public void sendOnly(byte[] cmdToSend, boolean isBtDevice)
    {
        if (m_Connected)
        {
            if (m_SerialWorker != null)
            {
                m_SerialWorker.sendOnly(cmdToSend, isBtDevice);
            }
        }
    }

    @Override
    public byte[] receiveOnly(boolean clearInData)
    {
        if (m_Connected)
        {
            if (m_SerialWorker != null)
            {
                // Uses the interface-wide timeout; clearInData decides whether bytes already
                // buffered are thrown away first.
                return m_SerialWorker.receiveOnly(m_nTimeOut, clearInData);
            }
        }
        return null;
    }

    /**
     * Opener class, powers the device and opens the serial port in the background.
     */
    final class OpenerThread extends Thread
    {
        private ANDSER_ITG600 m_ParentITGInterface;
        /**
         * Set by the onLibraryReady callback and polled by run.
         */
        private boolean m_bLibraryReady;

        private OpenerThread()
        {
            m_ParentITGInterface = ANDSER_ITG600.this;
        }

        @Override
        public final void run()
        {
            // A disconnect that came before this thread ran means nothing is opened.
            if (m_ParentITGInterface.m_Disconnecting)
            {
                return;
            }

            try
            {
                // Polls every 50 ms for library readiness. Only a disconnect ends the wait early;
                // bCancelled is set only in that case.
                EeicLibrary.onLibraryReady(() -> m_bLibraryReady = true);
                boolean bCancelled = false;
                while (!m_bLibraryReady)
                {
                    Thread.sleep(50);
                    if (m_ParentITGInterface.m_Disconnecting)
                    {
                        bCancelled = true;
                        break;
                    }
                }
                if (m_ParentITGInterface.m_Disconnecting || bCancelled)
                {
                    return;
                }
                // Only the four listed rates are taken as given; anything else falls back to
                // 57600. For example, 19200 opens at 19200, while 4800 opens at 57600.
                int nBaudrate = 57600;
                switch (GlobalParameters.mBaudrate)
                {
                case 9600:
                    nBaudrate = 9600;
                    break;
                case 19200:
                    nBaudrate = 19200;
                    break;
                case 38400:
                    nBaudrate = 38400;
                    break;
                case 115200:
                    nBaudrate = 115200;
                    break;
                }
                // Repeats setPower with no delay and no limit until the device reports power on.
                while (!EeicLibrary.isPowerOn())
                {
                    EeicLibrary.setPower(true);
                }
                // NFC is switched off before the port is opened; the worker's close or the cancel
                // branch below restores it.
                EDTLibrary.enableNfc(false);
                EeicLibrary.SerialDevice.open(nBaudrate, false, 8, 0, 0);
                // A disconnect that arrived during opening finds no worker to close, so this
                // thread undoes the power and NFC state itself.
                if (m_ParentITGInterface.m_Disconnecting)
                {
                    EeicLibrary.SerialDevice.close();
                    EeicLibrary.setPower(false);
                    if (m_ParentITGInterface.m_bNfcWasEnabled)
                    {
                        EDTLibrary.enableNfc(true);
                    }
                }
                else
                {
                    // The worker constructor already starts the reader thread. m_Connected is set
                    // before the worker thread starts, so a caller may queue a request at once; it
                    // waits on m_gate until the worker takes it.
                    m_ParentITGInterface.m_SerialWorker = new SerialWorker();
                    m_ParentITGInterface.m_Connected = true;
                    m_ParentITGInterface.m_SerialWorker.start(); // start thread
                }
            }
            catch (Exception ex)
            {
                // Nothing to do
            }
            // Reached after success, after a cancel following the library wait, or after an
            // exception. After an exception m_Connected stays false.
            m_ParentITGInterface.m_bConnecting = false;
        }
    }

    /**
     * Worker class, runs background the transceive handler
     */
    final class SerialWorker extends Thread
    {
        // private members
        private byte[] m_InBuffer;             // Inbound data buffer
        /**
         * Null means nothing is written, as in receiveOnly.
         */
        private byte[] m_OutCommand;           // Command
        /**
         * Written by the worker, and read by the caller after its wait on m_ready ends.
         */
        private byte[] m_InVerified;           // Response
        private boolean m_ClearInBuffer;       // Clear buffer before send
        private boolean m_bLegicProtocol;
        private boolean m_bReceiveOnly;
        /**
         * Limits how long the worker's reply loop collects bytes for one request.
         */
        private int m_nTimeOutMs;              // Timeout
        /**
         * When false, the worker releases m_ready right after the write and collects no reply.
         */
        private boolean m_bExpectReply = false; // Expect reply to send command
        private ReaderThread m_ReaderThread;
        /**
         * Fair semaphore starting at zero; each release lets the worker handle one request. close
         * also releases it so the blocked worker wakes and sees the stop flag.
         */
        private final Semaphore m_gate = new Semaphore(0, true);
        /**
         * Released by the worker when a request is finished; callers wait on it with a timeout,
         * and each request first drains any leftover permits.
         */
        private final Semaphore m_ready = new Semaphore(0, true);

        /**
         * runs ReaderThread for to collect serial port input into stream
         */
        final class ReaderThread extends Thread
        {
            /**
             * Volatile so that available can read it without taking InBufLock.
             */
            private volatile int m_InCount;
            /**
             * Starts at 4096 bytes, grows one byte at a time once full, and never shrinks.
             */
            private byte[] m_InStream;
            private SerialWorker m_Parent;
            private final Object InBufLock = new Object();

            private ReaderThread()
            {
                m_InStream = new byte[4096];
                m_Parent = SerialWorker.this;
            }

            @Override
            public final void run()
            {
                // The device is read one byte per call into this one-byte buffer.
                byte[] bLocalBuffer = new byte[1];
                while (!m_Parent.outer().m_Disconnecting)
                {
                    try
                    {
                        // A result of zero or less adds nothing. Exceptions are swallowed, and the
                        // loop ends only when the stop flag is set.
                        int nReadBytes = EeicLibrary.SerialDevice.read(bLocalBuffer, 1);
                        if (nReadBytes > 0)
                        {
                            synchronized (InBufLock)
                            {
                                // Adjust Array size for input buffer
                                if (m_InStream.length < m_InCount+1)
                                {
                                    byte[] temp = new byte[m_InCount+1];
                                    System.arraycopy(m_InStream, 0, temp, 0, m_InCount);
                                    m_InStream = temp;
                                }

                                m_InStream[m_InCount] = bLocalBuffer[0];
                                m_InCount++;
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        // Nothing to do
                    }
                }
            }

            /**
             * Reads the count without the lock, so a byte may arrive just after it is read.
             */
            final int available()
            {
                return m_InCount;
            }

            /**
             * The caller must first check available() > 0. The remaining bytes are shifted left by
             * one, so each call costs a copy of the whole buffer.
             */
            final byte readByte()
            {
                byte Result;
                synchronized (InBufLock)
                {
                    Result = m_InStream[0];
                    m_InCount--;
                    System.arraycopy(m_InStream, 1, m_InStream, 0, m_InCount);
                }
                return Result;
            }

            /**
             * count must not exceed m_InCount. The rest is shifted to the front, so bytes after
             * the first count stay queued in order.
             */
            final byte[] readBytes(int count)
            {
                byte[] Result;
                synchronized (InBufLock)
                {
                    Result = new byte[count];
                    System.arraycopy(m_InStream, 0, Result, 0, count);
                    m_InCount -= count;
                    System.arraycopy(m_InStream, count, m_InStream, 0, m_InCount);
                }
                return Result;
            }
        }

        /**
         * Reading from the port starts here, before the worker thread itself is started.
         */
        private SerialWorker()
        {
            m_InBuffer = new byte[4096];
            m_ClearInBuffer = true;
            m_bLegicProtocol = false;
            m_bReceiveOnly = false;
            m_bExpectReply = false;

            // Start reader thread
            m_ReaderThread = new ReaderThread();
            m_ReaderThread.start();
        }

        @Override
        public final void run()
        {
            m_Connected = true;
            while (!ANDSER_ITG600.this.m_Disconnecting)
            {
                try
                {
                    // Blocks until a caller queues a request or close releases the gate.
                    m_gate.acquire();
                    if (!ANDSER_ITG600.this.m_Disconnecting)
                    {
                        if (m_ClearInBuffer)
                        {
                            // Throws away the stale input counted at this moment; bytes arriving
                            // after the count is taken stay queued.
                            m_ReaderThread.readBytes(m_ReaderThread.m_InCount);
                        }
                        int i;
                        int nInBufLength;
                        byte[] bVerifiedBuffer = null;
                        if (m_OutCommand != null)
                        {
                            if (m_OutCommand.length > 0)
                            {
                                // A null or empty command writes nothing, and then only a reply is
                                // collected.
                                EeicLibrary.SerialDevice.write(m_OutCommand);
                            }
                        }
                        if (!m_bExpectReply)
                        {
                            // done once written
                            m_ready.release();
                            continue;
                        }

                        m_InBuffer[0] = -1;
                        m_InBuffer[1] = -1;
                        m_InBuffer[2] = -1;
                        m_InBuffer[3] = -1;
                        // The reply timeout starts after the write.
                        long bTime = System.currentTimeMillis();
                        i = 0;
                        nInBufLength = -1;
                        // If the time runs out with no accepted frame, m_ready is not released, so
                        // the caller's own wait runs out and it sees a null m_InVerified.
                        do
                        {
                            // With the protocol check off, verifyInData copies any length. A sent
                            // command waits for the first bytes of its answer; a receive-only
                            // request ends on the first pass, with an empty array if nothing has
                            // arrived yet.
                            if (m_bDisableProtocol)
                            {
                                while ((m_ReaderThread.available() > 0))
                                {
                                    m_InBuffer[i] = m_ReaderThread.readByte();
                                    i++;
                                }
                                bVerifiedBuffer = verifyInData(m_InBuffer, i, m_bLegicProtocol, m_bReceiveOnly);
                                if (bVerifiedBuffer != null && (i > 0 || m_OutCommand == null))
                                {
                                    m_InVerified = bVerifiedBuffer;
                                    m_ready.release();
                                    break;
                                }
                                else
                                {
                                    Thread.sleep(10);
                                }
                            }
                            else
                            {
                                //Read 4 bytes to determine Stream length
                                if ((i < 4))
                                {
                                    // The continue jumps to the timeout check, so this header
                                    // stage polls without sleeping.
                                    while ((m_ReaderThread.available() > 0) && i <= 3)
                                    {
                                        m_InBuffer[i] = m_ReaderThread.readByte();
                                        i++;
                                    }
                                    continue;
                                }
                                // Expected total frame length from the 4-byte header. Type 1: byte
                                // 2 = 16 gives 16+3+2 = 21 bytes. Type 2: bytes 2,3 = 0x01,0x02
                                // give 256+2+4 = 262 bytes. Any other first byte in LEGIC mode:
                                // byte 0 = 10 gives 11. Otherwise, when byte 1 is 1: byte 3 = 5
                                // gives 5+4+2 = 11.
                                switch (m_InBuffer[0])
                                {
                                case 1:
                                    nInBufLength = (m_InBuffer[2] & 0xFF) + 3 + 2;
                                    break;
                                case 2:
                                    nInBufLength = (m_InBuffer[2] & 0xFF) << 8;
                                    nInBufLength += (m_InBuffer[3] & 0xFF) + 4;
                                    break;
                                default:
                                    if (m_bLegicProtocol)
                                    {
                                        nInBufLength = (m_InBuffer[0] & 0xFF) + 1;
                                    }
                                    else if (m_InBuffer[1] == 1)
                                    {
                                        nInBufLength = (m_InBuffer[3] & 0xFF) + 4 + 2;
                                    }
                                    else
                                    {
                                        nInBufLength = -1;
                                    }
                                    break;
                                }
                                while (m_ReaderThread.available() > 0)
                                {
                                    // Stops at the frame length, so any later bytes stay queued
                                    // for the next request unless that request clears the input.
                                    if (i == nInBufLength)
                                    {
                                        break;
                                    }
                                    m_InBuffer[i] = m_ReaderThread.readByte();
                                    i++;
                                }
                                // Break from the loop if no response length is detected
                                if (nInBufLength == -1)
                                {
                                    break;
                                }
                                bVerifiedBuffer = verifyInData(m_InBuffer, i, m_bLegicProtocol, m_bReceiveOnly);
                                if (bVerifiedBuffer != null)
                                {
                                    m_InVerified = bVerifiedBuffer;
                                    m_ready.release();
                                    break;
                                }
                                else
                                {
                                    // The frame is incomplete or failed its checks; reading
                                    // resumes after a short pause.
                                    Thread.sleep(10);
                                }
                            }
                        }
                        while ((System.currentTimeMillis() - bTime) < m_nTimeOutMs);
                    }
                    else
                    {
                        // The stop flag was set while waiting on m_gate, which is how close ends
                        // this loop.
                        break;
                    }
                }
                catch (Exception ex)
                {
                    // Any exception ends the worker loop, and m_Connected then drops to false.
                    break;
                }
            }
            m_Connected = false;
        }

        /**
         * Gives a copy of the checked frame, or null while the frame is incomplete or fails a
         * check; on null the run loop keeps reading until its timeout. Unlike the length rule in
         * run, the non-LEGIC fallback here does not require byte 1 to be 1.
         */
        private byte[] verifyInData(byte[] bInData,
                                    int nLength,
                                    boolean bLegicProtocol,
                                    boolean bReceiveOnly)
        {
            byte[] Result = null;
            byte[] InData = null;
            boolean bVerified = false;
            int nInDataRealLength = 0;
            int nInDataLength = 0;
            boolean bExtend = false;
            if (m_bDisableProtocol)
            {
                InData = new byte[nLength];
                System.arraycopy(bInData, 0, InData, 0, nLength);
                return InData;
            }
            else
            {
                // Even the shortest frame needs its four header bytes to compute a length.
                if (nLength < 4)
                {
                    return null;
                }
                switch (bInData[0])
                {
                case 1:
                    nInDataLength = (bInData[2] & 0xFF) + 3 + 2;
                    bExtend = false;
                    break;
                case 2:
                    nInDataLength = ((bInData[2] & 0xFF) << 8) + (bInData[3] & 0xFF) + 4;
                    bExtend = false;
                    break;
                default:
                    if (bLegicProtocol)
                    {
                        nInDataLength = (bInData[0] & 0xFF) + 1;
                    }
                    else
                    {
                        nInDataLength = (bInData[3] & 0xFF) + 4 + 2;
                        bExtend = true;
                    }
                    break;
                }
                if (nInDataLength == 0)
                {
                    return null;
                }
                // More bytes are still due, so null lets the caller keep reading.
                if (nLength < nInDataLength)
                {
                    return null;
                }
                // This frame starts with a prefix byte, which must equal the current v4 sequence
                // number unless the request is receive-only. The prefix is dropped, so an 11-byte
                // frame becomes 10 bytes to check.
                if (bExtend)
                {
                    if (bReceiveOnly || (bInData[0] == RFIDFunctions_v4.mProtocol_v4.getSeqNum()))
                    {
                        nInDataRealLength = nInDataLength - 1;
                        InData = new byte[nInDataRealLength];
                        System.arraycopy(bInData, 1, InData, 0, nInDataRealLength);
                        bVerified = true;
                    }
                }
                else
                {
                    nInDataRealLength = nInDataLength;
                    InData = new byte[nInDataLength];
                    System.arraycopy(bInData, 0, InData, 0, nInDataLength);
                    bVerified = true;
                }
                // The first byte of the remaining data picks the CRC check. Type 2 must also echo
                // the current sequence number in byte 1 unless the request is receive-only. Without
                // a known type, only a LEGIC frame is accepted unchecked.
                if (bVerified && (InData != null))
                {
                    switch (InData[0])
                    {
                    case 1:
                        bVerified = RFIDFunctions_3000.mProtocol_3000.checkCRC(InData);
                        break;
                    case 2:
                        bVerified = RFIDFunctions_v4.mProtocol_v4.checkCRC(InData);
                        if (!bReceiveOnly && (InData[1] != RFIDFunctions_v4.mProtocol_v4.getSeqNum()))
                        {
                            bVerified = false;
                        }
                        break;
                    default:
                        if (!bLegicProtocol)
                        {
                            bVerified = false;
                        }
                        break;
                    }
                }
            }
             // Result stays null unless both the sequence and CRC checks passed.
             if (bVerified)
             {
                 Result = InData;
             }
             return Result;
        }

        /**
         * Synchronized on the worker, so only one request is in flight at a time. It returns the
         * checked reply, or null if nothing valid arrived within nTimeOutMs.
         */
        final byte[] transceive(byte[] OutData,
                                boolean OutIsBT,
                                boolean OutIsLegic,
                                int nTimeOutMs)
        {
            synchronized (this)
            {
                byte[] Result = null;
                if (m_Connected)
                {
                    m_OutCommand = OutData;
                    // A Bluetooth command starting with byte 1 gets the incremented sequence
                    // number appended. For example, a 5-byte command becomes 6 bytes whose last
                    // byte is the new sequence number, which verifyInData then expects in the
                    // reply.
                    if (OutIsBT)
                    {
                        if (OutData[0] == 1)
                        {
                            m_OutCommand = new byte[OutData.length+1];
                            RFIDFunctions_v4.mProtocol_v4.incSeqNum();
                            System.arraycopy(OutData, 0, m_OutCommand, 0, OutData.length);
                            m_OutCommand[OutData.length] = RFIDFunctions_v4.mProtocol_v4.getSeqNum();
                        }
                    }
                    m_bLegicProtocol = OutIsLegic;
                    m_nTimeOutMs = nTimeOutMs;
                    // Input left over from earlier traffic is always dropped before a transceive.
                    m_ClearInBuffer = true;
                    m_bReceiveOnly = false;
                    m_InVerified = null;
                    m_bExpectReply = true;
                    // A permit that a reply left after its caller had given up is dropped first.
                    m_ready.drainPermits();
                    m_gate.release();
                    try
                    {
                        // Whether the wait succeeded is not checked; the result comes only from
                        // m_InVerified. On timeout the worker may still finish later, and its
                        // release is drained by the next request.
                        m_ready.tryAcquire(nTimeOutMs, TimeUnit.MILLISECONDS);
                    }
                    catch (Exception ex)
                    {
                        // Nothing to do
                    }

                    if (m_InVerified != null)
                    {
                        Result = m_InVerified;
                    }
                }
                return Result;
            }
        }

        final void sendOnly(byte[] OutData, boolean OutIsBT)
        {
            synchronized (this)
            {
                if (m_Connected)
                {
                    // sendOnly waits for the write itself, but not for a reply.
                    m_OutCommand = OutData;
                    if (OutIsBT)
                    {
                        if (OutData[0] == 1)
                        {
                            m_OutCommand = new byte[OutData.length+1];
                            RFIDFunctions_v4.mProtocol_v4.incSeqNum();
                            System.arraycopy(OutData, 0, m_OutCommand, 0, OutData.length);
                            m_OutCommand[OutData.length] = RFIDFunctions_v4.mProtocol_v4.getSeqNum();
                        }
                    }
                    // This field is unused when no reply is expected, so zero is only a
                    // placeholder value.
                    m_nTimeOutMs = 0;
                    m_InVerified = null;
                    m_bExpectReply = false;
                    m_ready.drainPermits();
                    m_gate.release();
                    // Returns once the worker has written it, so the next request cannot
                    // replace it
                    try
                    {
                        // Waits up to the interface-wide timeout for the worker's write-done
                        // release.
                        m_ready.tryAcquire(m_nTimeOut, TimeUnit.MILLISECONDS);
                    }
                    catch (Exception ex)
                    {
                        // Nothing to do
                    }
                }
            }
        }

        /**
         * Collects a frame without writing anything and returns it, or null if no valid frame
         * arrives within nTimeOutMs.
         */
        final byte[] receiveOnly(int nTimeOutMs, boolean clearIn)
        {
            synchronized (this)
            {
                byte[] Result = null;
                if (m_Connected)
                {
                    // No command is written; clearIn false keeps bytes already received.
                    // m_bReceiveOnly true skips the sequence-number checks in verifyInData.
                    m_OutCommand = null;
                    m_nTimeOutMs = nTimeOutMs;
                    m_ClearInBuffer = clearIn;
                    m_bReceiveOnly = true;
                    m_InVerified = null;
                    m_bExpectReply = true;
                    m_ready.drainPermits();
                    m_gate.release();
                    try
                    {
                        m_ready.tryAcquire(nTimeOutMs, TimeUnit.MILLISECONDS);
                    }
                    catch (Exception ex)
                    {
                        // Nothing to do
                    }

                    if (m_InVerified != null)
                    {
                        Result = m_InVerified;
                    }
                }
                return Result;
            }
        }

        /**
         * The caller sets m_Disconnecting first, so the reader stops and the worker, woken by the
         * m_gate release, leaves its loop. Exceptions while closing are swallowed so that the
         * release is still reached.
         */
        final void close()
        {
            try
            {
                EeicLibrary.SerialDevice.close();
                EeicLibrary.setPower(false);
                if (m_bNfcWasEnabled)
                {
                    EDTLibrary.enableNfc(true);
                }
            }
            catch (Exception ex)
            {
                // Nothing to do
            }
            m_gate.release();
        }

        /**
         * Lets the reader thread reach the shared stop flag through its parent worker.
         */
        final ANDSER_ITG600 outer()
        {
            return ANDSER_ITG600.this;
        }
    }
}
