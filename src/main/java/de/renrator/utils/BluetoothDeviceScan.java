/*
 * Finds devices whose Bluetooth name starts with "iID", either among bonded devices or by a timed
 * BLE scan. A scan keeps its callback and result list in static fields shared with a background
 * thread. That thread waits out the duration, stops the scan, hands the list to the caller's
 * callback and then clears the fields, so only one scan can run at a time. The scanner API is used
 * from Lollipop on, and the adapter's older LE callback below it.
 */
package de.renrator.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.Handler;

import de.renrator.exceptions.MssException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class BluetoothDeviceScan {

	static ScanCallback scanCallback;
	static BluetoothAdapter.LeScanCallback leScanCallback;

	static List<BluetoothDevice> foundDeviceList;

	/**
	 * Devices without a name are skipped. Any exception ends the loop and returns whatever was
	 * collected so far, possibly an empty list.
	 */
	public static List<BluetoothDevice> getPairedDevices(BluetoothAdapter _btAdapter) {
		List<BluetoothDevice> pairedReaders = new ArrayList<BluetoothDevice>();
		try {
			Set<BluetoothDevice> pairedDevices = _btAdapter.getBondedDevices();
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice pairedDevice : pairedDevices) {
					if ((pairedDevice.getName() != null) && pairedDevice.getName().startsWith("iID"))
						pairedReaders.add(pairedDevice);
				}
			}
		} catch (Exception ex) {
		}
		return pairedReaders;
	}

	/**
	 * Same as the four-argument form with no handler, so results arrive on the timer thread.
	 */
	public static void startBleScan(BluetoothAdapter _btAdapter, final BluetoothLeScanCallback _callback, final long _scanDurationMs) throws MssException {
		startBleScan(_btAdapter, _callback, _scanDurationMs, null);
	}

	public static void startBleScan(final BluetoothAdapter _btAdapter, final BluetoothLeScanCallback _callback, final long _scanDurationMs, final Handler _handler) throws MssException {
		// These fields are non-null while a scan runs. The timer thread below resets them when
		// the scan ends, and a start that fails resets them at once.
		if ((scanCallback != null) || (leScanCallback != null) || (foundDeviceList != null))
			throw new MssException("BLE Scan already running! Please wait for results");
		if (_scanDurationMs <= 0)
			throw new IllegalArgumentException("Scan duration must be > 0");
		foundDeviceList = new ArrayList<BluetoothDevice>();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			scanCallback = new ScanCallback() {
				@Override
				public final void onScanResult(int callbackType, ScanResult result) {
					try {
						// Each device address is kept only once, compared ignoring case, so
						// repeated advertisements from one device add a single entry.
						if ((result != null) && (result.getDevice() != null) && (result.getDevice().getName() != null) && result.getDevice().getName().startsWith("iID") && (foundDeviceList != null)) {
							for (BluetoothDevice bleReader : foundDeviceList) {
								if (bleReader.getAddress().compareToIgnoreCase(result.getDevice().getAddress()) == 0)
									return;
							}
							foundDeviceList.add(result.getDevice());
						}
					} catch (Exception ex) {
					}
				}
			};
			try {
				_btAdapter.getBluetoothLeScanner().startScan(scanCallback);
			} catch (RuntimeException ex) {
				// No scanner while Bluetooth is off: the scan did not start, so a later one may.
				scanCallback = null;
				foundDeviceList = null;
				throw ex;
			}
		} else {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                	try {
                		if ((device != null) && (device.getName() != null) && device.getName().startsWith("iID") && (foundDeviceList != null)) {
							for (BluetoothDevice bleReader : foundDeviceList) {
								if (bleReader.getAddress().compareToIgnoreCase(device.getAddress()) == 0)
									return;
							}
                    		foundDeviceList.add(device);
                		}
                	} catch (Exception ex) {
                	}
                }
            };
            _btAdapter.startLeScan(leScanCallback);
		}
		new Thread(new Runnable() {
			@Override
			public final void run() {
				Date startDate = new Date(); 
				// Polls the clock every 100 ms instead of sleeping once, so a 1000 ms scan wakes
				// about ten times. An interrupt is printed and the wait goes on.
				while ((new Date().getTime() - startDate.getTime()) < _scanDurationMs)
					try {
						Thread.sleep(100);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				try {
				    // Errors while stopping are swallowed, so results are still delivered and the
				    // fields are still reset.
				    if (scanCallback != null) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							_btAdapter.getBluetoothLeScanner().stopScan(scanCallback);
						}
					}
					if (leScanCallback != null) {
					    _btAdapter.stopLeScan(leScanCallback);
					}
				} catch (Exception ex) {
					
				}

				if (_handler != null) {
					try {
						// The handler gets a copy because the list is cleared right after posting,
						// and the posted code may run later. If posting throws, the copy is
						// delivered on this thread instead.
						final List<BluetoothDevice> list = (List<BluetoothDevice>) ((ArrayList) foundDeviceList).clone();
						try {
							_handler.post(new Runnable() {
								@Override
								public void run() {
									_callback.foundDevices(list);
								}
							});
						} catch (Exception ex) {
							_callback.foundDevices(list);
						}
					} catch (Exception ex) {
					}
				}
				else
					_callback.foundDevices(foundDeviceList);
				// Without a handler, the callback received the live list, which is cleared here
				// once the callback returns, so the callback must copy anything it keeps.
				// Resetting the fields lets the next startBleScan pass its running check.
				scanCallback = null;
				leScanCallback = null;
				foundDeviceList.clear();
				foundDeviceList = null;
			}
		}).start();
	}

	public interface BluetoothLeScanCallback {
		public void foundDevices(List<BluetoothDevice> _foundDevices);
	}
}
