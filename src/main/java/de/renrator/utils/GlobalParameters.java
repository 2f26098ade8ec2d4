package de.renrator.utils;

public class GlobalParameters
{
	public static String mPortName = "PEN";
	public static long mSystemMask = 0xdef;
	public static int mInterfaceType = 0x54c;
	public static int mPage = 3;
	public static int mFunctionsTimeout = 500;
	public static int mProtocolType = ProtocolTypeEnum.Protocol_3000;
	public static int mBaudrate = 57600;
	public static int mTagType = 0x00;
	
	/** Defines the number of retries when connecting through Bluetooth */
	public static final int mBtConnectRetries = 3;
	
	/** Defines, if the myD custom mode is active */
	public static final boolean mMyD_CustomMode = false;
	
	public static final BtSocketTypesEnum mBtSocketType = BtSocketTypesEnum.AUTO;
}
