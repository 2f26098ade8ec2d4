package de.renrator.tc77_demosoft_uhflegic;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import de.renrator.exceptions.MssException;
import de.renrator.functions.RFIDFunctions;
import de.renrator.functions.subfunctions.ISO14443A_LEGIC40;
import de.renrator.functions.subfunctions.ISO14443A_LEGIC50;
import de.renrator.functions.subfunctions.ISO14443B_LEGIC40;
import de.renrator.functions.subfunctions.ISO14443B_LEGIC50;
import de.renrator.functions.subfunctions.ISO15693_LEGIC40;
import de.renrator.functions.subfunctions.ISO15693_LEGIC50;
import de.renrator.functions.subfunctions.LEGIC_DIRECT_OS40;
import de.renrator.functions.subfunctions.LEGIC_DIRECT_OS50;
import de.renrator.functions.subfunctions.LEGIC_RF_LEGIC40;
import de.renrator.functions.subfunctions.LEGIC_RF_LEGIC50;
import de.renrator.functions.subfunctions.Reader_LEGIC;
import de.renrator.utils.CommandAnswerInfo;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.PortTypeEnum;
import de.renrator.utils.ProtocolTypeEnum;
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.Tlv;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads LEGIC data from badges in a loop. Each pass tries four RF standards in a fixed order and
 * shows the first transponder whose contents can be read. The reader is connected in onStart() and
 * released when the scan thread exits after onStop().
 */
public class LegicActivity extends AppCompatActivity {

    private Button mButtonPauseResume;
    private ProgressBar mProgressBar, mProgressBarConnecting;
    private RFIDFunctions mRfidFunctions;
    private ToneGenerator mToneGenerator;
    private TextView mTextViewLegic_Result;
    private TextView mTextViewLegic_Uid;
    private TextView mTextView_ReaderInfo;

    /**
     * Written on the UI thread by pauseResume() and read by the scan thread, so it is volatile so
     * the scan thread sees each change.
     */
    private volatile boolean mPauseScan = false;

    private ScanThread mScanThread;
    private CheckConnectingReaderThread mCheckConnectingThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legic);

        mButtonPauseResume = findViewById(R.id.legic_buttonPauseResume);
        mButtonPauseResume.setOnClickListener(v -> {
            pauseResume();
        });

        Button buttonClear = findViewById(R.id.legic_buttonClear);
        buttonClear.setOnClickListener(v -> {
            if(mScanThread!=null){
                mScanThread.clearResult();
            }
        });

        mProgressBar = findViewById(R.id.legic_progressBar);

        mTextViewLegic_Result = findViewById(R.id.legic_textViewResult);
        mTextViewLegic_Uid = findViewById(R.id.legic_textViewUid);
        mTextView_ReaderInfo = findViewById(R.id.legic_textViewReaderInfo);

        mProgressBarConnecting = findViewById(R.id.legic_progressBarConnecting);

        // Full volume. The generator is reused for every beep.
        mToneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
    }

    @Override
    protected void onStart() {
        super.onStart();

        connect();
    }

    @Override
    protected void onStop() {
        disconnect();
        super.onStop();
    }

    /**
     * While paused, the scan thread sleeps 500 ms per pass without sending commands, so a resume
     * takes effect within about half a second.
     */
    private void pauseResume() {
        if(mPauseScan) {
            mPauseScan = false;
            mProgressBar.setIndeterminate(true);
            mButtonPauseResume.setText("PAUSE");
        }else{
            mPauseScan = true;
            mProgressBar.setIndeterminate(false);
            mButtonPauseResume.setText("RESUME");
        }
    }

    // build connection to RFID Reader
    private void connect(){
        // A connection that is still being set up is kept, and checked again in case onStop ended
        // its check. Any other existing instance is terminated before a new one replaces it.
        if(mRfidFunctions!=null){
            if(mRfidFunctions.isConnecting()){
                startCheckConnectingThread();
                return;
            }else{
                mRfidFunctions.terminate();
            }
        }

        mProgressBarConnecting.setVisibility(View.VISIBLE);

        mRfidFunctions = new RFIDFunctions(this, PortTypeEnum.USB);
        
        // in this simple example the interface type has been hard-coded
        mRfidFunctions.setInterfaceType(1356);

        // in this simple example the protocol type has been hard-coded
        mRfidFunctions.setProtocolType(ProtocolTypeEnum.Protocol_3000);

        // perform the initialization of the module and then check the connection state in another thread
        try {
            mRfidFunctions.initialize();
            startCheckConnectingThread();
        } catch (MssException e) {
            e.printStackTrace();
            // With a null instance the check thread is not started, so no scan thread runs until
            // the next connect().
            mRfidFunctions = null;
        }
    }

    /**
     * The reader itself is not terminated here. The scan thread does that when its loop ends. If
     * the scan thread never started, the instance is left for the next connect() to terminate.
     */
    private void disconnect(){
        // stop the CheckConnectingThread if it is still running
        if (mCheckConnectingThread != null){
            mCheckConnectingThread.cancel();
            mCheckConnectingThread = null;
        }

        // stop the ScanThread if it is still running
        if (mScanThread != null){
            mScanThread.cancel();
            mScanThread = null;
        }

        // when disconnected stop the waiting circle
        mProgressBar.setIndeterminate(false);
        // remove the Reader Info string
        mTextView_ReaderInfo.setText("");
    }

    // this function starts the scan thread when the RFID reader is connected
    // - in the thread loop read RFIDs until scan thread is stopped
    public void startScanThread(){
        // set waiting circle to run as long as scan thread is running
        mProgressBar.setIndeterminate(true);

        // startScanThread() may be called if the scan thread is already running
        // --> if the scan thread is already running, then stop the scan thread
        if(mScanThread!=null){
            // The replaced thread is only flagged to stop. It can still finish its current pass
            // while the new one starts.
            mScanThread.cancel();
            mScanThread = null;
        }
        mScanThread = new ScanThread();
        mScanThread.start();
    }

    // scans for transponders of all supported standards until cancel() is called
    private class ScanThread extends Thread{
        /**
         * Counts passes that found nothing. It is reset to 0 after a successful read. Once it
         * exceeds 15, the display is cleared and the last UID is forgotten, so the same badge is
         * shown again.
         */
        private int mErrorCount = 0;
        /**
         * UID of the last badge whose contents were read. It suppresses repeated reads while the
         * badge stays on the reader.
         */
        private byte[] mLastUid = null;

        private volatile boolean loop = true;
        // The reader this thread was started with, and the one it terminates at its end. It stands
        // in for the activity's field, which a later connect() replaces.
        private final RFIDFunctions mRfidFunctions = LegicActivity.this.mRfidFunctions;
        @Override
        public void run(){
            ArrayList<byte[]> uidList = new ArrayList<>();
            // Set once, before the loop, so every command in the loop uses the scanning protocol.
            mRfidFunctions.setProtocolType(ProtocolTypeEnum.Protocol_LEGIC);

            boolean forcedOsCheck = false;

            while(loop){
                // check if the field was to long turned off
                // --> if the field was to long turned off then foget the last scanned UID
                if(mErrorCount > 15){
                    clearScanResults();
                    mLastUid = null;
                }

                // check if the reader is still connected
                if(mRfidFunctions.isConnected()){

                    if(mPauseScan){
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }

                    // the reader ID has to be read once before scanning
                    if(!forcedOsCheck){
                        // Only whether an answer arrives matters. Its contents are not used. Until
                        // one arrives, the loop retries without scanning.
                        ReaderIDInfo readerInfo = mRfidFunctions.readReaderID();
                        if(readerInfo != null){
                            forcedOsCheck = true;
                        }
                    }

                    if(!forcedOsCheck){
                        continue;
                    }

                    try {
                        // first of all turn on the field and if it will work proceed with UHF LEGIC reading
                        boolean init = Reader_LEGIC.setApplState(mRfidFunctions.getCommunicationHandle(), (byte)2); //set appl. state to 2  will be used for UHF LEGIC reading
                        if(init){
                            // read all available UHF LEGIC transponder
                            uidList.clear();
                            try{
                                // Protocol_LEGICOS50 selects the OS50 variants of each call. Any other value
                                // uses the OS40 variants.
                                if(GlobalParameters.mProtocolType==ProtocolTypeEnum.Protocol_LEGICOS50){
                                    uidList.addAll(LEGIC_RF_LEGIC50.readUIDs(mRfidFunctions.getCommunicationHandle()));
                                }else{
                                    uidList.addAll(LEGIC_RF_LEGIC40.readUIDs(mRfidFunctions.getCommunicationHandle()));
                                }

                                // Only the first UID of the inventory is used. Other transponders
                                // in the field are ignored this pass.
                                if(!uidList.isEmpty()){
                                    byte[] uid = uidList.get(0); // take the first UID
                                    // if (last scan) -> compare(current scan)
                                    // --> don't store and display result if badge has just been scanned and removed and scanned again
                                    if(mLastUid!=null && (HelperFunctions.compareBytes(mLastUid, uid))){
                                        Reader_LEGIC.setApplState(mRfidFunctions.getCommunicationHandle(), (byte)2); //switch off the field
                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        continue;
                                    }
                                    // clear the old scan result
                                    clearScanResults();
                                    // udpate current UID
                                    updateBadgeUid(HelperFunctions.bytesToHexStr(uid)+" (LEGIC_RF)");
                                    // read full contents of the current transponder
                                    if(readTransponderContents(uid, (byte)0)){
                                        mErrorCount = 0;
                                        mLastUid = uid;
                                        // Skips the remaining standards and the 100 ms pause and
                                        // starts a new pass at once.
                                        continue;
                                    }
                                }
                            } catch (Exception e) {
                                // nothing to do here
                            }
                        }

                        // read all available ISO15693 transponder
                        init = Reader_LEGIC.setApplState(mRfidFunctions.getCommunicationHandle(), (byte)2); //set appl. state to 2  will be used for UHF LEGIC reading
                        if(init){
                            uidList.clear();
                            // An exception from any call in this block skips the rest of it. A
                            // failure during the ISO15693 inventory also skips ISO14443A and
                            // ISO14443B for this pass.
                            try{
                                if(GlobalParameters.mProtocolType==ProtocolTypeEnum.Protocol_LEGICOS50){
                                    uidList.addAll(ISO15693_LEGIC50.readUIDs(mRfidFunctions.getCommunicationHandle()));
                                }else{
                                    uidList.addAll(ISO15693_LEGIC40.readUIDs(mRfidFunctions.getCommunicationHandle()));
                                }

                                if(!uidList.isEmpty()){
                                    byte[] uid = uidList.get(0); // take the first UID
                                    // if (last scan) -> compare(current scan)
                                    // --> don't store and display result if badge has just been scanned and removed and scanned again
                                    if(mLastUid!=null && (HelperFunctions.compareBytes(mLastUid, uid))){
                                        Reader_LEGIC.setApplState(mRfidFunctions.getCommunicationHandle(), (byte)2); //switch off the field
                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        continue;
                                    }
                                    // clear the old scan result
                                    clearScanResults();
                                    // update current UID
                                    updateBadgeUid(HelperFunctions.bytesToHexStr(uid)+" (ISO15693)");
                                    // read full contents of the current transponder
                                    if(readTransponderContents(uid, (byte)1)){
                                        mErrorCount = 0;
                                        mLastUid = uid;
                                        continue;
                                    }
                                }

                                // read all available ISO14443A transponder
                                uidList.clear();
                                if(GlobalParameters.mProtocolType==ProtocolTypeEnum.Protocol_LEGICOS50){
                                    uidList.addAll(ISO14443A_LEGIC50.readUIDs(mRfidFunctions.getCommunicationHandle()));
                                }else{
                                    uidList.addAll(ISO14443A_LEGIC40.readUIDs(mRfidFunctions.getCommunicationHandle()));
                                }

                                if(!uidList.isEmpty()){
                                    byte[] uid = uidList.get(0); // take the first UID
                                    // if (last scan) -> compare(current scan)
                                    // --> don't store and display result if badge has just been scanned and removed and scanned again
                                    if(mLastUid!=null && (HelperFunctions.compareBytes(mLastUid, uid))){
                                        Reader_LEGIC.setApplState(mRfidFunctions.getCommunicationHandle(), (byte)2); //switch off the field
                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        continue;
                                    }
                                    // clear the old scan result
                                    clearScanResults();
                                    // update current UID
                                    updateBadgeUid(HelperFunctions.bytesToHexStr(uid)+" (ISO14443A)");
                                    // read full contents of the current transponder
                                    if(readTransponderContents(uid, (byte)2)){
                                        mErrorCount = 0;
                                        mLastUid = uid;
                                        continue;
                                    }
                                }

                                // read all available ISO14443B transponder
                                uidList.clear();
                                if(GlobalParameters.mProtocolType==ProtocolTypeEnum.Protocol_LEGICOS50){
                                    uidList.addAll(ISO14443B_LEGIC50.readUIDs(mRfidFunctions.getCommunicationHandle()));
                                }else{
                                    uidList.addAll(ISO14443B_LEGIC40.readUIDs(mRfidFunctions.getCommunicationHandle()));
                                }

                                if(!uidList.isEmpty()){
                                    byte[] uid = uidList.get(0); // take the first UID
                                    // if (last scan) -> compare(current scan)
                                    // --> don't store and display result if badge has just been scanned and removed and scanned again
                                    if(mLastUid!=null && (HelperFunctions.compareBytes(mLastUid, uid))){
                                        Reader_LEGIC.setApplState(mRfidFunctions.getCommunicationHandle(), (byte)2); //switch off the field
                                        continue;
                                    }
                                    // clear the old scan result
                                    clearScanResults();
                                    // update current UID
                                    updateBadgeUid(HelperFunctions.bytesToHexStr(uid)+" (ISO14443B)");
                                    // read full contents of the current transponder
                                    if(readTransponderContents(uid, (byte)3)){
                                        mErrorCount = 0;
                                        mLastUid = uid;
                                        // wait 500ms
                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        continue;
                                    }
                                }
                            } catch (Exception e) {
                                // nothing to do here
                            }
                        }

                        // if no transponder was found
                        // --> switch off the field
                        Reader_LEGIC.setApplState(mRfidFunctions.getCommunicationHandle(), (byte)2); //switch off the field

                        // increase the error count because we have not found anything
                        if(mErrorCount<1000) {
                            mErrorCount++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mErrorCount++;
                    }

                    try {
                        // Pause between passes that found nothing readable.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Runs on this thread after cancel(). The reader is released only once the current
            // pass has finished.
            mRfidFunctions.terminate();
        }

        void cancel() {
            loop = false;
        }

        void clearResult() {
            // Pushes the count past 15, so the next pass clears the views and forgets the last
            // UID. The views are not touched from the UI thread directly.
            mErrorCount+= 1000;
        }

        /**
         * Returns true only when data was shown. Any exception, including one from malformed
         * answers, gives false.
         */
        private boolean readTransponderContents(byte[] _uidBytes, byte _rfStd){
            try {
                // fetch FS contents of OS 50
                if(GlobalParameters.mProtocolType==ProtocolTypeEnum.Protocol_LEGICOS50){
                    // select TXP and check type
                    Tlv selectTlv = new Tlv((byte) 0x00, new byte[]{_rfStd, 0x00, 0x00, 0x00});
                    CommandAnswerInfo cai = LEGIC_DIRECT_OS50.select(mRfidFunctions.getCommunicationHandle(), selectTlv.getTlvByteArray());
                    // A select answer with result 0 goes down the segment path. Any other result
                    // retries the select with the third byte set to 1 and reads raw blocks.
                    if(cai.getResult() == 0){
                        int txpType = getTxpTypeAndUpdateStatus(cai.getData());
                        // A type of 0xA0 or above, including the 0xFF returned for an unrecognised
                        // answer, ends with false without reading.
                        if(txpType<0xA0){
                            cai = LEGIC_DIRECT_OS50.searchSegment(mRfidFunctions.getCommunicationHandle(),(byte)0x00, (byte)0x00, null); // automatic selecting the default segment
                            if(cai.getResult() == 0){
                                cai = LEGIC_DIRECT_OS50.read(mRfidFunctions.getCommunicationHandle(),0,(byte)0x07);
                                // Sent whether or not the read succeeded.
                                Reader_LEGIC.setApplState(mRfidFunctions.getCommunicationHandle(), (byte)2); //set appl. state to 2  will be used for UHF LEGIC reading
                                if(cai.getResult() == 0) {
                                    // The first byte of the read answer is dropped. An empty
                                    // answer gives a negative size here, which the catch turns
                                    // into false.
                                    byte[] result = new byte[cai.getData().length-1];
                                    System.arraycopy(cai.getData(),1,result,0,result.length);
                                    updateFileSystemData(result);
                                    return true;
                                }
                            }
                        }
                    }else{
                        selectTlv = new Tlv((byte) 0x00, new byte[]{_rfStd, 0x00, 0x01, 0x00});
                        cai = LEGIC_DIRECT_OS50.select(mRfidFunctions.getCommunicationHandle(), selectTlv.getTlvByteArray());
                        if(cai.getResult() == 0){
                            byte[] result = new byte[0];
                            // Keeps reading blocks until at least 7 bytes are collected. It can
                            // overshoot: if each block carried 4 bytes, two blocks give 8 bytes.
                            for(byte blockPointer = 0; result.length < 7;blockPointer++){
                                // The last two bytes are placeholders that setIsoCrc overwrites.
                                byte[] transparent = new byte[]{0x02, 0x20, blockPointer, 0x00, 0x00};
                                setIsoCrc(transparent);
                                Tlv envelopeTlv = new Tlv((byte) 0x00, transparent);
                                CommandAnswerInfo envelopeAnswer = LEGIC_DIRECT_OS50.envelope(mRfidFunctions.getCommunicationHandle(), envelopeTlv.getTlvByteArray());
                                if(envelopeAnswer.getResult() != 0) break;
                                byte[] tlvData = envelopeAnswer.getData();
                                // Index 1 of the answer is a status byte. Any nonzero value ends
                                // the loop with the bytes collected so far.
                                if(tlvData[1]!=0) break;
                                // For an 8-byte answer this leaves 4 data bytes.
                                int len = tlvData.length-2-2; // exclude 02 00 with index 0-1 and crc at the end
                                byte[] blockData = new byte[len];
                                System.arraycopy(tlvData,2,blockData,0,blockData.length);

                                // The array grows by a copy per block. That is fine for the few
                                // blocks needed to reach 7 bytes.
                                result = Arrays.copyOf(result, result.length+blockData.length);
                                System.arraycopy(blockData,0,result,result.length-blockData.length, blockData.length);
                            }

                            if(result.length>=7) {
                                updateHexData(result);
                                return true;
                            }
                        }
                    }
                }
                // fetch FS contents of OS 40
                else{
                    // select TXP and check type
                    CommandAnswerInfo cai = LEGIC_DIRECT_OS40.selectTxp(mRfidFunctions.getCommunicationHandle(), _rfStd, (byte)0x00, (byte)0x00, (byte)0x00);
                    if(cai.getResult() == 0){
                        int txpType = getTxpTypeAndUpdateStatus(cai.getData());
                        if(txpType<0xA0){
                            cai = LEGIC_DIRECT_OS40.searchSegment(mRfidFunctions.getCommunicationHandle(),(byte)0x00, (byte)0x00, null); // automatic selecting the default segment
                            if(cai.getResult() == 0){
                                cai = LEGIC_DIRECT_OS40.read(mRfidFunctions.getCommunicationHandle(), 0, (byte)7);
                                Reader_LEGIC.setApplState(mRfidFunctions.getCommunicationHandle(), (byte)2); //set appl. state to 2  will be used for UHF LEGIC reading
                                if(cai.getResult() == 0) {
                                    byte[] result = new byte[cai.getData().length-1];
                                    System.arraycopy(cai.getData(),1,result,0,result.length);
                                    updateFileSystemData(result);
                                    return true;
                                }
                            }
                        }
                    }else{
                        cai = LEGIC_DIRECT_OS40.selectTxp(mRfidFunctions.getCommunicationHandle(), _rfStd, (byte)0x00, (byte)0x01, (byte)0x00);
                        if(cai.getResult() == 0){

                            byte[] result = new byte[0];
                            for(byte blockPointer = 0; result.length < 7;blockPointer++){
                                // The UID is passed so the block read addresses this transponder.
                                // A null answer ends the loop.
                                byte[] blockData = ISO15693_LEGIC40.readBlock(mRfidFunctions.getCommunicationHandle(), blockPointer, _uidBytes);
                                if(blockData==null) break;
                                result = Arrays.copyOf(result, result.length+blockData.length);
                                System.arraycopy(blockData,0,result,result.length-blockData.length, blockData.length);
                            }

                            if(result.length>=7) {
                                updateHexData(result);
                                return true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // nothing to do here
            }
            return false;
        }

        /**
         * Overwrites the last two bytes of the frame with a CRC over all preceding bytes. The
         * frame must have at least two bytes reserved for it.
         */
        private void setIsoCrc(byte[] frame){
            int crc = 0xffff;
            // Bitwise CRC with start value 0xFFFF, processing the least significant bit first.
            for (int i = 0, bh; i < frame.length-2; i++) {
                crc ^= frame[i] & 0xff;
                for (bh = 0; bh < 8; bh++) {
                    if ((crc & 0x01)!=0) {
                        crc = (crc >> 1) ^ 0x8408;
                    } else {
                        crc = crc >> 1;
                    }
                }
            }
            // The complemented value is stored low byte first.
            crc = ~crc;
            frame[frame.length-2] = (byte)(crc & 0xFF);
            frame[frame.length-1] = (byte)((crc >> 8) & 0xFF);
        }
    }

    /**
     * Answers longer than two bytes must start with 00 03 and carry the type at index 2. Answers
     * of one or two bytes carry it at index 0. Null, empty or mismatched answers return 0xFF.
     */
    private int getTxpTypeAndUpdateStatus(byte[] _selectTxpBytes){
        if(_selectTxpBytes!=null){
            if(_selectTxpBytes.length>2){
                if(_selectTxpBytes[0]==0x00 && _selectTxpBytes[1]==0x03){
                    // Adding 0x100 and dropping the first digit gives two hex digits. For example,
                    // 0x0A gives "10a", then "0a", then " - 0A)".
                    final String uidStrEnd = " - "+ Integer.toString((_selectTxpBytes[2] & 0xFF) + 0x100, 16).substring(1).toUpperCase()+")";
                    new Handler(Looper.getMainLooper()).post(
                            new Runnable() {
                                public void run() {
                                    String uidStr = mTextViewLegic_Uid.getText().toString();
                                    // The check keeps the suffix from being appended twice.
                                    // Removing ")" first turns "0102 (ISO15693)" into "0102
                                    // (ISO15693 - 0A)".
                                    if(!uidStr.endsWith(uidStrEnd)){
                                        uidStr = uidStr.replace(")","");
                                        uidStr+=uidStrEnd;
                                        mTextViewLegic_Uid.setText(uidStr);
                                    }
                                }
                            });
                    return _selectTxpBytes[2]&0xFF;
                }
            }else if(_selectTxpBytes.length>0){
                final String uidStrEnd = " - "+ Integer.toString((_selectTxpBytes[0] & 0xFF) + 0x100, 16).substring(1).toUpperCase()+")";
                new Handler(Looper.getMainLooper()).post(
                        new Runnable() {
                            public void run() {
                                String uidStr = mTextViewLegic_Uid.getText().toString();
                                if(!uidStr.endsWith(uidStrEnd)){
                                    uidStr = uidStr.replace(")","");
                                    uidStr+=uidStrEnd;
                                    mTextViewLegic_Uid.setText(uidStr);
                                }
                            }
                        });
                return _selectTxpBytes[0]&0xFF;
            }
        }
        return 0xFF;
    }

    /**
     * Needs at least 4 bytes. A shorter array makes getLong() throw, and the caller turns that
     * into a failed read.
     */
    private void updateFileSystemData(byte[] _legicFsBytes){
        // the first 4 bytes, padded to a long, are shown as a decimal number
        ByteBuffer bb = ByteBuffer.allocate(_legicFsBytes.length + 4).put(new byte[]{0,0,0,0}).put(_legicFsBytes);
        ((Buffer) bb).position(0);
        StringBuilder sb = new StringBuilder();
        // The four zero bytes make the big-endian long equal to the first four data bytes read as
        // an unsigned value. For example, 00 00 01 02 gives 258.
        sb.append(bb.getLong());
        sb.append(" | ");
        // the remaining bytes are shown as hex
        for(int i=4; i<_legicFsBytes.length; i++) {
            sb.append(Integer.toString((_legicFsBytes[i] & 0xFF) + 0x100, 16).substring(1).toUpperCase());
        }
        final String badgeIdString = sb.toString();

        // Called from the scan thread, so the view, beep and vibration are posted to the main
        // thread.
        new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    public void run() {
                        mTextViewLegic_Result.setText(badgeIdString);
                        playBeep();
                        vibrate();
                    }
                });
    }

    /**
     * Shows each byte as two uppercase hex digits followed by a space, including after the last
     * byte.
     */
    private void updateHexData(byte[] _rawData){
        StringBuilder sb = new StringBuilder();
        for(byte b:_rawData) {
            sb.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1).toUpperCase());
            sb.append(" ");
        }
        final String hexDataString = sb.toString();

        new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    public void run() {
                        mTextViewLegic_Result.setText(hexDataString);
                        playBeep();
                        vibrate();
                    }
                });
    }

    /**
     * Posted because it is called from the scan thread. It replaces any type suffix added earlier.
     */
    private void updateBadgeUid(String _uidHex){
        new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    public void run() {
                        mTextViewLegic_Uid.setText(_uidHex);
                    }
                });
    }

    /**
     * Clears both views on the main thread. Posts are handled in order, so a clear posted before a
     * new UID cannot erase it.
     */
    private void clearScanResults(){
        new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    public void run() {
                        mTextViewLegic_Result.setText("");
                        mTextViewLegic_Uid.setText("");
                    }
                });
    }

    private void playBeep(){
        mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
    }

    private void vibrate(){
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            if (Build.VERSION.SDK_INT >= 26) {
                // vibrate(long) is deprecated since API 26
                v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(500);
            }
        }
    }

    // this thread checks if the RFID Reader has been connected and displays connection state information to the user
    // - if reader connection was not successful, an error notice is displayed to the user and the activity is finished
    // - else info about disconnected reader gets removed from view
    //   and the scan thread is started
    private class CheckConnectingReaderThread extends Thread{
        /**
         * Kept separately so that a later connect() replacing mRfidFunctions does not change which
         * instance this thread checks.
         */
        private final RFIDFunctions rfidFunctions;
        private volatile boolean loop = true;

        CheckConnectingReaderThread(RFIDFunctions _rfidFunctions){
            super();

            rfidFunctions = _rfidFunctions;
        }


        @Override
        public void run(){
            while(loop) {
                // Polls every 200 ms until the connection attempt has ended, successfully or not.
                if(rfidFunctions.isConnecting()) {
                    // wait for reader connection thread to finish
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                // Shown even when the reader then turns out not to be connected.
                connectProgressUpdate("Module attached...");

                boolean readerIsConnected = false;
                int countTries = 1;
                if (rfidFunctions.isConnected()) {
                    // Retries every 200 ms until the reader answers or the thread is cancelled.
                    // There is no upper limit on the attempts.
                    while (loop) {
                        try {
                            ReaderIDInfo readerInfo = rfidFunctions.readReaderID();
                            if (readerInfo != null) {
                                readerInfoFound(readerInfo);
                                readerIsConnected = true;
                                break;
                            }

                            Thread.sleep(200);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        connectProgressUpdate("Trying... " + countTries);
                        countTries += 1;
                    }
                }

                // a cancelled check counts as a failed connection
                connectFinished(loop && readerIsConnected);


                // this thread is only for one time use: so stop checking
                cancel();
            }
        }

        void cancel() {
            loop = false;
        }
    }

    public void startCheckConnectingThread(){
        // if for some reason this function is called and the CheckConnectingThread is still running, stop it
        if(mCheckConnectingThread!=null) {
            mCheckConnectingThread.cancel();
            mCheckConnectingThread = null;
        }

        // Uses the instance created by the current connect(). It must be called after
        // mRfidFunctions is assigned.
        mCheckConnectingThread = new CheckConnectingReaderThread(mRfidFunctions);
        mCheckConnectingThread.start();
    }

    public void connectProgressUpdate(final String _status) {
        new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    public void run() {
                        // Status text is wrapped in parentheses, for example "(Trying... 3)".
                        mTextView_ReaderInfo.setText(String.format("(%s)", _status));
                    }
                });
    }

    public void readerInfoFound(final ReaderIDInfo _readerInfo){
        new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    public void run() {
                        String readerInfo = _readerInfo.getReaderID() + " - HW: " + _readerInfo.getHwInfo();
                        readerInfo += " - FW: " + _readerInfo.getFwInfo();
                        mTextView_ReaderInfo.setText(readerInfo);
                    }
                });
    }

    public void connectFinished(final boolean _readerIsConnected){
        new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    public void run() {
                        mProgressBarConnecting.setVisibility(View.GONE);

                        if(_readerIsConnected){
                            startScanThread();
                        }else{
                            Toast.makeText(getApplicationContext(), "Could not connect to RFID Reader!", Toast.LENGTH_LONG).show();
                            // The activity ends on any failed or cancelled connection check. The
                            // reader info view is emptied as well.
                            finish();
                            mTextView_ReaderInfo.setText("");
                        }
                    }
                });
    }
}
