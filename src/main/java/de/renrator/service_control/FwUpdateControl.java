package de.renrator.service_control;

import android.content.Context;

import de.renrator.communication.ANDBLE;
import de.renrator.communication.ANDBT;
import de.renrator.communication.ANDSER;
import de.renrator.communication.ANDSER_ITG600;
import de.renrator.communication.ANDUSB;
import de.renrator.exceptions.MssException;
import de.renrator.functions.subfunctions.Reader_3000;
import de.renrator.functions.subfunctions.Reader_v4;
import de.renrator.functions.subfunctions.Service_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.FwUpdateInfo;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.PortTypeEnum;
import de.renrator.utils.ReaderIDInfo;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Class for control and management of FW update tasks <br>
 * that checks the compatibility between the reader and the given FW
 * 
 */
public class FwUpdateControl {

	// for internal detection tasks
	private ReaderDetector detector = null;
	/**
	 * Set when an update starts and cleared only by terminate; while it is set, startUpdateProcess
	 * refuses a second start.
	 */
	private UpdateWorker updater = null;

	// object to be used for upcoming communication with reader
	private final CommunicationInterface comm;

	// given FW update info object
	private final FwUpdateInfo fwInfo;

	// callback that interested parties should implement
	private final FwUpdateCallback callback;

	// object to store detected reader's info
	private ReaderIDInfo readerInfo;

	// get the object to be used for communication with reader
	public CommunicationInterface getCommunicationHandle() {
		return comm;
	}

	// get the reader's info
	public ReaderIDInfo getReaderInfo() {
		return readerInfo;
	}

	public boolean isConnected() {
		return comm.isConnected();
	}

	public boolean isConnecting() {
		return comm.isConnecting();
	}

	/**
	 * Constructor
	 * 
	 * @param _appContext
	 *            the application context required internally
	 * @param _fwUpdateInfo
	 *            the information object of the firmware to load into reader(s)
	 * @param _callback
	 *            the callback that is called about update progress
	 * @param _portType
	 *            the type of interface port to use
	 * @param _portName
	 *            the name of interface port to use
	 */
	public FwUpdateControl(
			final Context _appContext,
			final FwUpdateInfo _fwUpdateInfo,
			final FwUpdateCallback _callback,
			final int _portType,
			final String _portName) {

		// The port name lives in a shared static, so constructing another instance changes the
		// port that a later initialize of this one connects to.
		GlobalParameters.mPortName = _portName;
		fwInfo = _fwUpdateInfo;
		callback = _callback;
		
		// Any other code throws, so comm is always assigned once construction succeeds.
		switch (_portType) {
		case PortTypeEnum.Bluetooth:
			comm = new ANDBT(); break;
		case PortTypeEnum.BluteoothLE:
			comm = new ANDBLE(_appContext); break;
		case PortTypeEnum.Serial_ITG600:
			comm = new ANDSER_ITG600(_appContext); break;
		case PortTypeEnum.USB:
			comm = new ANDUSB(_appContext); break;
		case PortTypeEnum.Serial:
			comm = new ANDSER(_appContext); break;
		default: {
			throw new IllegalArgumentException("Port Type not supported");
		}
		}

	}

	/**
	 * Prepare the FW update for execution
	 * 
	 * @throws MssException
	 *             thrown if communication port can't be opened
	 */
	public void initialize() throws MssException {

		// connect port
		comm.connect(GlobalParameters.mPortName);

		// stop a previous detection
		if (detector != null) {
			// cancel only clears the run flag; the old thread ends at its next check and may still
			// report CANCELLED after the new detector has started.
			detector.cancel();
			detector = null;
		}

		// start reader detection
		detector = new ReaderDetector(comm);
		// The detector polls isConnecting, so connect must be called before it starts.
		detector.start();

	}

	/**
	 * Stops the detection and update processes and disconnects the communication port
	 */
	public void terminate() {

		// cancel only sets flags that are checked between steps, so a worker may still be inside a
		// reader call when the port is closed below. The detector reference is kept, and
		// initialize cancels it again.
		if (detector != null) detector.cancel();
		if (updater != null) updater.cancel();

		// clear reference
		updater = null;

		// close port
		comm.disconnect();

	}

	// prepare the update process and start it
	private void startUpdateProcess() {

		// Runs on the detection thread inside its retry try block, so these exceptions are
		// swallowed there and count as a failed detection try.
		if (!comm.isConnected())
			throw new IllegalStateException(
					"Communication port is closed");
		if (readerInfo == null)
			throw new IllegalStateException(
					"Reader must be found first");
		if (updater != null)
			throw new IllegalStateException(
					"Process already started!");

		updater = new UpdateWorker(comm, fwInfo, readerInfo, callback);
		updater.start();

	}

	/**
	 * Internal worker class for the detection of the reader that is connected
	 * 
	 */
	final class ReaderDetector extends Thread {
		private volatile boolean running = true;
		private final CommunicationInterface comm;

		ReaderDetector(CommunicationInterface _comm) {

			super();
			comm = _comm;

		}

		/**
		 * Waits for the port to finish connecting, then tries up to 10 times to read reader info.
		 * On success it stores readerInfo and starts the update worker. Otherwise it ends with
		 * ERROR, or with CANCELLED once cancel was called.
		 */
		@Override
		public final void run() {

			// set once the port is ready
			boolean dataAvailable = false;

			// as long as we are allowed to run and no port is opened
			while (running && !dataAvailable) {

				// still being connected/initialized?
				if (comm.isConnecting()) {
					try {
						// Interrupts are ignored; only cancel ends this wait.
						Thread.sleep(200L);
					} catch (final InterruptedException e) {}
				} else {
					// open successful
					dataAvailable = true;
					try {
						if (callback != null) callback
								.processUpdate(new FwUpdateProcessInfo(
										FwUpdateProcessState.PortOpened,
										FwUpdateProcessInfo.PercOpened));
					} catch (final Exception e) {}
				}
			}

			// The wait loop ended because of cancel, before any reader access.
			if (!running) {

				try {
					if (callback != null) callback
							.processUpdate(new FwUpdateProcessInfo(
									FwUpdateProcessState.CANCELLED,
									FwUpdateProcessInfo.PercCompleted));
				} catch (final Exception e) {}
				return;
			}

			// regular port: check for reader
			if (comm.isConnected()) {

				// max. 10 retries
				int iTry = 1;

				// Tries are numbered 1 to 10 and the eleventh pass reports ERROR, giving ten read
				// attempts 500 ms apart.
				while (running) {

					// too many tries
					if (iTry > 10) {

						try {
							if (callback != null) callback
									.processUpdate(new FwUpdateProcessInfo(
											FwUpdateProcessState.ERROR,
											FwUpdateProcessInfo.PercCompleted));
						} catch (final Exception e) {}
						return;
					}

					try {
						// try to read reader info/FW
						ReaderIDInfo detectedInfo = readReaderInfo();

						// something found?
						if (detectedInfo != null) {

							// store info ref
							readerInfo = detectedInfo;

							// feedback
							try {
								if (callback != null) callback
										.processUpdate(new FwUpdateProcessInfo(
												FwUpdateProcessState.ReaderFound,
												FwUpdateProcessInfo.PercFound,
												readerInfo,
												readerInfo.getReaderID()
														+ " - HW: "
														+ readerInfo
																.getHwInfo()
														+ " - FW: "
														+ readerInfo
																.getFwInfo()));
							} catch (final Exception e) {}

							// prepare the update process and start it
							startUpdateProcess();
							// Detection ends here; the update continues on its own thread.
							return;

						} else {

							// nothing found: wait 500ms for next re-try
							sleep(500);
						}

					} catch (final Exception e) {
					} finally {
						// Counted in finally, so an exception during a try uses it up just like an
						// empty result.
						iTry++;
					}

					// feedback
					try {
						// Sent after every unsuccessful try, at the same 1% as PortOpened.
						if (callback != null) callback
								.processUpdate(new FwUpdateProcessInfo(
										FwUpdateProcessState.CheckingReader,
										FwUpdateProcessInfo.PercOpened));
					} catch (final Exception e) {}

				}

				// cancelled
				try {
					if (callback != null) callback
							.processUpdate(new FwUpdateProcessInfo(
									FwUpdateProcessState.CANCELLED,
									FwUpdateProcessInfo.PercCompleted));
				} catch (final Exception e) {}
				return;

			} else {

				// no connection
				try {
					// Connecting ended without a connection.
					if (callback != null) callback
							.processUpdate(new FwUpdateProcessInfo(
									FwUpdateProcessState.ERROR,
									FwUpdateProcessInfo.PercCompleted));
				} catch (final Exception e) {}
				return;
			}

		}

		final void cancel() {
			running = false;
		}

		/**
		 * Both reads must succeed. An MssException from either gives null, which the caller treats
		 * as a failed try.
		 */
		private ReaderIDInfo readReaderInfo() {

			ReaderIDInfo info = null;
			try {
				info = Reader_v4.getReaderInformation(comm);
				info.setHwInfo(Reader_v4.getHardwareInformation(comm));
			} catch (final MssException e) {
				info = null;
			}

			return info;
		}

	}

	/**
	 * Internal worker class for executing the FW update of a reader
	 * 
	 */
	final static class UpdateWorker extends Thread {

		/**
		 * Volatile because cancel is called from a different thread than run.
		 */
		private volatile boolean cancelled = false;

		private final CommunicationInterface comm;
		private final FwUpdateInfo fwInfo;
		private final ReaderIDInfo readerInfo;
		private final FwUpdateCallback callback;

		/**
		 * -1 never equals a real percentage, so the first report always goes through. Only the
		 * percentage is compared, so a new state at an unchanged percentage is dropped:
		 * TriggeringInternalReaderProcess at 80 right after CheckingWrittenData at 80 never
		 * reaches the callback.
		 */
		private int lastPercentage = -1;

		public UpdateWorker(
				final CommunicationInterface _comm,
				final FwUpdateInfo _fwInfo,
				final ReaderIDInfo _readerInfo,
				final FwUpdateCallback _callback) {

			comm = _comm;
			fwInfo = _fwInfo;
			readerInfo = _readerInfo;
			callback = _callback;

		}

		// map actualSize linearly from the range sizeLower..sizeUpper
		// onto the percentage range rangeLower..rangeUpper
		static double scaleProgress(
				final int rangeLower,
				final int rangeUpper,
				final int sizeLower,
				final int sizeUpper,
				final int actualSize) {

			// Example: range 15..20 over sizes 0..0x30000 with actual 0x10000 gives 15 + 5/3 =
			// 16.67. Sizes may run backwards: 30..0 onto 80..100 gives 80 for 30 and 90 for 15.
			final double slope = (double) (rangeUpper - rangeLower)
					/ (double) (sizeUpper - sizeLower);
			return rangeLower - slope * sizeLower + slope * actualSize;
		}

		/**
		 * Order: compatibility check, stop script, enable flash access, erase, write pages, verify
		 * pages, write and verify the page at address 0, disable flash access, EEPROM writes,
		 * sleep, then wait for the reader to answer. Each cancellation check returns CANCELLED
		 * without disconnecting.
		 */
		@Override
		public final void run() {

			boolean enabled = false;

			// An incompatible reader returns before any reader access and leaves the port open.
			if (!fwInfo.checkCompatibilityWith(readerInfo)) {

				try {
					reportProgress(new FwUpdateProcessInfo(
							FwUpdateProcessState.ERROR_ReaderNotCompatible,
							FwUpdateProcessInfo.PercCompleted,
							null, "Reader not compatible"));
				} catch (final Exception e) {}

				return;
			}

			try {
				reportProgress(new FwUpdateProcessInfo(
						FwUpdateProcessState.Preparations,
						FwUpdateProcessInfo.PercPreparationsCheckRff));
			} catch (final Exception e) {}

			// store firmware data in paginated access mode
			final FirmwareImage image = new FirmwareImage(fwInfo.getFwBytes(),
					callback);

			// An MssException from any step below skips to the shared CANCELLED/ERROR handling
			// after this block.
			try {

				// check if script engine is active and stop it
				if ((Reader_v4.readEEPROM(comm,
						(byte) 0,
						30) & 1) != 0) {

					// stop script execution
					boolean stopped = false;
					// Up to 5 stop attempts; an exception counts like a false result.
					for (int iTry = 5; iTry > 0; iTry--) {

						if (cancelled) {

							try {
								reportProgress(new FwUpdateProcessInfo(
										FwUpdateProcessState.CANCELLED,
										FwUpdateProcessInfo.PercCompleted));
							} catch (final Exception e) {}

							return;
						}

						try {
							if (Reader_v4.stopScript(comm)) {
								stopped = true;
								break;
							}
						}
						// exception is ok in this case
						catch (final Exception e) {}

					}

					if (!stopped) {

						try {
							reportProgress(new FwUpdateProcessInfo(
									FwUpdateProcessState.ERROR,
									FwUpdateProcessInfo.PercCompleted));
						} catch (final Exception e) {}

						return;
					}

					try {
						reportProgress(new FwUpdateProcessInfo(
								FwUpdateProcessState.Preparations,
								FwUpdateProcessInfo.PercPreparationsStopScript));
					} catch (final Exception e) {}
				}

				// activate flash access
				for (int iTry = 5; iTry > 0; iTry--) {

					if (cancelled) {

						try {
							reportProgress(new FwUpdateProcessInfo(
									FwUpdateProcessState.CANCELLED,
									FwUpdateProcessInfo.PercCompleted));
						} catch (final Exception e) {}

						return;
					}

					try {
						// Same 5-attempt rule; nothing is erased or written unless flash access is
						// enabled.
						if (Service_3000.enable(comm)) {
							enabled = true;
							break;
						}
					} catch (final Exception e) {}
				}

				if (!enabled) {

					try {
						reportProgress(new FwUpdateProcessInfo(
								FwUpdateProcessState.ERROR,
								FwUpdateProcessInfo.PercCompleted));
					} catch (final Exception e) {}

					return;
				}

				try {
					reportProgress(new FwUpdateProcessInfo(
							FwUpdateProcessState.Preparations,
							FwUpdateProcessInfo.PercPreparationsCompleted));
				} catch (final Exception e) {}

				// ****
				// **** WRITING

				try {
					reportProgress(new FwUpdateProcessInfo(
							FwUpdateProcessState.PreparingMemory,
							FwUpdateProcessInfo.PercFlashAccessEnable));
				} catch (final Exception e) {}

				// erase memory in blocks of 64k
				// determine span to erase: at least 192k, enough to hold the data
				int delSpan = 0x30000;
				// Grows from 192k in 64k steps. For example, 0x32000 bytes of data need 0x40000,
				// erased as four blocks from address 0. Any image up to 0x30000 bytes still erases
				// three blocks.
				while (delSpan < image.getData().length) {
					delSpan += 0x10000; // 64k
				}
				final int delAddrMax = delSpan;
				int delAddr = 0x00000;
				while (delSpan > 0) {

					if (cancelled) {

						try {
							reportProgress(new FwUpdateProcessInfo(
									FwUpdateProcessState.CANCELLED,
									FwUpdateProcessInfo.PercCompleted));
						} catch (final Exception e) {}

						return;
					}

					// An erase failure is not retried.
					if (!Service_3000.flashErase(comm, delAddr)) {

						try {
							reportProgress(new FwUpdateProcessInfo(
									FwUpdateProcessState.ERROR,
									FwUpdateProcessInfo.PercCompleted));
						} catch (final Exception e) {}

						return;
					}

					delAddr += 0x10000;
					delSpan -= 0x10000;

					// determine progress
					double dProg = scaleProgress(
							FwUpdateProcessInfo.PercFlashAccessEnable,
							FwUpdateProcessInfo.PercFlashDelete, 0,
							delAddrMax, delAddr);

					// Progress runs from 15% to 20% as delAddr approaches delAddrMax.
					try {
						reportProgress(new FwUpdateProcessInfo(
								FwUpdateProcessState.PreparingMemory, dProg));
					} catch (final Exception e) {}
				}

				try {
					reportProgress(new FwUpdateProcessInfo(
							FwUpdateProcessState.PreparingMemory,
							FwUpdateProcessInfo.PercFlashDelete));
				} catch (final Exception e) {}

				// flash data to memory
				int iTry = 5;
				// Pages are written at startAddress + offset. The image length is a multiple of
				// 1024, so each copyOfRange takes a full 128-byte page. iTry counts consecutive
				// failures of one page: a failure steps iPos back one page so the loop increment
				// retries it, the sixth failure in a row aborts, and a success resets the count to
				// 5.
				for (int iPos = 0; iPos < image.getData().length; iPos += FirmwareImage.PAGESIZE) {

					if (cancelled) {

						try {
							reportProgress(new FwUpdateProcessInfo(
									FwUpdateProcessState.CANCELLED,
									FwUpdateProcessInfo.PercCompleted));
						} catch (final Exception e) {}

						return;
					}

					// get internal data
					final byte[] dataToWrite = Arrays.copyOfRange(
							image.getData(), iPos,
							iPos + FirmwareImage.PAGESIZE);

					// write data page to Reader
					if (!Service_3000.flashUpdate(
							comm,
							(int) image.getStartAddress()
									+ iPos,
							dataToWrite)) {

						if (--iTry < 0) {

							try {
								reportProgress(new FwUpdateProcessInfo(
										FwUpdateProcessState.ERROR,
										FwUpdateProcessInfo.PercCompleted));
							} catch (final Exception e) {}

							return;
						}

						// re-try the same position again
						iPos -= FirmwareImage.PAGESIZE;

					} else {

						// reset re-try counter
						iTry = 5;
					}

					// After a retry iPos is one page back, so the reported progress can repeat or
					// briefly step back.
					final double dProg = scaleProgress(
							FwUpdateProcessInfo.PercFlashDelete,
							FwUpdateProcessInfo.PercFlashWritten,
							0, image.getData().length, iPos);

					try {
						reportProgress(new FwUpdateProcessInfo(
								FwUpdateProcessState.WritingData,
								dProg));
					} catch (final Exception e) {}
				}

				try {
					reportProgress(new FwUpdateProcessInfo(
							FwUpdateProcessState.WritingData,
							FwUpdateProcessInfo.PercFlashWritten));
				} catch (final Exception e) {}

				// ****
				// **** CHECK DATA

				// read progress
				iTry = 5;
				// Same retry rule as writing, but only for reads that return null; a page that
				// reads back different aborts at once.
				for (int iPos = 0; iPos < image.getData().length; iPos += FirmwareImage.PAGESIZE) {

					if (cancelled) {

						try {
							reportProgress(new FwUpdateProcessInfo(
									FwUpdateProcessState.CANCELLED,
									FwUpdateProcessInfo.PercCompleted));
						} catch (final Exception e) {}

						return;
					}

					// get internal data
					final byte[] dataExpected = Arrays.copyOfRange(
							image.getData(), iPos,
							iPos + FirmwareImage.PAGESIZE);

					// read data page from Reader
					final byte[] dataRead = Service_3000
							.flashReadPage(comm, (int) image
									.getStartAddress() + iPos);

					if (dataRead == null) {

						if (--iTry < 0) {

							try {
								reportProgress(new FwUpdateProcessInfo(
										FwUpdateProcessState.ERROR,
										FwUpdateProcessInfo.PercCompleted));
							} catch (final Exception e) {}

							// read failed
							return;
						}

						// re-try the same position again
						iPos -= FirmwareImage.PAGESIZE;

					} else {

						if (!HelperFunctions.compareBytes(dataRead,
								dataExpected)) {

							// compare failed
							try {
								reportProgress(new FwUpdateProcessInfo(
										FwUpdateProcessState.ERROR,
										FwUpdateProcessInfo.PercCompleted));
							} catch (final Exception e) {}

							return;
						}

						// reset re-try counter
						iTry = 5;
					}

					final double dProg = scaleProgress(
							FwUpdateProcessInfo.PercFlashWritten,
							FwUpdateProcessInfo.PercFlashRead, 0,
							image.getData().length, iPos);

					try {
						reportProgress(new FwUpdateProcessInfo(
								FwUpdateProcessState.CheckingWrittenData,
								dProg));
					} catch (final Exception e) {}
				}

				try {
					reportProgress(new FwUpdateProcessInfo(
							FwUpdateProcessState.CheckingWrittenData,
							FwUpdateProcessInfo.PercFlashRead));
				} catch (final Exception e) {}

				// ****
				// **** switch new FW and echo

				// create page filled with 0xFF's and a marker in the first two bytes
				final byte[] vPage = new byte[FirmwareImage.PAGESIZE];
				// Written to address 0, below the image start of 256, and only after every data
				// page has verified.
				Arrays.fill(vPage, (byte) 0xFF);
				vPage[0] = 0x01;
				vPage[1] = (byte) 0xDE;

				// write it to Reader flash
				iTry = 5;
				// Here the fifth failed write aborts, one attempt fewer than for data pages.
				while (iTry > 0) {

					if (cancelled) {

						try {
							reportProgress(new FwUpdateProcessInfo(
									FwUpdateProcessState.CANCELLED,
									FwUpdateProcessInfo.PercCompleted));
						} catch (final Exception e) {}

						return;
					}

					if (Service_3000.flashUpdate(comm, 0, vPage)) break;

					if (--iTry <= 0) {

						try {
							reportProgress(new FwUpdateProcessInfo(
									FwUpdateProcessState.ERROR,
									FwUpdateProcessInfo.PercCompleted));
						} catch (final Exception e) {}

						return;
					}
				}

				// read it back
				iTry = 5;
				// A null read is retried up to five times in total; a readable but different page
				// aborts.
				while (iTry > 0) {

					if (cancelled) {

						try {
							reportProgress(new FwUpdateProcessInfo(
									FwUpdateProcessState.CANCELLED,
									FwUpdateProcessInfo.PercCompleted));
						} catch (final Exception e) {}

						return;
					}

					final byte[] vCheck = Service_3000.flashReadPage(comm, 0);

					if (vCheck == null) {

						if (--iTry <= 0) {

							try {
								reportProgress(new FwUpdateProcessInfo(
										FwUpdateProcessState.ERROR,
										FwUpdateProcessInfo.PercCompleted));
							} catch (final Exception e) {}

							return;
						}

					} else {

						if (HelperFunctions.compareBytes(vCheck,
								vPage)) break;

						try {
							reportProgress(new FwUpdateProcessInfo(
									FwUpdateProcessState.ERROR,
									FwUpdateProcessInfo.PercCompleted));
						} catch (final Exception e) {}

						return;
					}

				}

				// From here on, any false result falls out of the nested ifs to the ERROR report
				// after the try block.
				try {
					reportProgress(new FwUpdateProcessInfo(
							FwUpdateProcessState.TriggeringInternalReaderProcess,
							FwUpdateProcessInfo.PercFlashRead));
				} catch (final Exception e) {}

				// switch off flash access
				if (Service_3000.disable(comm)) {

					// write 0xFF to EEPROM address 255
					if (Reader_3000.writeEEPROM(
							comm,
							255,
							(byte) 0xFF)) {

						// write today's date (BCD) to EEPROM address 58
						final byte[] dateToDay = HelperFunctions
								.getDateBCD(Calendar.getInstance());

						if (Reader_3000.writeEEPROM(
								comm,
								58,
								dateToDay)) {

							// trigger the internal reader process
							if (Service_3000.setSleep(comm, (byte) 1)) {

								// if Bluetooth, treat as successful and exit
								if (comm.isBtInterface()) {

									// Over Bluetooth, COMPLETED is reported without waiting for
									// the reader to answer again.
									try {
										reportProgress(new FwUpdateProcessInfo(
												FwUpdateProcessState.COMPLETED,
												FwUpdateProcessInfo.PercCompleted));
									} catch (final Exception e) {}

									comm.disconnect();

									return;
								}

								// use of small timeout here
								comm.setTimeout(1000);

								// test reader connection if given FW
								// is responding now (up to 30 tries)
								int maxRetry = 30;
								// Up to 30 attempts, 500 ms apart, each limited by the 1000
								// timeout set above; running out falls through to ERROR. Progress
								// rises from 80% toward 100% as maxRetry counts down.
								while (maxRetry > 0) {

									if (cancelled) {

										try {
											reportProgress(new FwUpdateProcessInfo(
													FwUpdateProcessState.CANCELLED,
													FwUpdateProcessInfo.PercCompleted));
										} catch (final Exception e) {}

										return;
									}

									// check communication
									try {
										final ReaderIDInfo info = Reader_3000
												.readReaderID(comm);
										// The hardware read is part of the check: if it throws,
										// the attempt counts as failed.
										info.setHwInfo(Reader_v4
												.getHardwareInformation(comm));

										// ready!
										try {
											reportProgress(new FwUpdateProcessInfo(
													FwUpdateProcessState.COMPLETED,
													FwUpdateProcessInfo.PercCompleted,
													info,
													info.getReaderID()
															+ " - HW: "
															+ info.getHwInfo()
															+ " - FW: "
															+ info.getFwInfo()));
										} catch (final Exception e) {}

										comm.disconnect();
										return;
									} catch (final Exception e) {

										// give some feedback
										final double newPct = scaleProgress(
												FwUpdateProcessInfo.PercFlashRead,
												FwUpdateProcessInfo.PercCompleted,
												30, 0, maxRetry);

										try {
											reportProgress(new FwUpdateProcessInfo(
													FwUpdateProcessState.CheckingCompletion,
													newPct));
										} catch (final Exception e1) {}

										try {
											Thread.sleep(500);
										} catch (final InterruptedException e1) {}

										maxRetry--;
									}
								}
							}

						}
					}

				}
			}

			catch (final MssException e) {}

			// Reached after an MssException, a false result in the final steps, or 30 unanswered
			// checks. Cancellation takes precedence over ERROR.
			if (cancelled) {

				try {
					reportProgress(new FwUpdateProcessInfo(
							FwUpdateProcessState.CANCELLED,
							FwUpdateProcessInfo.PercCompleted));
				} catch (final Exception e) {}

				return;
			}

			// error case
			try {
				reportProgress(new FwUpdateProcessInfo(
						FwUpdateProcessState.ERROR,
						FwUpdateProcessInfo.PercCompleted));
			} catch (final Exception e) {}

			try {
				// The early returns above, including cancellation and step failures, do not reach
				// this disconnect.
				comm.disconnect();
			} catch (final Exception e) {}
		}

		/**
		 * Called to abort the process
		 */
		public final void cancel() {
			cancelled = true;
		}

		// automatically exclude updates that are equal in percentage
		private void reportProgress(final FwUpdateProcessInfo info) {

			// already known?
			if (info.getProgressPercentage() == lastPercentage) return;

			// remember last one
			lastPercentage = info.getProgressPercentage();

			try {
				if (callback != null) callback
						.processUpdate(info);
			} catch (final Exception e) {}
		}

	}

}
