package de.renrator.service_control;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Internal class for mapping of firmware data into a program image <br>
 * which has data and a start address
 * 
 */
final class FirmwareImage {
	
	// size of a flash page to use
	static final int PAGESIZE = 128;
	
	private final long startAddress;
	private final byte[] data;

	static final class PageBlock {
		
		final long address;
		final byte[] data;
		
		public PageBlock(
				final long _address,
				final byte[] _data) {
		
			address = _address;
			data = _data;
		}
	}


	/**
	 * Get the start address
	 * @return start address
	 */
	public final long getStartAddress() {
		return startAddress;
	}

	/**
	 * Get the paginated data
	 * @return data
	 */
	public final byte[] getData() {
		return data;
	}


	/**
	 * Constructor
	 * @param _rffData raw firmware data as read from file 
	 * @param _callback callback for interested parties for feedback
	 */
	public FirmwareImage(
		final byte[] _rffData,
		final FwUpdateCallback _callback) {
		
		// get blocks from raw data
		final ArrayList<PageBlock> blocks = paginate(_rffData, _callback);
		
		// Empty firmware data yields no pages and throws IndexOutOfBoundsException here; null data
		// fails earlier, in paginate.
		startAddress = blocks.get(0).address;
		
		// copy it to new internal array
		data = new byte[blocks.size() * PAGESIZE];
		
		// data holds blocks.size() * 128 bytes, so 8 pages give 1024. Blocks are copied in list
		// order with no gaps.
		int iPos = 0;
		for (final PageBlock curBlk : blocks) {
		
			System.arraycopy(curBlk.data, 0, data, iPos, curBlk.data.length);
			iPos += curBlk.data.length;
		}
	}

	
	/**
	 * Split the firmware data into pages of 128 bytes, the last one padded with 0xFF,
	 * and pad the number of pages to a multiple of 8.
	 * @param finalFlashData the firmware data
	 * @param _callback callback for interested parties for feedback
	 * @return the defined pages
	 */
	private static ArrayList<PageBlock> paginate(
			final byte[] finalFlashData,
			final FwUpdateCallback _callback) {
		
		ArrayList<PageBlock> pageData = null;
		
		if (finalFlashData != null) {
		
			// init tmp. vars.
			long pageAddress = 256L;
			byte[] page;
			// Pages are numbered from address 256, so getStartAddress always returns 256.
			pageData = new ArrayList<PageBlock>();
			
			// first organize data
			for (int i=0; i<finalFlashData.length; i+=PAGESIZE) {
				
				// A short tail is padded with 0xFF. For example, 300 bytes give pages at offsets
				// 0, 128 and 256, the last holding 44 data bytes and 84 fill bytes.
				if (finalFlashData.length - i >= PAGESIZE) {
				
					// full page possible
					page = Arrays.copyOfRange(finalFlashData, i, i + PAGESIZE);
				}
				else {
				
					// fill needed
					page = new byte[PAGESIZE];
					Arrays.fill(page, (byte)0xFF);	// fill with 0xFF
					System.arraycopy(finalFlashData, i, page, 0, finalFlashData.length - i);
				}
				
				pageData.add(new PageBlock(pageAddress, page));
				pageAddress += PAGESIZE;
			
			}
		}
		
		// report back
		if (_callback != null) _callback.processUpdate(
				new FwUpdateProcessInfo(FwUpdateProcessState.Preparations, FwUpdateProcessInfo.PercPreparationsGetDataFromRff));
		
		// always use a complete size of 1k (1024 byte) or a full block of 8x128 bytes
		final byte[] padding = new byte[FirmwareImage.PAGESIZE];
		Arrays.fill(padding, (byte)0xFF);
		
		// 3 pages become 8 and 9 become 16; all padded blocks share one padding array.
		while ((pageData.size() % 8) != 0) {
			pageData.add(new PageBlock(pageData.get(pageData.size()-1).address + FirmwareImage.PAGESIZE, padding));
		}
		
		// report back
		if (_callback != null) _callback.processUpdate(
				new FwUpdateProcessInfo(FwUpdateProcessState.Preparations, FwUpdateProcessInfo.PercPreparationsOrganizeData));

		return pageData;
	}

}
