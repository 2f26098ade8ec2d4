/*
 * Pairs an int result code with an answer's data bytes; the array is stored as passed.
 */
package de.renrator.utils;

public class CommandAnswerInfo{
	private final int result;
	private final byte[] data;

	public int getResult() {
		return this.result;
	}
	
	public byte[] getData() {
		return this.data;
	}
	
	public CommandAnswerInfo (int _resultByte, byte[] _dataBytes) {
		this.result = _resultByte;
		this.data = _dataBytes;
	}
}
