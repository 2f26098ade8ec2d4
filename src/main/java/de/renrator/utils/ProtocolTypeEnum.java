/*
 * Int constants for protocol kinds; both LEGIC codes share the low byte 0x02.
 */
package de.renrator.utils;

public class ProtocolTypeEnum
{
	public static final int Protocol_3000 = 3;
	public static final int Protocol_v4 = 4;
	public static final int Protocol_LEGIC = 0x1002;
	public static final int Protocol_LEGICOS50 = 0x3002;
}
