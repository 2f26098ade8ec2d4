/*
 * Turns a chip's identification answer and its measurement answers into readings, each a symbol, a
 * value and a unit. The byte-array constructor looks at byte 1 to pick one of two identity
 * sources: a DIN 15459 UID object, or raw serial, product, version and mode fields read from fixed
 * offsets. setSensorValueBytes then decodes one measurement answer, choosing the formula from byte
 * 0 (the quantity) and byte 1 (the sensor variant), and passes each result to addSensorValue. That
 * method appends to three parallel lists, which the getters copy out as arrays. The pressure
 * variants read calibration constants, so setCalibration must be called before them. The
 * electrical and pressure variant 0x00 branches read the raw identity fields, so they depend on
 * how the instance was built.
 */
package de.renrator.TELID;

import de.renrator.exceptions.WrongParameterException;
import de.renrator.utils.DIN15459_UID_QCMICS;
import de.renrator.utils.HelperFunctions;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each instance is built once from an identification answer or a UID string and is then filled by
 * setSensorValueBytes. Readings are only ever appended. If a second answer is decoded on the same
 * instance, its values come after the first answer's values in every list and in every output.
 */
@SuppressWarnings({"ManualArrayCopy", "IntegerDivisionInFloatingPointContext",
        "WeakerAccess"})
public class TELIDSensorInfo {
    // Null exactly when the byte-array constructor took its raw-field branch. Every identity
    // getter and getTELIDDescription test this null to choose between the UID and the raw fields.
    private final DIN15459_UID_QCMICS uid;
    // Either the unsigned last byte of the identification answer, from 0 to 255, or a fixed 10
    // from the string constructor. getCalculationTime_ms scales it by 10.
    private final int calculationTimeFactor;

    // Entry i of this list, of sensorUnits and of sensorSymbols all describe the same reading. The
    // lists stay aligned because addSensorValue is the only code that adds to them, and it adds to
    // all three together.
    private final List <Double> sensorValues;
    private final List <String> sensorUnits;
    private final List <String> sensorSymbols;

    /**
     * Only set if no DIN 15459 UID was received
     */
    private int serialNumber;
    // These four fields are set only by the raw-field branch of the byte-array constructor and
    // otherwise keep their default 0. With the UID form, mode reads 0 and subVersion reads 0, so
    // the electrical branch of setSensorValueBytes adds no reading, and the pressure variant 0x00
    // switch on productCode adds nothing.
    private byte productCode;
    private byte versionCode;
    private byte subVersion;
    private byte mode;

    // Stored as a plain Object and cast to TELIDCalibration only when a pressure answer is
    // decoded. An object of any other type therefore fails at that point with a
    // ClassCastException, not here.
    private Object calibration;

    /**
     * Constructor
     *
     * @param fcAnswer the fc parameter you received
     */
    public TELIDSensorInfo (final byte[] fcAnswer) {
        // Fifteen bytes cover the raw-field branch, which reads up to index 13, plus the trailing
        // time-factor byte. A null array fails here with a NullPointerException.
        if (fcAnswer.length < 15) {
            throw new IllegalArgumentException ("Not enough bytes received!");
        }

        // Compared as signed bytes: (byte) 0xA0 is -96 and (byte) 0x80 is -128. So the text form
        // needs exactly 0xA0, and the byte form takes 0x80 to 0x9F.
        if (fcAnswer[1] == (byte) 0xA0) {
            // UID as text
            this.uid = new DIN15459_UID_QCMICS (new String (Arrays.copyOfRange (fcAnswer, 2, 18)));
        } else if (fcAnswer[1] >= (byte) 0x80 && fcAnswer[1] < (byte) 0xA0) {
            // UID as bytes
            // The byte UID takes the 11 bytes at offsets 2 to 12.
            this.uid = new DIN15459_UID_QCMICS (Arrays.copyOfRange (fcAnswer, 2, 13));
        } else {
            // This branch handles every other value of byte 1: 0x00 to 0x7F and 0xA1 to 0xFF.
            this.uid = null;
            serialNumber = 0;
            // The serial is 24 bits, big-endian, in bytes 2 to 4. Masking with 0xFF stops the sign
            // of a byte from spreading into the higher bits. Bytes 01 02 03 give 0x010203 = 66051.
            serialNumber += ((fcAnswer[2] & 0xFF) << 16);
            serialNumber += ((fcAnswer[3] & 0xFF) << 8);
            serialNumber += (fcAnswer[4] & 0xFF);
            // Bytes 5 to 9 are not read here, and byte 1 is used only for the branch choice.
            productCode = fcAnswer[10];
            versionCode = fcAnswer[11];
            subVersion = fcAnswer[12];
            mode = fcAnswer[13];
        }

        // Read from the last position, whatever the answer's length. A final byte of 0xC8 gives
        // 200, which getCalculationTime_ms reports as 2000 ms.
        calculationTimeFactor = fcAnswer[fcAnswer.length - 1] & 0xff;

        // Both constructors start with empty lists, so the getters return empty arrays until a
        // measurement answer has been decoded.
        sensorValues = new ArrayList <> ();
        sensorUnits = new ArrayList <> ();
        sensorSymbols = new ArrayList <> ();
    }

    /**
     * Constructor.
     *
     * @param din15459UidString the DIN 15459 UID of your chip as string
     */
    public TELIDSensorInfo (final String din15459UidString) {
        // Only the UID is known here. The raw identity fields stay 0 and the time factor is fixed
        // at 10, which gives 100 ms.
        this.uid = new DIN15459_UID_QCMICS (din15459UidString);
        this.calculationTimeFactor = 10;

        sensorValues = new ArrayList <> ();
        sensorUnits = new ArrayList <> ();
        sensorSymbols = new ArrayList <> ();
    }

    /**
     * Returns the Calculation time for the sensor in milliseconds.
     *
     * @return Milliseconds as long for the sensor.
     */
    public long getCalculationTime_ms () {
        // Integer arithmetic on at most 255, so the result is between 0 and 2550 ms.
        return calculationTimeFactor * 10;
    }

    /**
     * Fill active calibration
     *
     * @param calibration - The calibration object you filled for this chip
     */
    public void setCalibration (final Object calibration) {
        // Must be called before decoding any pressure answer. No type check happens here; the
        // pressure branches cast the object and pick the inner calibration type from byte 1.
        this.calibration = calibration;
    }

    /**
     * Fill the sensorvalue list. (Parsing service bytes)
     *
     * @param ffAnswerData - The FF answer of the transponder
     * @throws WrongParameterException thrown if part of the service bytes was not usable
     */
    public void setSensorValueBytes (final byte[] ffAnswerData) throws WrongParameterException {
        // Byte 0 picks the physical quantity and byte 1 usually picks the sensor variant; the
        // measured data starts at byte 2. Bytes are read by direct index, so an answer shorter
        // than its branch expects ends with an ArrayIndexOutOfBoundsException, possibly after some
        // readings were already added.
        switch (ffAnswerData[0]) {
            case (byte) 0xA0: { // Values with type identifiers
                // Bytes 0 and 1 are dropped, so payload index 0 is answer byte 2. The payload
                // holds 'Q', a block count, 'Y' or 'y', the values per block, and then the value
                // entries.
                final byte[] payload = Arrays.copyOfRange (ffAnswerData, 2, ffAnswerData.length);
                // Four bytes are the minimum header, checked before any of the four fixed
                // positions is read.
                if (payload.length < 4) {
                    throw new IllegalArgumentException ("Not enough bytes!");
                }
                if ((char) payload[0] != 'Q') {
                    throw new IllegalArgumentException ("Q not found");
                }
                // The byte is cast straight to a char, so only the ASCII letters Y or y match.
                switch ((char) payload[2]) {
                    case 'Y':
                    case 'y': {
                        // Both counts are signed bytes, so a stored 0x80 or higher reads as
                        // negative.
                        final byte blockCount = payload[1];
                        final byte valuesPerBlock = payload[3];
                        final byte[] valueBytes = Arrays.copyOfRange (payload, 4, payload.length);
                        // Multiplication binds tighter than the shift, so this is blockCount *
                        // valuesPerBlock * 4. For example, 2 blocks of 3 values need at least 24
                        // value bytes.
                        if (valueBytes.length < blockCount * valuesPerBlock << 2) {
                            throw new IllegalArgumentException ("Not enough bytes!");
                        }
                        // Each entry: 4 byte type identifier followed by a 4 byte float in inverted byte order
                        int offset = 0;
                        // The block count does not bound this loop. Each pass of the inner loop
                        // reads valuesPerBlock entries and moves the offset 8 bytes per entry, and
                        // the passes repeat until the offset reaches the end of the value bytes.
                        // If valuesPerBlock is zero or negative, no entry is read.
                        while (valuesPerBlock > 0 && offset < valueBytes.length) {
                            for (int n = 0; n < valuesPerBlock; n++) {
                                try {
                                    // The four identifier bytes are decoded with the platform
                                    // default charset and trimmed, so padding spaces are removed.
                                    // The same string then picks both the symbol and the unit.
                                    final String typeIdentifier =
                                            new String (Arrays.copyOfRange (valueBytes, offset, offset + 4)).trim ();
                                    final ByteBuffer valueBuffer = ByteBuffer.wrap (HelperFunctions.getInverted (
                                            Arrays.copyOfRange (valueBytes, offset + 4, offset + 8)));
                                    // The float from the buffer is widened to double. If the
                                    // symbol or unit lookup throws, nothing is added for this
                                    // entry, because addSensorValue is the last call in the try
                                    // block.
                                    addSensorValue (PhysicalSizesFunctions.getSymbol (
                                                    PhysicalSizesFunctions.parseFromTypeIdentifier (typeIdentifier)),
                                            valueBuffer.getFloat (), UnitStrings.getUnitString (typeIdentifier));
                                } catch (Exception e) {
                                    // Entries that cannot be parsed are skipped
                                }
                                // Advanced even after a failed entry, so one bad entry does not
                                // shift the entries after it.
                                offset += 8;
                            }
                        }
                        // Needed to leave the method: without it, control would fall through from
                        // this case into the default case and throw "Y/y not found" after the
                        // values had already been added.
                        return;
                    }
                    default:
                        throw new IllegalArgumentException ("Y/y not found");
                }
            }
            case 0x00: // I/O
                // Only variant 0 exists for I/O. Any other byte 1 throws before a reading is
                // added.
                if (ffAnswerData[1] != 0) {
                    throw new WrongParameterException ("Wrong Phy. Größe. Should be 0");
                } else {
                    // Sensor value is a byte saved as a representative for the 8 - I/O Pins.
                    addSensorValue ("I/O: ", ffAnswerData[2] & 0xFF, "");
                }
                break;
            case 0x01: // Temperature
                switch (ffAnswerData[1]) {
                    case (byte) 0x00:
                    case (byte) 0x80:
                    case 0x01: {
                        // A 16-bit big-endian raw word from bytes 2 and 3, built as an unsigned
                        // int and then widened to long.
                        final long temperatureBuffer =
                                ((ffAnswerData[2] & 0xFF) << 8)
                                        + (ffAnswerData[3] & 0xFF);

                        // If negative value conversion
                        int temperatureValue;

                        switch (ffAnswerData[1]) {
                            case (byte) 0x00:
                            case (byte) 0x80:
                                // The sign bit of byte 2 marks a negative reading. The upper 12
                                // bits of the raw word are a two's-complement count in steps of
                                // 0.0625 °C.
                                if ((ffAnswerData[2] & 0x80) != 0) {
                                    // For bytes FF 00: 0xFF00 >> 4 is 0xFF0, masked to 0x7F0 =
                                    // 2032, and 2032 - 2048 = -16 steps, which is -1.0 °C.
                                    final long temp = (temperatureBuffer >> 4) & 0x07ff;
                                    temperatureValue =
                                            (int) ((temp - 2048) * 0.0625 * 10);
                                } else {
                                    // For bytes 19 00: 0x1900 >> 4 = 400 steps, and 400 * 0.0625 =
                                    // 25.0 °C. Times 10 this gives 250.
                                    final long temp = (temperatureBuffer >> 4);
                                    temperatureValue = (int) (temp * 0.0625 * 10);
                                }
                                // The cast to int truncates toward zero at tenths, so the reading
                                // keeps one decimal place and is never rounded up.
                                addSensorValue ("T = ", temperatureValue / 10.0, "°C");
                                break;
                            case 0x01:
                                if ((ffAnswerData[2] & 0x80) != 0) {
                                    // Negates the 16-bit word by subtracting one and inverting,
                                    // then drops the low 4 bits; the code negates the result
                                    // afterwards. For bytes FF 00: 0xFEFF inverted is 0x0100,
                                    // shifted gives 16, and 16 * 0.125 = -2.0 °C.
                                    final long temp = (~(temperatureBuffer - 1) & 0xFFFF) >> 4;
                                    temperatureValue = (int) (-(temp * 0.125) * 10);
                                } else {
                                    // The 0x07FFF mask clears the sign bit. For bytes 19 00:
                                    // 0x1900 >> 4 = 400, and 400 * 0.125 = 50.0 °C.
                                    final long temp = (temperatureBuffer & 0x07FFF) >> 4;
                                    temperatureValue = (int) (temp * 0.125 * 10);
                                }
                                addSensorValue ("T = ", temperatureValue / 10.0, "°C");
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    default:
                        throw new WrongParameterException ("Wrong Sensor. Sensor not implemented.");
                }
                break;
            case 0x02:
                throw new WrongParameterException ("Wrong Phy. Größe. Not supported");
            // Both humidity variants report relative humidity first and temperature second.
            // Humidity comes from bytes 4 and 5, temperature from bytes 2 and 3.
            case 0x03: // Humidity
                switch (ffAnswerData[1]) {
                    case (byte) 0x80:
                    case 0x00: {
                        final int calculationValueTemperature;
                        final int calculationValueHumidity;

                        switch (ffAnswerData[1]) {
                            case (byte) 0x80:
                                final long humidityBuffer =
                                        ((ffAnswerData[4] & 0xFF) << 8)
                                                + (ffAnswerData[5] & 0xFF);
                                final long temperatureBuffer =
                                        ((ffAnswerData[2] & 0xFF) << 8)
                                                + (ffAnswerData[3] & 0xFF);

                                // The raw word is scaled to a fraction of 65536. A raw humidity of
                                // 0x8000 gives 0.5 * 100 = 50.0 %.
                                calculationValueHumidity =
                                        (int) ((humidityBuffer / Math.pow (2, 16)) * 100 * 10);
                                addSensorValue ("RH = ", calculationValueHumidity / 10.0, "%");

                                // A raw temperature of 0x8000 gives 0.5 * 175 - 45 = 42.5 °C,
                                // stored as 425 tenths.
                                calculationValueTemperature =
                                        (int) (((temperatureBuffer / Math.pow (2, 16)) * 175
                                                - 45) * 10);
                                addSensorValue ("T = ", calculationValueTemperature / 10.0, "°C");
                                break;
                            case 0x00:
                                // The 0xfffc mask clears the lowest two bits of each raw word
                                // before scaling.
                                final long huBuffer =
                                        (((ffAnswerData[4] & 0xFF) << 8)
                                                + (ffAnswerData[5] & 0xFF)) & 0xfffc;
                                final long teBuffer =
                                        (((ffAnswerData[2] & 0xFF) << 8)
                                                + (ffAnswerData[3] & 0xFF)) & 0xfffc;

                                // A raw humidity of 0x8000 gives 0.5 * 125 - 6 = 56.5 %.
                                calculationValueHumidity =
                                        (int) (((huBuffer / Math.pow (2, 16)) * 125 - 6) * 10);
                                addSensorValue ("RH = ", calculationValueHumidity / 10.0, "%");

                                // A raw temperature of 0x8000 gives 0.5 * 175.72 - 46.85 = 41.01
                                // °C. The truncation to tenths then gives 41.0.
                                calculationValueTemperature =
                                        (int) (((teBuffer / Math.pow (2, 16)) * 175.72
                                                - 46.85) * 10);
                                addSensorValue ("T = ", calculationValueTemperature / 10.0, "°C");
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    default:
                        throw new WrongParameterException ("Wrong Sensor. Sensor not implemented.");
                }
                break;
            // Four variants are accepted. 0x80 and 0x00 use T241Calibration constants, and 0x01
            // and 0x02 use T243Calibration constants. Any other byte 1 throws.
            case 0x04: // Pressure

                switch (ffAnswerData[1]) {
                    case (byte) 0x80:
                    case 0x00:
                    case 0x01:
                    case 0x02: {

                        switch (ffAnswerData[1]) {
                            case (byte) 0x80: // T241 calibration, depending on the product version
                                // Both the outer calibration object and its inner calibration must
                                // be set, or the branch throws before reading any data.
                                if (calibration == null) {
                                    throw new WrongParameterException ("Calibration not initialized!");
                                }

                                // Casts twice, once to TELIDCalibration and once to
                                // T241Calibration, so a calibration of another type fails with a
                                // ClassCastException.
                                final T241Calibration calibration241 =
                                        (T241Calibration) (((TELIDCalibration) calibration).getCalibration ());
                                if (calibration241 == null) {
                                    throw new WrongParameterException ("Calibration not initialized!");
                                }
                                int temperature;
                                int temperatureCompensation = 0;

                                // Raw pressure is 24 bits, big-endian, in bytes 2 to 4. The 24-bit
                                // raw temperature in bytes 5 to 7 follows.
                                final long calculationPressure =
                                        ((ffAnswerData[2] & 0xFF) << 16)
                                                + ((ffAnswerData[3] & 0xFF) << 8)
                                                + (ffAnswerData[4] & 0xFF);
                                // The temperature difference is the raw temperature minus C5
                                // shifted left by 8, which is C5 * 256.
                                final long temperatureDifference =
                                        ((ffAnswerData[5] & 0xFF) << 16)
                                                + ((ffAnswerData[6] & 0xFF) << 8)
                                                + (ffAnswerData[7] & 0xFF)
                                                - (calibration241.C5 << 8);

                                // Temperature in hundredths of a degree, starting from 2000 (20.00
                                // °C) and moving by dT * C6 / 2^23. A dT of 0 gives exactly 2000.
                                temperature =
                                        ((int) (2000
                                                + ((calibration241.C6 / Math.pow (2, 23))
                                                * temperatureDifference)));

                                // The compensation depends on the product version
                                switch (uid.getProductVersion ()) {
                                    // The product version character comes from the UID, so this
                                    // variant relies on the instance having a UID. Version '0' and
                                    // version '1' use different scale factors, and any other
                                    // version adds no reading.
                                    case '0':
                                        // Offset and sensitivity grow linearly with dT: OFF = C2 *
                                        // 2^16 + C4 * dT / 2^7, and SENS = C1 * 2^15 + C3 * dT /
                                        // 2^8.
                                        long OFF = (long) ((calibration241.C2 * (long) Math.pow (2, 16))
                                                + ((calibration241.C4 * temperatureDifference) / ((long) Math.pow (2, 7))));
                                        long SENS = (long) ((calibration241.C1 * (long) Math.pow (2, 15))
                                                + ((calibration241.C3 * temperatureDifference) / ((long) Math.pow (2, 8))));
                                        long SENST1 = 0;
                                        long OFFT1 = 0;

                                        // Integer division truncates toward zero. So 1999 (19.99
                                        // °C) takes the low branch, and 2000 takes the high
                                        // branch.
                                        if ((temperature / 100) < 20) { // Low temperature
                                            temperatureCompensation = (int) ((Math.pow (temperatureDifference, 2) * 3) / Math.pow (2, 33));

                                            OFFT1 = (long) (
                                                    (Math.pow (temperature - 2000, 2)
                                                            / Math.pow (2, 1)) * 3);

                                            SENST1 = (long) ((Math.pow (temperature - 2000, 2) * 5)
                                                    / Math.pow (2, 3));

                                            // Again by truncation, -1550 / 100 is -15 and does not
                                            // count as very low; -1600 gives -16 and does.
                                            if ((temperature / 100) < -15) { // Very low temperature
                                                OFFT1 += (long) (Math.pow (temperature + 1500, 2) * 7);
                                                SENST1 += (long) (Math.pow (temperature + 1500, 2) * 4);
                                            }
                                        } else { // High temperature
                                            // Above 20 °C the sensitivity correction SENST1 stays
                                            // 0, and only the offset and the temperature are
                                            // corrected.
                                            temperatureCompensation = (int) (Math.pow (temperatureDifference, 2)
                                                    / Math.pow (2, 37) * 2);

                                            OFFT1 =
                                                    (long) ((Math.pow (temperature - 2000, 2) / Math.pow (2, 4)));

                                        }

                                        // The branch was chosen from the temperature before
                                        // correction. Subtracting the correction only now keeps
                                        // that choice fixed.
                                        temperature -= temperatureCompensation;
                                        SENS -= SENST1;
                                        OFF -= OFFT1;
                                        // Pressure = (D1 * SENS / 2^21 - OFF) / 2^13, truncated to
                                        // an int of tenths. The next line divides it by 10.0 to
                                        // give mbar.
                                        int calculationPressureValue =
                                                (int) ((((calculationPressure * SENS) / Math.pow (2, 21)) - OFF)
                                                        / (Math.pow (2, 13)));
                                        addSensorValue ("p = ",
                                                calculationPressureValue / 10.0, "mbar");
                                        // The temperature is kept in hundredths, so dividing by
                                        // 100.0 gives degrees with two decimal places.
                                        addSensorValue ("T = ", temperature / 100.0, "°C");
                                        break;
                                    case '1':
                                        // Version '1' uses larger base scales (2^17 and 2^16) and
                                        // smaller dT divisors (2^6 and 2^7) than version '0'.
                                        long OFF1 =
                                                (long) ((calibration241.C2 * (long) Math.pow (2, 17))
                                                        + ((calibration241.C4
                                                        * temperatureDifference)
                                                        / ((long) Math.pow (2, 6))));
                                        long SENS1 =
                                                (long) ((calibration241.C1 * (long) Math.pow (2, 16))
                                                        + ((calibration241.C3
                                                        * temperatureDifference)
                                                        / ((long) Math.pow (2, 7))));
                                        long SENST11 = 0;
                                        long OFFT11 = 0;

                                        // This version only applies corrections below 20.00 °C,
                                        // with no very-low or high-temperature step. Above that,
                                        // the compensation, OFFT11 and SENST11 stay 0.
                                        if ((temperature / 100) < 20) { // Low temperature
                                            // The low-temperature correction uses the factor 11 /
                                            // 2^35 for temperature, 31 / 2^3 for offset and 63 /
                                            // 2^5 for sensitivity.
                                            temperatureCompensation = (int) ((Math.pow (temperatureDifference, 2)
                                                    * 11) / Math.pow (2, 35));

                                            OFFT11 = (long) (31 * (
                                                    Math.pow (temperature - 2000, 2) / Math.pow (2, 3)));

                                            SENST11 = (long) ((Math.pow (temperature - 2000, 2) * 63)
                                                    / Math.pow (2, 5));

                                        }

                                        temperature -= temperatureCompensation;
                                        OFF1 -= OFFT11;
                                        SENS1 -= SENST11;
                                        // The result of dividing by 2^15 is truncated, then
                                        // integer-divided by 10, and then divided by 10.0 when
                                        // added. So two truncation steps come before the value is
                                        // reported.
                                        int calculationPressureValue1 =
                                                ((int) ((((calculationPressure * SENS1) / Math.pow (2, 21)) - OFF1)
                                                        / (Math.pow (2, 15)))) / 10;
                                        addSensorValue ("p = ",
                                                calculationPressureValue1 / 10.0, "mbar");
                                        addSensorValue ("T = ", temperature / 100.0, "°C");
                                        break;
                                    default:
                                        break;
                                }

                                break;
                            // This variant selects its formula from the raw productCode and
                            // versionCode fields, so it only yields readings for an instance built
                            // from an identification answer without a UID.
                            case 0x00: // T241 calibration, depending on product and version code
                                if (calibration == null) {
                                    throw new WrongParameterException ("Calibration not initialized!");
                                }

                                // The same two-stage check and cast as the 0x80 variant. Without a
                                // calibration it throws before any data is read.
                                T241Calibration calibration0 =
                                        (T241Calibration) (((TELIDCalibration) calibration).getCalibration ());
                                if (calibration0 == null) {
                                    throw new WrongParameterException ("Calibration not initialized!");
                                }
                                int temperature0;
                                int temperatureCompensation0 = 0;

                                final long calculationPressure0 =
                                        ((ffAnswerData[2] & 0xFF) << 16)
                                                + ((ffAnswerData[3] & 0xFF) << 8)
                                                + (ffAnswerData[4] & 0xFF);
                                // Same layout as the 0x80 variant: raw temperature from bytes 5 to
                                // 7, minus C5 * 256.
                                final long temperatureDifference0 =
                                        ((ffAnswerData[5] & 0xFF) << 16)
                                                + ((ffAnswerData[6] & 0xFF) << 8)
                                                + (ffAnswerData[7] & 0xFF)
                                                - (calibration0.C5 << 8);

                                temperature0 =
                                        ((int) (2000
                                                + ((calibration0.C6 / Math.pow (2, 23))
                                                * temperatureDifference0)));

                                // Only product code 0x24 is handled. Any other product code, or
                                // version codes other than 0x11, 0x22 and 0x15, leave the list
                                // unchanged without an error.
                                switch (productCode) {
                                    case 0x24:
                                        switch (versionCode) {
                                            case 0x11:
                                                // Version 0x11 uses the same base scales as product
                                                // version '1' of the 0x80 variant, with its own
                                                // correction factors.
                                                long OFFTT = (long) ((calibration0.C2 * (long) Math.pow (2, 17))
                                                        + ((calibration0.C4
                                                        * temperatureDifference0)
                                                        / ((long) Math.pow (2, 6))));
                                                long SENSTT = (long) ((calibration0.C1 * (long) Math.pow (2, 16))
                                                        + ((calibration0.C3
                                                        * temperatureDifference0)
                                                        / ((long) Math.pow (2, 7))));

                                                long OFFT1T = 0;
                                                long SENST1T = 0;

                                                // Below 20 °C the temperature correction is dT^2 /
                                                // 2^31. Below -15 °C, extra offset and sensitivity
                                                // terms scaled by 15 and 8 are added.
                                                if ((temperature0 / 100) < 20) { // Low temperature
                                                    temperatureCompensation0 =
                                                            (int) ((Math.pow (temperatureDifference0
                                                                            , 2)) / Math.pow (2, 31));

                                                    OFFT1T = (long) (61 * (
                                                            Math.pow (temperature0 - 2000, 2) / Math.pow (2, 4)));

                                                    SENST1T =
                                                            (long) (2 * Math.pow (temperature0 - 2000, 2));

                                                    if ((temperature0 / 100) < -15) { // Very low temperature
                                                        OFFT1T += (long) (15 * Math.pow (temperature0 + 1500,
                                                                2));
                                                        SENST1T += (long) (8 * Math.pow (temperature0 + 1500,
                                                                2));
                                                    }
                                                }
                                                // The pressure below divides by 2^15, truncates, and
                                                // then integer-divides by 10, like the product
                                                // version '1' path.
                                                temperature0 -= temperatureCompensation0;
                                                OFFTT -= OFFT1T;
                                                SENSTT -= SENST1T;
                                                int calculationPressureValue2 =
                                                        ((int) ((((SENSTT * calculationPressure0) / Math.pow (2, 21))
                                                                - OFFTT) / (Math.pow (2, 15)))) / 10;
                                                addSensorValue ("p = ",
                                                        calculationPressureValue2 / 10.0, "mbar");
                                                addSensorValue ("T = ", temperature0 / 100.0, "°C");
                                                break;

                                            // Version 0x22 uses the same formula and constants as
                                            // product version '0' of the 0x80 variant, apart from
                                            // the factor 7 in the high-temperature compensation.
                                            case 0x22:
                                                long OFF3 =
                                                        (long) ((calibration0.C2 * (long) Math.pow (2, 16))
                                                                + ((calibration0.C4
                                                                * temperatureDifference0)
                                                                / ((long) Math.pow (2, 7))));
                                                long SENS3 =
                                                        (long) ((calibration0.C1 * (long) Math.pow (2, 15))
                                                                + ((calibration0.C3
                                                                * temperatureDifference0)
                                                                / ((long) Math.pow (2, 8))));
                                                long SENST13 = 0;
                                                long OFFT13 = 0;
                                                if ((temperature0 / 100) < 20) { // Low temperature
                                                    temperatureCompensation0 =
                                                            (int) ((Math.pow (temperatureDifference0
                                                            , 2) * 3) / Math.pow (2, 33));

                                                    OFFT13 = (long) (
                                                            (Math.pow (temperature0 - 2000, 2)
                                                                    / Math.pow (2, 1)) * 3);

                                                    SENST13 = (long) ((Math.pow (temperature0 - 2000,
                                                            2) * 5)
                                                            / Math.pow (2, 3));

                                                    if ((temperature0 / 100) < -15) { // Very low temperature
                                                        OFFT13 += (long) (7 * Math.pow (temperature0 + 1500,
                                                                2));
                                                        SENST13 += (long) (4 * Math.pow (temperature0 + 1500,
                                                                2));
                                                    }
                                                } else { // High temperature
                                                    // Above 20 °C only the temperature and offset are
                                                    // corrected, and SENST13 stays 0.
                                                    temperatureCompensation0 = (int) ((Math.pow (
                                                            temperatureDifference0, 2)
                                                            / Math.pow (2, 37)) * 7);

                                                    OFFT13 =
                                                            (long) ((Math.pow (temperature0 - 2000, 2)
                                                                    / Math.pow (2, 4)));

                                                }

                                                temperature0 -= temperatureCompensation0;
                                                OFF3 -= OFFT13;
                                                SENS3 -= SENST13;
                                                // Divides by 2^15 here, without the extra integer
                                                // division by 10 that versions 0x11 and 0x15 apply.
                                                int calculationPressureValue3 =
                                                        (int) ((((calculationPressure0 * SENS3) / Math.pow (2, 21))
                                                                - OFF3) / (Math.pow (2, 15)));
                                                addSensorValue ("p = ",
                                                        calculationPressureValue3 / 10.0, "mbar");
                                                addSensorValue ("T = ", temperature0 / 100.0, "°C");
                                                break;

                                            // Version 0x15 uses the 2^16 and 2^15 base scales. It
                                            // has three temperature bands: below 20 °C, above 45
                                            // °C, and no correction in between.
                                            case 0x15:
                                                long OFF5 =
                                                        (long) ((calibration0.C2 * (long) Math.pow (2, 16))
                                                                + ((calibration0.C4
                                                                * temperatureDifference0)
                                                                / ((long) Math.pow (2, 7))));
                                                long SENS5 =
                                                        (long) ((calibration0.C1 * (long) Math.pow (2, 15))
                                                                + ((calibration0.C3
                                                                * temperatureDifference0)
                                                                / ((long) Math.pow (2, 8))));
                                                long SENST15 = 0;
                                                long OFFT15 = 0;
                                                // The offset correction here is (T - 2000)^2 * 3,
                                                // and the sensitivity correction is (T - 2000)^2 * 2
                                                // / 8. Below -15 °C only the sensitivity gets an
                                                // extra term.
                                                if ((temperature0 / 100) < 20) { // Low temperature
                                                    temperatureCompensation0 =
                                                            (int) ((Math.pow (temperatureDifference0,
                                                                    2)) / Math.pow (2, 31));

                                                    OFFT15 = (long) (
                                                            Math.pow (temperature0 - 2000, 2) * 3);

                                                    SENST15 = (long) ((Math.pow (temperature0 - 2000,
                                                            2) * 2)
                                                            / Math.pow (2, 3));

                                                    if ((temperature0 / 100) < -15) { // Very low temperature
                                                        SENST15 += (long) (2 * Math.pow (temperature0 + 1500,
                                                                2));
                                                    }
                                                } else if ((temperature0 / 100) > 45) {
                                                    // The negative value means the later SENS5 -=
                                                    // SENST15 raises the sensitivity. By integer
                                                    // division, the band starts at 4600 (46.00 °C).
                                                    SENST15 = -(long) (Math.pow (temperature0 - 4500, 2) / Math.pow (2, 3));
                                                }

                                                // The temperature compensation stays 0 outside the
                                                // low band, so above 20 °C the reported temperature
                                                // is the uncorrected one.
                                                temperature0 -= temperatureCompensation0;
                                                OFF5 -= OFFT15;
                                                SENS5 -= SENST15;
                                                // Like version 0x11, the result is divided by 2^15,
                                                // truncated, integer-divided by 10, and then divided
                                                // by 10.0 when added.
                                                int calculationPressureValue4 =
                                                        ((int) ((((calculationPressure0 * SENS5) / Math.pow (2, 21))
                                                                - OFF5) / (Math.pow (2, 15)))) / 10;
                                                addSensorValue ("p = ",
                                                        calculationPressureValue4 / 10.0, "mbar");
                                                addSensorValue ("T = ", temperature0 / 100.0, "°C");
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                break;

                            // Both variants share one linear formula driven by the T243Calibration
                            // limits.
                            case 0x01:
                            case 0x02: // T243 calibration
                                if (calibration == null) {
                                    throw new WrongParameterException ("Calibration not initialized!");
                                }

                                // A calibration whose inner object is not a T243Calibration fails
                                // here with a ClassCastException.
                                final T243Calibration calibration243 =
                                        (T243Calibration) (((TELIDCalibration) calibration).getCalibration ());
                                if (calibration243 == null) {
                                    throw new WrongParameterException ("Calibration not initialized!");
                                }

                                // The raw word maps linearly: 16384 gives Pmin and 49152 gives
                                // Pmax, since the span of 32768 counts covers Pmax - Pmin.
                                final float pressureCalculation =
                                        (((float) (((ffAnswerData[2] & 0xFF)
                                                << 8) + (ffAnswerData[3] & 0xFF)
                                                - 16384)
                                                * (calibration243.Pmax - calibration243.Pmin))
                                                / 32768.0f)
                                                + calibration243.Pmin;

                                // Pressure
                                addSensorValue ("p = ", (int) (pressureCalculation * 1000), "mbar");


                                // Addition binds tighter than the shift, so the whole 16-bit word
                                // from bytes 4 and 5 is shifted right by 4.
                                final long rawTemperature =
                                        ((ffAnswerData[4] & 0xFF) << 8)
                                                + (ffAnswerData[5] & 0xFF) >> 4;
                                // A raw value of 24 gives exactly Tmin, and each count adds 0.05
                                // °C. For example, 224 gives Tmin + 10.0.
                                final double temperatureCalculation =
                                        0.05 * (rawTemperature - 24) + calibration243.Tmin;

                                // Temperature
                                addSensorValue ("T = ", (int) (temperatureCalculation * 10) / 10.0, "°C");

                                break;

                            default:
                                // Reached when byte 1 is 0x80, 0x00, 0x01 or 0x02 but the inner
                                // switch has no case for it. With the outer list as it is, every
                                // accepted value has a case.
                                throw new WrongParameterException ("Wrong Sensor. Sensor bigger than 1 not implemented");
                        }

                        break;
                    }
                    default:
                        throw new WrongParameterException ("Wrong Sensor. Sensor not implemented.");
                }

                break;
            case 0x05: // Electrical Parameters
                // Only variant 0 is handled. Which reading is produced depends on the mode and
                // subVersion fields, not on the answer.
                if (ffAnswerData[1] != 0) {
                    throw new WrongParameterException ("Wrong Sensor. Sensor bigger than 0 not implemented");
                } else {

                    // Voltage or resistance
                    if (this.mode == 0) {
                        // Sub-versions 0x01, 0x04 and 0x05 are read as voltage, 0x02 and 0x03 as
                        // resistance. Any other value, including the 0 left by the UID
                        // constructors, adds nothing.
                        switch (this.subVersion) {
                            case 0x01:
                            case 0x04:
                            case 0x05: { // Voltage
                                // A 32-bit big-endian word from bytes 2 to 5. The first byte is
                                // widened to long before shifting, so a high bit does not turn the
                                // sum negative.
                                final long voltageOffset =
                                        ((long) (ffAnswerData[2] & 0xFF) << 24)
                                                + ((ffAnswerData[3] & 0xFF) << 16)
                                                + ((ffAnswerData[4] & 0xFF) << 8)
                                                + (ffAnswerData[5] & 0xFF);

                                // If the offset is negative
                                final double calculationOffset;

                                // When the top bit is set, subtracting 2^32 makes the value two's
                                // complement. For example, 0xFFFFFFFF becomes -1.
                                if ((ffAnswerData[2] & 0x80) != 0) {
                                    calculationOffset = (voltageOffset - 0x100000000L);
                                } else {
                                    calculationOffset = voltageOffset;
                                }

                                // Divided by 10^6 and kept to hundredths. A raw value of 1,500,000
                                // gives 150, which is reported as 1.5 V.
                                final int voltage =
                                        (int) ((calculationOffset / Math.pow (10, 6)) * 100);
                                addSensorValue ("V = ", voltage / 100.0, "V");
                                break;
                            }
                            case 0x02:
                            case 0x03: // Resistance
                                // Eight bytes from offset 2 are read as two big-endian floats,
                                // rMin and then rMax, because ByteBuffer's default order is
                                // big-endian.
                                final byte[] temp = new byte[8];
                                System.arraycopy (ffAnswerData, 2, temp, 0, 8);
                                final ByteBuffer buffer = ByteBuffer.wrap (temp);
                                final float rMin = buffer.getFloat ();
                                final float rMax = buffer.getFloat ();

                                // Built and sign-corrected in the same way as the voltage word,
                                // from bytes 2 to 5.
                                final long resistanceCalcOffset =
                                        ((long) (ffAnswerData[2] & 0xFF) << 24)
                                                + ((ffAnswerData[3] & 0xFF) << 16)
                                                + ((ffAnswerData[4] & 0xFF) << 8)
                                                + (ffAnswerData[5] & 0xFF);

                                // If negative
                                final float resistanceCalculationOffset;

                                if ((ffAnswerData[2] & 0x80) != 0) {
                                    resistanceCalculationOffset = (resistanceCalcOffset - 0x100000000L);
                                } else {
                                    resistanceCalculationOffset = resistanceCalcOffset;
                                }

                                // R = rMax * offset / (rMin * 1000 - offset), computed in double.
                                // When the offset equals rMin * 1000, the divisor is zero and the
                                // double result is infinite or NaN.
                                final double resistance =
                                        ((rMax * resistanceCalculationOffset) / (rMin * 1000 - resistanceCalculationOffset));

                                // Different layouts for calculations depending on the resistance.
                                if (resistance < 10.0) {
                                    // The number of decimals kept shrinks as the value grows:
                                    // three below 10, two below 100, and one above. Each is
                                    // truncated by the int cast. For example, 12.3456 Ohm is
                                    // reported as 12.34.
                                    addSensorValue ("R = ", (int) (resistance * 1000) / 1000.0, "Ohm");
                                } else if (resistance < 100.0) {
                                    addSensorValue ("R = ", (int) (resistance * 100) / 100.0, "Ohm");
                                } else {
                                    addSensorValue ("R = ", (int) (resistance * 10) / 10.0, "Ohm");
                                }
                                break;
                            default:
                                break;
                        }
                    } else { // Temperature calculated from the resistance

                        // Any non-zero mode takes this path. Twelve bytes from offset 2 are read
                        // as three big-endian floats, in the order T0, rMin, Tc.
                        final byte[] temp = new byte[12];
                        System.arraycopy (ffAnswerData, 2, temp, 0, 12);
                        final ByteBuffer buffer = ByteBuffer.wrap (temp);
                        final float temperatureCalculationT0 = buffer.getFloat ();
                        final float rMin = buffer.getFloat ();
                        final float temperatureCalculationTc = buffer.getFloat ();

                        // The same 32-bit signed word from bytes 2 to 5 as in the voltage branch.
                        final long resistanceCalcOffset =
                                ((long) (ffAnswerData[2] & 0xFF) << 24)
                                        + ((ffAnswerData[3] & 0xFF) << 16)
                                        + ((ffAnswerData[4] & 0xFF) << 8)
                                        + (ffAnswerData[5] & 0xFF);

                        // If negative
                        final float resistanceCalculationOffset;

                        if ((ffAnswerData[2] & 0x80) != 0) {
                            resistanceCalculationOffset = (resistanceCalcOffset - 0x100000000L);
                        } else {
                            resistanceCalculationOffset = resistanceCalcOffset;
                        }
                        // Computed in float: rMin * offset / (T0 * 1000 - offset).
                        final float resistance =
                                ((rMin * resistanceCalculationOffset) / (temperatureCalculationT0
                                        * 1000 - resistanceCalculationOffset));

                        // The temperature is (R - Tc) / 38.5, truncated to tenths before it is
                        // added.
                        final int temperature =
                                (int) (((resistance - temperatureCalculationTc) / 38.5) * 10);
                        addSensorValue ("T = ", temperature / 10.0, "°C");
                    }
                }
                break;
            case 0x08: // Acceleration
                // Only variant 0 is handled. It always adds exactly three readings, x, y and z, in
                // that order.
                if (ffAnswerData[1] != 0) {
                    throw new WrongParameterException ("Wrong Sensor. Sensor bigger than 0 not implemented");
                } else {
                    for (int i = 0; i < 3; i++) {

                        // Word i is read little-endian from bytes 2i+2 and 2i+3, after the two
                        // header bytes.
                        int input = (ffAnswerData[(i * 2) + 3] & 0xFF) << 8;
                        // For word i = 1, the low byte is at index 4 and the high byte at index 5.
                        input += ffAnswerData[(i * 2) + 2] & 0xFF;

                        final int gyValue;

                        // The low 11 bits hold the magnitude. If bit 12 or bit 13 is set, 2048 is
                        // subtracted. Bytes E8 03 give 1000, reported as 1.000 g; the word 0x37FF
                        // gives 2047 - 2048 = -1, reported as -0.001 g.
                        if ((input & 0x3000) == 0) {
                            gyValue = (input & 0x07FF);
                        } else {
                            gyValue = (input & 0x07FF) - 2048;
                        }

                        // The loop index picks the axis symbol. The value is divided by 1000 to
                        // give g.
                        switch (i) {
                            case 0:
                                addSensorValue ("x = ", gyValue / 1000.0, "g");
                                break;
                            case 1:
                                addSensorValue ("y = ", gyValue / 1000.0, "g");
                                break;
                            case 2:
                                addSensorValue ("z = ", gyValue / 1000.0, "g");
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            default:
                // Quantity codes 0x02, 0x06, 0x07 and any code above 0x08 (other than 0xA0) end
                // here without adding a value.
                throw new WrongParameterException ("Wrong Phy. Größe. Not supported");
        }

    }

    /**
     * Returns the values of a measurement as string Array.
     *
     * @return Array, which points to the Strings.
     */
    public String[] getSensorValueStrings () {
        // The three lists always have the same length, so one size serves all three lookups.
        final int length = sensorValues.size ();
        final String[] temp = new String[length];

        for (int i = 0; i < length; i++) {
            // The symbol already ends with its own separator, so the result reads like "T = 25.0
            // °C", with a space before the unit.
            temp[i] =
                    sensorSymbols.get (i) + String.valueOf (sensorValues.get (i)) + " " + sensorUnits.get (i);
        }

        return temp;
    }

    /**
     * Returns the values of a measurement as double Array.
     *
     * @return Array, which points to the values.
     */
    public double[] getSensorValues () {
        // Unboxes each Double into a new array. Changing the array does not affect the stored
        // readings.
        final int length = sensorValues.size ();
        final double[] temp = new double[length];

        for (int i = 0; i < length; i++) {
            temp[i] = sensorValues.get (i);
        }

        return temp;
    }

    /**
     * Returns the units to the masured values as string Array.
     *
     * @return Array, which points to the units.
     */
    public String[] getSensorUnits () {
        // A fresh array each call, in the order the readings were added.
        final int length = sensorUnits.size ();
        final String[] temp = new String[length];

        for (int i = 0; i < length; i++) {
            temp[i] = sensorUnits.get (i);
        }

        return temp;
    }

    /**
     * Retuns the symbols of a measurement as String Array.
     *
     * @return Array, which points to the symbols.
     */
    public String[] getSensorSymbols () {
        // Same order as getSensorValues, so index i in both arrays belongs to the same reading.
        final int length = sensorSymbols.size ();
        final String[] temp = new String[length];

        for (int i = 0; i < length; i++) {
            temp[i] = sensorSymbols.get (i);
        }

        return temp;
    }

    /**
     * Returns a String with the Serialnumber of the chip.
     *
     * @return String with the serialnumber
     */
    public String getSerialNumber () {
        // Without a UID, the 24-bit raw serial is given in decimal, for example "66051"; with one,
        // the UID's own serial string is returned.
        if (uid == null) {
            return Integer.toString (serialNumber);
        }
        return uid.getSerialNumber ();
    }

    // -1 marks that there is no product group; only the UID form carries one.
    public byte getProductGroup () {
        if (uid == null) {
            return -1;
        }
        return (byte) uid.getProductGroup ();
    }

    // A UID code character is cast to byte, which keeps its low 8 bits, so 'A' becomes 65.
    public byte getProductCode () {
        if (uid == null) {
            return productCode;
        }
        return (byte) uid.getProductCode ();
    }

    // With a UID this returns the product version character, the same value the pressure variant
    // 0x80 switches on.
    public byte getVersionCode () {
        if (uid == null) {
            return versionCode;
        }
        return (byte) uid.getProductVersion ();
    }

    // The only way values are stored. Adding the symbol, value and unit together keeps the three
    // lists aligned; duplicates are kept as separate entries.
    public void addSensorValue (final String symbol, final double value, final String unit) {
        sensorSymbols.add (symbol);
        sensorValues.add (value);
        sensorUnits.add (unit);
    }

    // Two lookups. Without a UID, the text comes from productCode, versionCode, mode and
    // subVersion; with one, it comes from the UID's product group, product code and product
    // version characters. Every nested case returns, so no case falls through into the next.
    public String getTELIDDescription () {
        if (uid == null) {
            // A product code of 0 gives an empty string.
            switch (productCode) {
                case 0x00: // Not initialized
                    return "";
                case 0x20: // Temperature
                    // Version 0x03 is tested first, so it is never sorted into the version-based
                    // temperature texts.
                    if (versionCode == 0x03) {
                        return "TELID® 203 - I/O transponder";
                    } else if (versionCode < 0x10) {
                        return "TELID® 211 - Temperature transponder";
                    } else {
                        return "TELID® 211.01 - Temperature transponder";
                    }

                case 0x23: // Humidity
                    return "TELID® 231 - Humidity transponder";
                case 0x24: // Pressure
                    // Only version 0x31 selects the first text; every other version code falls
                    // back to the second.
                    if (versionCode == 0x31) {
                        return "TELID® 243 - Pressure transponder";
                    } else {
                        return "TELID® 241 - Pressure transponder";
                    }
                case 0x25: // Voltage and Resistance measurement
                    // Mode 0x10 is checked before subVersion, so it gives the unsupported text
                    // whatever the subVersion is.
                    if (mode == 0x10) {
                        return "TELID® 251 - Version not supported";
                    } else {
                        switch (this.subVersion) {
                            case 0x01:
                            case 0x04:
                            case 0x05:
                                return "TELID® 251 - Voltage transponder";
                            case 0x02:
                            case 0x03:
                                return "TELID® 251 - Resistance transponder";
                            default:
                                return "TELID® 251 - Version not supported";
                        }
                    }
                case 0x27: // Magnetic field
                    return "TELID® 271 - Magnetic field transponder";
                case 0x28: // Inclination
                    switch (this.versionCode) {
                        case 0x10:
                            return "TELID® 281.3Da - Not supported";
                        case 0x11:
                        case 0x12:
                        case 0x13:
                            return "TELID® 281.i - Inclination transponder";
                        default:
                            return "TELID® 281 - Version not supported";
                    }
                case 0x50: // Pressure
                case 0x51: // Pressure
                    return "TELID® 343.02 - Pressure transponder";
                default:
                    // Formats the signed bytes as two hex digits. Formatter adds 256 to a negative
                    // Byte, so (byte) 0xAB prints as "AB", for example "PC 0xAB, VC 0x01".
                    return "TELID® unknown - " + String.format ("PC 0x%02X, VC 0x%02X", productCode, versionCode);
            }
        } else {
            // The product group characters 'L', 'M', 'N' and 'O' have their own handling. Any
            // other group gives the generic unsupported text, with all three characters filled in
            // through %c.
            switch (uid.getProductGroup ()) {
                case 'L':
                    switch (uid.getProductCode ()) {
                        case 'A': // Temperature
                            return "TELID® 211.03 - Temperature transponder";
                        case 'B': // Voltage
                            // Only version '0' has a text here; any other version reports all
                            // three UID characters.
                            switch (uid.getProductVersion ()) {
                                case '0':
                                    return "TELID® 251.03 - Voltage transponder";
                                default:
                                    return "TELID®.nfc not supported - " + String.format (
                                            "PG: %c, " + "PC: %c, PV: %c", uid.getProductGroup (),
                                            uid.getProductCode (), uid.getProductVersion ()
                                    );
                            }
                        case 'C': // Humidity
                            return "TELID® 235 - Humidity transponder";
                        case 'D': // Pressure
                            return "TELID® 241.02 - Pressure transponder";
                        case 'F': // Humidity
                            return "TELID® 231.02 - Humidity transponder";
                        default:
                            return "TELID®.nfc not supported - " + String.format ("PG: %c, PC: %c, " + "PV: %c",
                                    uid.getProductGroup (), uid.getProductCode (), uid.getProductVersion ());
                    }
                case 'M':
                    switch (uid.getProductCode ()) {
                        case 'A': // I/O Pins
                            return "TELID® 402 - I/O transponder";
                        case 'B': // I/O Pins
                            return "TELID® 403 - I/O transponder";
                        case 'C': // Temperature
                            return "TELID® 412 - Temperature transponder";
                        case 'D': // Temperature
                            return "TELID® 412.HT - Temperature transponder";
                        case 'E': // Proximity
                            return "TELID® 472.R1 - Proximity transponder";
                        case 'F': // Proximity
                            return "TELID® 473.R1 - Proximity transponder";
                        case 'G': // I/O Pins
                            return "TELID® 412.02r - I/O transponder";
                        case 'H': // Voltage
                            return "TELID® 451 - Voltage transponder";
                        default:
                            return "TELID®.nfc not supported - " + String.format ("PG: %c, PC: %c, " + "PV: %c",
                                    uid.getProductGroup (), uid.getProductCode (), uid.getProductVersion ());
                    }
                // Group 'N' has no per-product texts, so every code gets the unsupported text.
                case 'N':
                    return "TELID® not supported - " + String.format ("PG: %c, PC: %c, PV: %c",
                            uid.getProductGroup (), uid.getProductCode (), uid.getProductVersion ());
                case 'O':
                    // In group 'O', product codes 'B', 'F' and 'J' each pick a text by version
                    // character. An unknown version gets a text with the group, code and version
                    // characters.
                    switch (uid.getProductCode ()) {
                        case 'B': // Temperature
                            switch (uid.getProductVersion ()) {
                                case '0':
                                    return "TELID® 210.m-D14 - Temperature transponder";
                                case '1':
                                    return "TELID® 210.m-D14sp - Temperature transponder";
                                case '2':
                                    return "TELID® 210.m-D24 - Temperature transponder";
                                case '3':
                                    return "TELID® 210.m-Q43 - Temperature transponder";
                                case '4':
                                    return "TELID® 211.m-D14 - Temperature transponder";
                                default:
                                    return "TELID® 200 not supported - " + String.format ("PG: %c, PC: %c, " +
                                                    "PV: %c", uid.getProductGroup (), uid.getProductCode (),
                                            uid.getProductVersion ()
                                    );
                            }
                        case 'F': // Force
                            switch (uid.getProductVersion ()) {
                                case '0':
                                    return "TELID® 250.c - Force transponder";
                                default:
                                    return "TELID® 200 not supported - " + String.format ("PG: %c, PC: %c, " +
                                                    "PV: %c", uid.getProductGroup (), uid.getProductCode (),
                                            uid.getProductVersion ()
                                    );
                            }
                        case 'J': // Humidity and Pressure
                            switch (uid.getProductVersion ()) {
                                case '0':
                                    return "TELID® 290.m-D14 - Humidity and Pressure transponder";
                                case '1':
                                    return "TELID® 290.m-D14sp - Humidity and Pressure transponder";
                                case '2':
                                    return "TELID® 290.m-D24 - Humidity and Pressure transponder";
                                case '3':
                                    return "TELID® 290.m-Q43 - Humidity and Pressure transponder";
                                default:
                                    return "TELID® 200 not supported - " + String.format ("PG: %c, PC: %c, " +
                                                    "PV: %c", uid.getProductGroup (), uid.getProductCode (),
                                            uid.getProductVersion ()
                                    );
                            }
                        default:
                            return "TELID® 200 not supported - " + String.format ("PG: %c, PC: %c, " + "PV: %c",
                                    uid.getProductGroup (), uid.getProductCode (), uid.getProductVersion ());
                    }
                // Reached for every product group character other than 'L', 'M', 'N' and 'O'.
                default:
                    return "TELID® not supported - " + String.format ("PG: %c, PC: %c, PV: %c",
                            uid.getProductGroup (), uid.getProductCode (), uid.getProductVersion ());
            }
        }
    }

    @Override
    public String toString () {
        // Starts with the description, so a chip with product code 0 and no UID gives an empty
        // first line.
        StringBuilder returnValue = new StringBuilder (getTELIDDescription () + "\n");
        returnValue.append ("Serial Number: ").append (getSerialNumber ()).append (".");

        returnValue.append ("\n - Sensor values - \n");

        // Unlike getSensorValueStrings, no space is put between the value and the unit, so a line
        // reads like "T = 25.0°C", after a tab.
        for (int i = 0; i < sensorValues.size (); i++) {
            returnValue.append ("\t").append (sensorSymbols.get (i)).append (sensorValues.get (i))
                    .append (sensorUnits.get (i)).append ("\n");
        }
        return returnValue.toString ();
    }
}
