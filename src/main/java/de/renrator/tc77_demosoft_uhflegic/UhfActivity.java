/*
 * Runs a UHF tag inventory screen over a USB reader: onStart builds and initializes an
 * RFIDFunctions object, a watcher thread waits for the connection, reads the reader ID and then
 * starts a scan thread, and onStop tears all of it down. The scan thread reads tag UIIs with RSSI
 * and hands each batch to scanSuccess, which keeps one map per distinct UII with a read counter.
 * Every UI change is posted to the main looper. The mPauseScan flag, shared by the UI and the scan
 * thread, suspends scanning without closing the reader.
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
import de.renrator.functions.subfunctions.ISO18000_6_v4;
import de.renrator.utils.PortTypeEnum;
import de.renrator.utils.ProtocolTypeEnum;
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.SystemMaskEnum;
import de.renrator.utils.UHF_ScanResults;
import de.renrator.utils.UHF_TagScanInfo;
import de.renrator.utils.UHF_TagUII;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class UhfActivity extends AppCompatActivity {
	private Button mButtonPauseResume;
	private ProgressBar mProgressBar;
	private ProgressBar mProgressBarConnecting;
	private ScrollView mScrollViewUhf;
	private LinearLayout mRootScanLayoutUhf;
	private TextView mTextViewUhf_Count;
	private TextView mTextView_ReaderInfo;

	private ToneGenerator mToneGenerator;
	/**
	 * Written on the UI thread and read by the scan thread; volatile so a pause, including the
	 * Clear button's temporary one, is seen on the next pass.
	 */
	private volatile boolean mPauseScan = false;

	private RFIDFunctions mRfidFunctions;
	private ScanThread mScanThread;
	private CheckConnectingReaderThread mCheckConnectingThread;

	/**
	 * Keys are UII (String), Counter (Integer) and Extra (RSSI text). The activity's monitor
	 * guards it, and index i here must match child i of mRootScanLayoutUhf for updateItemFound.
	 */
	ArrayList<HashMap<String, Object>> mTagListObject = new ArrayList<HashMap<String, Object>>();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uhf);

		mButtonPauseResume = findViewById(R.id.uhf_buttonPauseResume);
		mButtonPauseResume.setOnClickListener((v) -> pauseResume());

		Button buttonClear = findViewById(R.id.uhf_buttonClear);
		buttonClear.setOnClickListener((v) -> {
			// Scanning is resumed after the clear only if it was running; a scan the user paused
			// stays paused.
			final boolean restart = (mPauseScan==false);
			mPauseScan = true;
			// The list is emptied between two scan results, and the rows after those that the
			// scan thread has already posted, so list and rows stay in step.
			synchronized (UhfActivity.this) {
				mTagListObject.clear();
				new Handler(Looper.getMainLooper()).post(() -> {
					while(mRootScanLayoutUhf.getChildCount() > 0) {
						mRootScanLayoutUhf.removeViewAt(0);
					}
					mTextViewUhf_Count.setText(String.format(Locale.getDefault(), "%d", mTagListObject.size()));
				});
			}
			if(restart) mPauseScan = false;
		});

		mProgressBar = findViewById(R.id.uhf_progressBar);
		mScrollViewUhf = findViewById(R.id.uhf_scrollView);
		mRootScanLayoutUhf = findViewById(R.id.uhf_linear_layoutScanRoot);
		mTextViewUhf_Count = findViewById(R.id.uhf_textViewCount);
		mTextView_ReaderInfo = findViewById(R.id.uhf_textViewReaderInfo);
		mProgressBarConnecting = findViewById(R.id.uhf_progressBarConnecting);

		mToneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Pairs with disconnect() in onStop, so the reader is released while the screen is hidden
		// and rebuilt when it returns.
		connect();
	}

	@Override
	protected void onStop() {
		disconnect();
		super.onStop();
	}


	private void pauseResume() {
		if(mPauseScan)
		{
			mPauseScan = false;
			mProgressBar.setIndeterminate(true);
			mButtonPauseResume.setText("PAUSE");
		}
		else
		{
			mPauseScan = true;
			mProgressBar.setIndeterminate(false);
			mButtonPauseResume.setText("RESUME");
		}
	}


	private void connect() {
		// A reader that is still connecting is kept; any other old instance is terminated before
		// it is replaced.
		if(mRfidFunctions!=null) {
			if(mRfidFunctions.isConnecting()) {
				return;
			}

			mRfidFunctions.terminate();
		}

		mProgressBarConnecting.setVisibility(View.VISIBLE);

		// Reader module, interface and protocol selection as numeric library codes
		mRfidFunctions = new RFIDFunctions(this, PortTypeEnum.USB);
		mRfidFunctions.setInterfaceType(868);
		mRfidFunctions.setProtocolType(ProtocolTypeEnum.Protocol_v4);
		// Clears only GROUP_LEGIC_FS (bit 30) of the current mask. All other system bits keep their defaults.
		mRfidFunctions.setSystemMask(mRfidFunctions.getSystemMask() & ~SystemMaskEnum.GROUP_LEGIC_FS);

		try {
			// Scanning is not started here; the watcher thread decides, once isConnecting() turns
			// false, whether to scan or close the screen.
			mRfidFunctions.initialize();
			startCheckConnectingThread();
		} catch (MssException e) {
			e.printStackTrace();
			mRfidFunctions = null;
		}
	}

	private void disconnect() {
		// Cancelling only clears each thread's loop flag and neither thread is joined, so one may
		// finish its current pass after terminate() below.
		if(mCheckConnectingThread!=null) {
			mCheckConnectingThread.cancel();
			mCheckConnectingThread = null;
		}

		if(mScanThread!=null) {
			mScanThread.cancel();
			mScanThread = null;
		}

		if(mRfidFunctions!=null) {
			mRfidFunctions.terminate();
			mRfidFunctions = null;
		}

		mProgressBar.setIndeterminate(false);
		mTextView_ReaderInfo.setText("");
	}


	public void startScanThread() {
		// Called on the main thread from connectFinished; an older scan thread is told to stop
		// before the new one captures the current reader.
		mProgressBar.setIndeterminate(true);

		if(mScanThread!=null) {
			mScanThread.cancel();
			mScanThread = null;
		}
		mScanThread = new ScanThread();
		mScanThread.start();
	}

	private class ScanThread extends Thread {
		private volatile boolean loop;
		// The reader this thread was started with. It stands in for the activity's field, which
		// disconnect() clears; without a reader the thread ends at once.
		private final RFIDFunctions mRfidFunctions = UhfActivity.this.mRfidFunctions;

		ScanThread() {
			loop = true;
		}

		@Override
		public void run() {
			// While the reader is not connected the loop simply checks again; while paused it
			// sleeps 500 ms per pass.
			while(loop && mRfidFunctions != null) {

				if(mRfidFunctions.isConnected()) {
					if(mPauseScan) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}

					try {
						final UHF_ScanResults scanResults = ISO18000_6_v4.readUIIs_AntennaRssi(mRfidFunctions.getCommunicationHandle());
						// A batch that arrives after a pause began, for example from a Clear press
						// during the read, is dropped.
						if(mPauseScan) continue;

						scanSuccess(scanResults);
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

	/**
	 * Synchronized on the activity, so it never interleaves with the Clear button's list reset. It
	 * beeps once per non-null result, even one with no tags. For each tag it then builds a UII
	 * string and either updates the matching entry or appends a new entry and row. Tags left in
	 * the batch once a pause begins are skipped.
	 */
	private synchronized void scanSuccess(UHF_ScanResults _scanResults) {
		if(_scanResults != null) {
			playBeep();

			final List<UHF_TagScanInfo> scanInfoList = _scanResults.getFoundTags();
			for(UHF_TagScanInfo tagScanInfo : scanInfoList) {
				if(mPauseScan) continue;

				boolean found = false;
				final StringBuilder uiiHex = new StringBuilder();
				final String tagUii;

				final UHF_TagUII tagUII = tagScanInfo.getUII();
				// UID tags use the UID string with its spaces removed, while EPC bytes get a space
				// before each byte, so the two kinds differ in form in the string compare below.
				if(tagUII.getIsUid()) {
					tagUii = tagUII.getUid().getUidString().replace(" ", "");
				} else {
					//copy tag UII into a String
					final byte[] epcBytes = tagUII.getUiiBytes();
					for(byte epcByte : epcBytes) {
						uiiHex.append(' ');
						// workaround to print 0x$$
						uiiHex.append(Integer.toString(0xFF&epcByte | 0x100, 16).substring(1).toUpperCase());
					}
					tagUii = uiiHex.toString();
				}

				if(!mTagListObject.isEmpty()) {
					// The index of the first exact match is also the row index passed to
					// updateItemFound.
					for (int i=0;i<mTagListObject.size();i++) {
						final HashMap<String, Object> map = mTagListObject.get(i);
						final String listUii = (String)map.get("UII");

						if(listUii!=null && listUii.compareTo(tagUii)==0) {
							//Tag already found
							final int scanCount = (int)map.get("Counter") + 1;
							map.put("Counter", scanCount);
							map.put("Extra", "RSSI: " + tagScanInfo.getRSSI() + "dBm");
							updateItemFound(i, "RSSI: " + tagScanInfo.getRSSI() + "dBm", scanCount);
							found = true;
							break;
						}
					}
				}

				if(!found) {
					final HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("UII", tagUii);
					map.put("Counter", 1);
					map.put("Extra", "RSSI: " + tagScanInfo.getRSSI() + "dBm");

					// The size after adding is the new total shown in the count label.
					mTagListObject.add(map);
					addNewItem(tagUii, "RSSI: " + tagScanInfo.getRSSI() + "dBm", mTagListObject.size());
				}
			}
		}
	}


	/**
	 * Only posts work, so rows are added on the main thread in the same order entries were added
	 * to the list. A new row always shows count 1, and a null or empty UII leaves the layout's
	 * default name text. The scroll is posted again so it runs after the new row is laid out.
	 */
	private void addNewItem(final String _uii, final String _rssiStr, final int _totalNumTagsFound) {
		try {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					final ConstraintLayout newRow = (ConstraintLayout) getLayoutInflater().inflate(R.layout.uhftagitem, null, false);

					TextView auxView = (TextView) newRow.getViewById(R.id.uhfitem_rssi);
					auxView.setText(_rssiStr);

					auxView = (TextView) newRow.getViewById(R.id.uhfitem_count);
					auxView.setText("1");

					if(_uii != null && !_uii.isEmpty()) {
						auxView = (TextView) newRow.getViewById(R.id.uhfitem_name);
						auxView.setText(_uii);
					}

					mRootScanLayoutUhf.addView(newRow);

					mTextViewUhf_Count.setText(String.format(Locale.getDefault(), "%d", _totalNumTagsFound));

					mScrollViewUhf.post(() -> mScrollViewUhf.smoothScrollTo(0, mScrollViewUhf.getBottom()));
				}
			});
		} catch (Exception ignored) {
		}
	}

	/**
	 * If Clear has already removed the rows, getChildAt returns null and the update is skipped. A
	 * row without a blink view just gets no blink.
	 */
	private void updateItemFound(final int _itemNum, final String _rssiStr, final int _scanCount) {
		try {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					ConstraintLayout toUpdate = (ConstraintLayout) mRootScanLayoutUhf.getChildAt(_itemNum);
					if(toUpdate==null) return;

					TextView auxView = (TextView) toUpdate.getViewById(R.id.uhfitem_rssi);
					auxView.setText(_rssiStr);

					auxView = (TextView) toUpdate.getViewById(R.id.uhfitem_count);
					auxView.setText(String.format(Locale.getDefault(), "%d", _scanCount));


					auxView = (TextView) toUpdate.getViewById(R.id.uhfitem_blink);
					if(auxView != null) {
						animateViewBackgroundColorBlink(auxView, Color.GREEN, 50);
					}

				}
			});
		} catch(Exception ignored) {
		}
	}


	/**
	 * Sets the color at once, fades the view to half opacity over _duration milliseconds (50 for a
	 * tag hit), then clears the background when the fade ends.
	 */
	private void animateViewBackgroundColorBlink(final TextView _view, final int _color, final int _duration) {
		_view.setBackgroundColor(_color);

		_view.animate()
				.setDuration(_duration)
				.alpha(0.5f)
				.withEndAction(
						new Runnable() {
							@Override
							public void run() {
								_view.setBackgroundColor(Color.TRANSPARENT);
							}
						});
	}


	private void playBeep() {
		mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
	}


	public void startCheckConnectingThread() {
		if(mCheckConnectingThread!=null) {
			mCheckConnectingThread.cancel();
			mCheckConnectingThread = null;
		}

		// The watcher gets the reader explicitly, so a later connect() cannot change which reader
		// it watches.
		mCheckConnectingThread = new CheckConnectingReaderThread(mRfidFunctions);
		mCheckConnectingThread.start();
	}

	private class CheckConnectingReaderThread extends Thread {
		private final RFIDFunctions rfidFunctions;

		private volatile boolean loop = true;

		CheckConnectingReaderThread(final RFIDFunctions _rfidFunctions) {
			rfidFunctions = _rfidFunctions;
		}

		@Override
		public void run() {
			// Polls every 200 ms until the reader stops connecting, then runs the branch below
			// once and cancels itself.
			while(loop) {
				if (rfidFunctions.isConnecting()) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					connectProgressUpdate("Module attached...");
					int countTries = 1;
					if (rfidFunctions.isConnected()) {
						ReaderIDInfo readerInfo = null;
						// Retries until the reader ID is read or the thread is cancelled. An
						// exception skips the 500 ms sleep, so it retries at once, and the status
						// shows "Trying... 1", "Trying... 2" and so on.
						do {
							if(!loop) break;
							try {
								readerInfo = rfidFunctions.readReaderID();
								if (readerInfo != null) {
									readerInfoFound(readerInfo);
									break;
								}
								Thread.sleep(500);
							} catch (Exception ex) {
								ex.printStackTrace();
							}

							connectProgressUpdate("Trying... " + countTries);
							++countTries;

						} while (readerInfo == null);

						// A watcher cancelled by disconnect() reports failure, which toasts and
						// finishes the activity; otherwise scanning starts.
						if(loop) connectFinished(true);
						else connectFinished(false);
					} else {
						connectFinished(false);
					}
					cancel();
				}
			}
		}

		void cancel() {
			loop = false;
		}
	}

	/**
	 * Callable from any thread; the text is shown in parentheses, e.g. "(Module attached...)".
	 */
	public void connectProgressUpdate(final String _status) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mTextView_ReaderInfo.setText(String.format("(%s)", _status));
			}
		});
	}


	public void readerInfoFound(final ReaderIDInfo _readerInfo) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String readerInfo = _readerInfo.getReaderID() + " - HW: ";
				readerInfo += _readerInfo.getHwInfo() + " - FW: " + _readerInfo.getFwInfo();
				mTextView_ReaderInfo.setText(readerInfo);
			}
		});
	}

	/**
	 * Runs on the main thread. Success hides the spinner and starts scanning. Failure also shows a
	 * toast and finishes the activity, and the reader text is cleared after finish() because the
	 * runnable keeps running.
	 */
	public void connectFinished(final boolean _connected) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mProgressBarConnecting.setVisibility(View.GONE);

				if(_connected) {
					startScanThread();
				} else {
					Toast.makeText(getApplicationContext(), "Could not connect to RFID Reader!", Toast.LENGTH_LONG).show();
					finish();
					mTextView_ReaderInfo.setText("");
				}
			}
		});
	}


}
