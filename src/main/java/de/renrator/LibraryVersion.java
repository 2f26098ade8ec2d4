package de.renrator;

/**
 * The Class to retrieve current library version.
 * 
 */
public class LibraryVersion {
	/**
	 * Gets the version number.
	 *
	 * @return the version number <Version>.<SubVersion>
	 */
	public static String getVersionNumber()	{
		// Version and subversion are separated by a dot, here version 6 and subversion 5.
		return "6.5";
	}
}
