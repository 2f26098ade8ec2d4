/*
 * REPLACEMENT for CASIO's Enterprise Developer Tools (com.casioeurope.mis.edt), which no registry
 * serves: the callback that tells that the library's service is ready.
 */
package com.casioeurope.mis.edt.type;

import android.os.RemoteException;

public interface LibraryCallback {
    void onLibraryReady() throws RemoteException, UnsupportedOperationException;
}
