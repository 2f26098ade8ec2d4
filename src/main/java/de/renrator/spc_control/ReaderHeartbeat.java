package de.renrator.spc_control;

// <editor-fold defaultstate="collapsed" desc="ReaderHeartbeat">

/**
 * Class to give information about the internal hardware of the SpcReader.
 */
public class ReaderHeartbeat {

    /**
     * Enums for displaying battery status..
     */
    public enum BatStatus{
        UNKNOWN, PERFECT, GOOD, MEDIUM, LOW
    }

    private int readerId;
    private final BatStatus batStatus;

    /**
     * A null array throws IllegalArgumentException. Fewer than 3 bytes leaves the reader ID at 0,
     * and 8 bytes or fewer gives UNKNOWN.
     */
    ReaderHeartbeat(byte[] _heartbeatBytes) {
        if (_heartbeatBytes == null) {
            throw new IllegalArgumentException();
        }
        //If we have at least 3 bytes we can read the reader ID, otherwise it stays 0
        if (_heartbeatBytes.length >= 3) {
            //First Byte = Lower Level byte
            this.readerId = _heartbeatBytes[0] & 0xFF;
            //Second Byte = Middle Level byte ==> 0xFF shifted 8 bits
            this.readerId += (_heartbeatBytes[1] & 0xFF) << 8;
            //Third Byte = Upper Level byte ==> 0xFF shifted 16 bits
            this.readerId += (_heartbeatBytes[2] & 0xFF) << 16;
        }
        //With bytes 8 to 11 we can check the battery usage...
        if (_heartbeatBytes.length > 11) {
            // Bytes 8-9 and 10-11 are read big-endian (first byte high), unlike the little-endian
            // reader ID above.
            int refFieldVal = _heartbeatBytes[9] & 0xFF;
            refFieldVal += (_heartbeatBytes[8] & 0xFF) << 8;

            int vCapVal = _heartbeatBytes[11] & 0xFF;
            vCapVal += (_heartbeatBytes[10] & 0xFF) << 8;

            // Example: refFieldVal 1000 and vCapVal 1000 give 1000 / 1150 * 100 ≈ 86.96, so
            // MEDIUM. A vCapVal of 0 gives Infinity, capped to 100 and PERFECT, or NaN for 0/0,
            // which fails every test and ends as LOW.
            double batExactPerc = (refFieldVal / (vCapVal * 1.15)) * 100;
            if (batExactPerc > 100) {
                batExactPerc = 100;
            }
            if (batExactPerc > 95) {
                this.batStatus = BatStatus.PERFECT;
            } else if (batExactPerc > 90) {
                this.batStatus = BatStatus.GOOD;
            } else if (batExactPerc > 86) {
                this.batStatus = BatStatus.MEDIUM;
            } else {
                this.batStatus = BatStatus.LOW;
            }
        } else {
            this.batStatus = BatStatus.UNKNOWN;
        }
    }
    
    /**
     * This function returns the reader-ID.
     * @return ReaderID as integer.
     */
    public int getReaderID() {
        return this.readerId;
    }

    /**
     * This function returns the battery status.
     * @return BatStatus as BatStatus enum.
     */
    public BatStatus getBatStatus() {
        return this.batStatus;
    }

}
// </editor-fold>
