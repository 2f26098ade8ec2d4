/*
 * Plain int constants for port types; the codes skip values, so they are not array indexes.
 */
package de.renrator.utils;

public class PortTypeEnum
{
	public static final int Serial = 0;
	public static final int Bluetooth = 2;
	public static final int USB = 4;
	public static final int BluteoothLE = 5;
	
	public static final int Serial_ITG600 = 52;
}
