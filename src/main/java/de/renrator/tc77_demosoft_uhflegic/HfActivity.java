/*
 * Drives an HF tag scan screen for a USB-attached reader. onStart builds and initializes an
 * RFIDFunctions object and starts CheckConnectingReaderThread, which waits for the link, reads the
 * reader ID with retries and then calls connectFinished. On success, connectFinished starts
 * ScanThread, which calls identify() in a loop and passes each result to scanSuccess. scanSuccess
 * counts repeats per UID hex string in mTagListObject and posts row additions or updates to the
 * main looper, so list index i always matches layout child i. onStop cancels both threads and
 * terminates the reader.
 */
package de.renrator.tc77_demosoft_uhflegic;

import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import de.renrator.exceptions.MssException;
import de.renrator.functions.RFIDFunctions;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.PortTypeEnum;
import de.renrator.utils.ProtocolTypeEnum;
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.SystemMaskEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class HfActivity extends AppCompatActivity {

    private ProgressBar mProgressBarConnecting;
    private ProgressBar mProgressBar;
    private Button mButtonPauseResume;
    private ScrollView mScrollViewHf;
    private LinearLayout mRootScanLayoutHf;
    private TextView mTextViewHf_Count;
    private TextView mTextView_ReaderInfo;

    /**
     * Written on the UI thread by the pause and clear buttons and read by ScanThread on each pass,
     * hence volatile.
     */
    private volatile boolean mPauseScan = false;

    // HashMap with tags found:
    ArrayList<HashMap<String, Object>> mTagListObject = new ArrayList<>();
    // RFID functions for communicating with the reader
    private RFIDFunctions mRfidFunctions;
    // ScanThread:
    private ScanThread mScanThread;
    private CheckConnectingReaderThread mCheckConnectingThread;
    private ToneGenerator mToneGenerator;

    /**
     * Runs once per connect. It polls every 200 ms until the reader stops connecting, then reports
     * the outcome through connectFinished and cancels itself so the outer loop ends.
     */
    private class CheckConnectingReaderThread extends Thread {

        private volatile boolean loop = true;
        private final RFIDFunctions rfidFunctions;

        CheckConnectingReaderThread(RFIDFunctions _rfidFunctions) {
            rfidFunctions = _rfidFunctions;
        }

        @Override
        public void run() {

            int countTries = 1;

            while (loop) {
                if (!rfidFunctions.isConnecting()) {
                    //Module ready...
                    connectProgressUpdate("Module attached...");

                    if (rfidFunctions.isConnected()) {
                        //Get the readerID in a loop until it is read or the thread is cancelled
                        ReaderIDInfo readerInfo;
                        // Retries readReaderID until it returns info or cancel() is called. A null
                        // result waits 500 ms, but an exception skips the sleep and retries at
                        // once. Each failed try shows "Trying... n", with n starting at 1.
                        while (loop) {
                            try {
                                readerInfo = rfidFunctions.readReaderID();
                                if (readerInfo != null) {
                                    //Show the reader information
                                    readerInfoFound(readerInfo);
                                    break;
                                } else {
                                    //Wait 500 MS before retry...
                                    Thread.sleep(500);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            connectProgressUpdate("Trying... " + countTries);
                            countTries++;
                        }

                        // loop is still true only after the break on a successful read; false
                        // means disconnect() cancelled the thread, and connectFinished(false) then
                        // closes the activity.
                        if (loop) {
                            connectFinished(true);
                        } else {
                            connectFinished(false);
                        }
                    } else {
                        connectFinished(false);
                    }
                    cancel();
                } else {
                    try {
                        //check again @ 5 Hz
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        void cancel() {
            loop = false;
        }
    }

    /**
     * Keeps its own reader reference, so disconnect() clearing the activity field cannot cause a
     * null dereference mid-loop. cancel() only sets a flag, so a running identify() call completes
     * first.
     */
    private class ScanThread extends Thread {
        private volatile boolean loop = true;
        // The reader this thread was started with. It stands in for the activity's field, which
        // disconnect() clears; without a reader the thread ends at once.
        private final RFIDFunctions mRfidFunctions = HfActivity.this.mRfidFunctions;

        ScanThread() {
        }

        @Override
        public void run() {

            // While the reader is not connected the loop keeps re-checking until cancelled.
            while (loop && mRfidFunctions != null) {
                if (mRfidFunctions.isConnected()) {
                    if (mPauseScan) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    try {
                        byte[] scanResult = mRfidFunctions.identify();
                        // A result that arrives after a pause or clear began is dropped, so the
                        // list is never filled while the clear button empties it.
                        if (mPauseScan) {
                            continue;
                        }
                        scanSuccess(scanResult);

                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            }
        }

        void cancel() {
            loop = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hf);

        // Configure Push buttons
        mButtonPauseResume = findViewById(R.id.hf_buttonPauseResume);
        mButtonPauseResume.setOnClickListener(v -> pauseResume());

        Button buttonClear = findViewById(R.id.hf_buttonClear);
        buttonClear.setOnClickListener(v -> {
            // True when scanning was running before the click, so only then is the pause lifted
            // after clearing; a user pause stays in force.
            boolean pauseWasOn = !mPauseScan;
            mPauseScan = true;
            // The list is emptied between two scan results, and the rows after those that the
            // scan thread has already posted, so list and rows stay in step.
            synchronized (HfActivity.this) {
                //Empty List
                mTagListObject.clear();
                //Empty Layout
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Runs on the main thread after any row posts the scan thread queued earlier.
                    // The count shows the list size at run time, normally 0.
                    while (mRootScanLayoutHf.getChildCount() > 0) {
                        mRootScanLayoutHf.removeViewAt(0);
                    }
                    mTextViewHf_Count.setText(String.format(Locale.getDefault(), "%d", mTagListObject.size()));
                });
            }
            if (pauseWasOn) {
                mPauseScan = false;
            }
        });

        //init the progress bar
        mProgressBar = findViewById(R.id.hf_progressBar);
        mScrollViewHf = findViewById(R.id.hf_scrollView);

        //find the layout where to add Text views to
        mRootScanLayoutHf = findViewById(R.id.hf_linear_layoutScanRoot);

        //Text view showing the number of tags found
        mTextViewHf_Count = findViewById(R.id.hf_textViewCount);

        mTextView_ReaderInfo = findViewById(R.id.hf_textViewReaderInfo);

        mProgressBarConnecting = findViewById(R.id.hf_progressBarConnecting);

        //Audio interface
        mToneGenerator = new ToneGenerator(
                AudioManager.STREAM_NOTIFICATION,
                ToneGenerator.MAX_VOLUME);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Connect to the reader
        connect();
    }

    @Override
    protected void onStop() {

        disconnect();
        super.onStop();
    }

    /**
     * Toggles the flag read by ScanThread; the indeterminate progress bar doubles as the
     * "scanning" indicator.
     */
    private void pauseResume() {

        if (mPauseScan) {
            mPauseScan = false;
            mProgressBar.setIndeterminate(true);
            mButtonPauseResume.setText("PAUSE");
        } else {
            mPauseScan = true;
            mProgressBar.setIndeterminate(false);
            mButtonPauseResume.setText("RESUME");
        }
    }

    /**
     * If a previous reader is still connecting, nothing is changed. Otherwise any old reader is
     * terminated before a new one is built. If initialize() throws, the field is cleared, no check
     * thread starts and the connecting bar stays visible.
     */
    private void connect() {
        if (mRfidFunctions != null) {
            if (mRfidFunctions.isConnecting()) {
                return;
            }
            mRfidFunctions.terminate();
        }
        mProgressBarConnecting.setVisibility(View.VISIBLE);

        // Create RFID functions object for the reader
        mRfidFunctions = new RFIDFunctions(this, PortTypeEnum.USB);
        mRfidFunctions.setInterfaceType(1356);
        mRfidFunctions.setProtocolType(ProtocolTypeEnum.Protocol_LEGIC);
        mRfidFunctions.setSystemMask(SystemMaskEnum.GROUP_ISO15693 | SystemMaskEnum.GROUP_IID_G
                | SystemMaskEnum.GROUP_LEGIC_UID | SystemMaskEnum.GROUP_ISO14443A);
        try {
            // Initialize RFID-Interface:
            mRfidFunctions.initialize();
            startCheckConnectingThread();
        } catch (MssException e) {
            e.printStackTrace();
            mRfidFunctions = null;
        }
    }

    /**
     * Called from onStop. Threads are only flagged to stop, and the scan thread keeps its own
     * reader reference, so clearing the field here is safe for it.
     */
    private void disconnect() {
        if (mCheckConnectingThread != null) {
            mCheckConnectingThread.cancel();
            mCheckConnectingThread = null;
        }
        if (mScanThread != null) {
            mScanThread.cancel();
            mScanThread = null;
        }
        if (mRfidFunctions != null) {
            mRfidFunctions.terminate();
            mRfidFunctions = null;
        }
        mProgressBar.setIndeterminate(false);
        mTextView_ReaderInfo.setText("");
    }

    //open scan Second Thread
    public void startScanThread() {

        mProgressBar.setIndeterminate(true);

        // Replaces any running scan thread so only one calls identify() at a time.
        if (mScanThread != null) {
            mScanThread.cancel();
            mScanThread = null;
        }
        //Start Scanning thread
        mScanThread = new ScanThread();
        mScanThread.start();
    }

    // Process scan result:
    private synchronized void scanSuccess(byte[] _scanResult) {

        // Synchronized on the activity, the same lock the clear button takes, so a clear never
        // lands between the list change and its row post. A null result gives no beep and no row.
        if (_scanResult == null) {
            return;
        }
        playBeep();

        boolean tagFoundInList = false;
        //Getting UID-Hex-String out of the return bytes
        String uidStr = HelperFunctions.bytesToHexStr(_scanResult);
        //search through tag list, if tag already found:
        if (mTagListObject.isEmpty() == false) {
            // Linear search by UID. Example: the first scan of "A1B2" adds an entry with Counter 1
            // as row 0; a second scan finds it at i = 0, sets Counter to 2 and calls
            // updateItemFound(0, 2).
            for (int i = 0; i < mTagListObject.size(); i++) {
                HashMap<String, Object> tempHash = mTagListObject.get(i);
                String listUii = (String) tempHash.get("UID");
                if (listUii != null && listUii.compareTo(uidStr) == 0) {
                    //Increase Tag Counter and update the item in the list
                    int itemCount = (int) tempHash.get("Counter");
                    itemCount++;//new count
                    tempHash.put("Counter", itemCount);
                    updateItemFound(i, itemCount);
                    tagFoundInList = true;
                    break;
                }
            }
        }

        // The entry is added to the list before its row is posted, so list index and row index
        // agree once the post runs.
        if (tagFoundInList == false) {

            //Create a new list entry
            HashMap<String, Object> tempHash = new HashMap<>();
            tempHash.put("UID", uidStr);
            tempHash.put("Counter", 1);

            //First add to list of objects:
            mTagListObject.add(tempHash);

            //Second add visual item using UI-thread...
            addNewItem(uidStr, mTagListObject.size());
        }
    }

    /**
     * Builds a row with count "1". The total shown is the list size passed in at call time, not
     * read when the post runs.
     */
    private void addNewItem(final String _uii, final int _totalNumTagsFound) {
        try {
            new Handler(Looper.getMainLooper()).post(() -> {
                // --- Display View --- //
                ConstraintLayout constraintLayout = (ConstraintLayout) getLayoutInflater().inflate(
                        R.layout.hftagitem, null, false);
                TextView countTextView = (TextView) constraintLayout.getViewById(R.id.hfitem_count);
                countTextView.setText("1");
                if (_uii != null && _uii.isEmpty() == false) {
                    TextView uiiTextView = (TextView) constraintLayout.getViewById(R.id.hfitem_name);
                    uiiTextView.setText(_uii);
                }

                // Add view
                mRootScanLayoutHf.addView(constraintLayout);

                mTextViewHf_Count.setText(String.format(Locale.getDefault(), "%d", _totalNumTagsFound));

                //Scroll down
                mScrollViewHf.post(() -> mScrollViewHf.smoothScrollTo(0, mScrollViewHf.getBottom()));
            });
        } catch (Exception ignore) {
        }
    }

    private void updateItemFound(final int _itemNum, final int _scanCount) {

        try {
            new Handler(Looper.getMainLooper()).post(() -> {
                // Get the row view
                ConstraintLayout constraintLayout = (ConstraintLayout)
                        mRootScanLayoutHf.getChildAt(_itemNum);
                // The row can be missing if the list was cleared, or if the add post has not yet
                // run.
                if (constraintLayout == null)//check if View is NULL
                    return;

                TextView countTextView = (TextView) constraintLayout.getViewById(R.id.hfitem_count);
                countTextView.setText(String.format(Locale.getDefault(), "%d", _scanCount));

                TextView blinkTextView = (TextView) constraintLayout.getViewById(R.id.hfitem_blink);
                if (blinkTextView != null) {
                    animateViewBackgroundColorBlink(blinkTextView, Color.GREEN, 50);
                }

            });
        } catch (Exception ignore) {

        }
    }

    /**
     * Shows the color at once, fades alpha to 0.5 over _duration ms, then resets the background to
     * transparent.
     */
    private void animateViewBackgroundColorBlink(final TextView _view, final int _color, int _duration) {

        _view.setBackgroundColor(_color);
        _view.animate().setDuration(_duration).alpha(.5f).withEndAction(() -> _view.setBackgroundColor(Color.TRANSPARENT));
    }

    private void playBeep() {
        mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
    }

    /**
     * Hands the thread the current reader. Any earlier check thread is only flagged to stop, not
     * waited for.
     */
    public void startCheckConnectingThread() {
        if (mCheckConnectingThread != null) {
            mCheckConnectingThread.cancel();
            mCheckConnectingThread = null;
        }
        mCheckConnectingThread = new CheckConnectingReaderThread(mRfidFunctions);
        mCheckConnectingThread.start();
    }

    public void connectProgressUpdate(String _status) {

        //Now write to main activity...
        new Handler(Looper.getMainLooper()).post(() -> mTextView_ReaderInfo.setText(String.format("(%s)", _status)));
    }

    /**
     * Posted to the main looper because it is called from CheckConnectingReaderThread.
     */
    public void readerInfoFound(ReaderIDInfo _readerInfo) {
        //Now write to main activity...
        new Handler(Looper.getMainLooper()).post(() -> {
            String readerInfo = _readerInfo.getReaderID() + " - HW: ";
            readerInfo += _readerInfo.getHwInfo() + " - FW: " + _readerInfo.getFwInfo();

            mTextView_ReaderInfo.setText(readerInfo);
        });
    }

    /**
     * Runs on the main thread, so startScanThread can touch views. On failure the activity
     * finishes, and its onStop then runs disconnect().
     */
    public void connectFinished(final boolean _connected) {
        new Handler(Looper.getMainLooper()).post(() -> {
            mProgressBarConnecting.setVisibility(View.GONE);
            if (_connected) {
                startScanThread();
            } else {
                Toast.makeText(getApplicationContext(), "Could not connect to RFID Reader!", Toast.LENGTH_LONG).show();
                finish();
                mTextView_ReaderInfo.setText("");
            }
        });
    }
}
