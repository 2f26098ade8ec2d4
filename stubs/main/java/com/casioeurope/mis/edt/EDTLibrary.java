/*
 * REPLACEMENT for CASIO's Enterprise Developer Tools (com.casioeurope.mis.edt), which no registry
 * serves: the device's NFC switch, the one member that ANDSER_ITG600 calls.
 */
package com.casioeurope.mis.edt;

public class EDTLibrary {

    private static volatile boolean nfcEnabled = true;

    public static boolean enableNfc(boolean enable) {
        nfcEnabled = enable;
        return true;
    }
}
