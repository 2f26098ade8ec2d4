/*
 * REPLACEMENT for CASIO's Enterprise Developer Tools (com.casioeurope.mis.edt), which no registry
 * serves: the device's NFC switch, the one member that ANDSER_ITG600 calls. It switches the
 * device's own NFC adapter, whose state the platform's NfcAdapter reports; without one it fails.
 */
package com.casioeurope.mis.edt;

import android.app.ActivityThread;
import android.nfc.NfcAdapter;

public class EDTLibrary {

    public static boolean enableNfc(boolean enable) {
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(ActivityThread.currentApplication());
        if (nfc == null) return false;
        return enable ? nfc.enable() : nfc.disable();
    }
}
