/*
 * Int bit flags for tag system groups, each a single distinct bit, so groups combine with OR and
 * are tested with AND; twelve flags cover 0x1 to 0x800 and four use bits 28 to 31.
 */
package de.renrator.utils;

public class SystemMaskEnum
{
	public static final int GROUP_ISO15693  					= 0x1;			
	public static final int GROUP_IID_L   						= 0x2;				
	public static final int GROUP_IID_D   						= 0x4;	
	public static final int GROUP_IID_G   						= 0x8;	
	public static final int GROUP_64BITRO 						= 0x10;		
	public static final int GROUP_ICODEUID						= 0x20;	
	public static final int GROUP_LEGIC_UID						= 0x40;
	public static final int GROUP_ICODE1	   				    = 0x80;									
	public static final int GROUP_ISO14443A   					= 0x100;	
	public static final int GROUP_PICOTAG	   					= 0x200; 				
	public static final int GROUP_IIDP							= 0x400;	 			 
	public static final int GROUP_ISO14443B						= 0x800;	
	public static final int GROUP_ISO15693_TRANSP				= 0x10000000;
	public static final int GROUP_ISO15693_RWblocks				= 0x20000000;
	public static final int GROUP_LEGIC_FS		 		        = 0x40000000;
	/**
	 * As an int this value is negative (Integer.MIN_VALUE), so masks must be tested with AND, not
	 * by sign or magnitude.
	 */
	public static final int GROUP_DUALECHO						= 0x80000000;
}
