/*
 * Runs a TELID sensor measurement over the reader as a series of get-sensor commands and returns
 * the sensor info with its measured value. A first command with the type byte starts the
 * measurement and yields the sensor description. For some product group and code pairs a
 * calibration is needed; it is taken from a static list shared by all calls, or else read from the
 * reader with two more commands and appended to that list, after which the measurement is started
 * again. The method then waits the sensor's calculation time and fetches the value bytes with a
 * final command. Every reply is checked the same way: no reply throws, result 0x24 returns null,
 * and any other nonzero result throws a reader error.
 */
package de.renrator.functions.subfunctions;

import de.renrator.TELID.T241Calibration;
import de.renrator.TELID.T243Calibration;
import de.renrator.TELID.TELIDCalibration;
import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDGroup_3000;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides the TELID 200 commands.</br></br>
 */
public class TELID200_3000 {
	/** Calibrations already read, matched to a sensor by its serial number */
	private static final List<TELIDCalibration> calibrations = new ArrayList<TELIDCalibration>();
    /*------------------------------------------------------------ getSensor ----*/
    /**
     * This command starts a measurement with a sensor.</br></br>
     * The sensor type is defined by the given type byte.
     *
     * @param _comm Communication interface used to communicate with the reader
     * @param _type sensor type
     *
     * @return Corresponding TELIDSensorInfo object</br>
     *         or 'null' if the reader reports that no TELID was found
     *
     * @throws MssException if an error occurred
     */
    public static TELIDSensorInfo getSensor(CommunicationInterface _comm,
                                            byte                   _type)
                                    throws MssException
    {
        // Start request made of the caller's type byte followed by 0x00; this array is replaced by
        // other parameter sets further down.
        byte[] param = {_type, 0x00};
        byte[] com   = null;
        byte[] dat   = null;
        TELIDSensorInfo sensor = null;
        
        //
        //********** start sensor detection process **********|
        //

        com = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_L_GetSensor,
                                                                 null,
                                                                 param,
                                                                 null);
        dat = _comm.sendAndReceive(com,
                                   _comm.isBtInterface(),
                                   false);

        // A null reply means the reader gave no answer at all and is reported as a communication
        // error, not as a reader result.
        if(dat == null)  throw new CommunicationException();

        if(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat) != 0)
        {
            // Result 0x24 is the documented no-TELID case and gives null instead of an exception;
            // each later request repeats this check.
            if(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat) == 0x24)
            	return null;
            else
                throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat));
        }

        //********** create TELID object **********|
        sensor = new TELIDSensorInfo(RFIDFunctions_3000.mProtocol_3000.getDataBytes(dat));
        
        // A calculation time of 255 rejects the sensor before any calibration or value command is
        // sent.
        if (sensor.getCalculationTime_ms() == 255){
        	throw new MssException("TELID not supported");
        }
        
        boolean readCalibration = true;
        boolean needCalibration;
        //********** check if calibration is needed or already stored **********|
        switch (sensor.getProductGroup())
        {
            // Calibration is needed only for group 0x4C with code 0x44 and for group 0xFF with
            // code 0x24; every other combination skips straight to the value request.
            case (byte) 0x4C:			{
            	needCalibration = sensor.getProductCode() == (byte) 0x44;
            	break;
            }
            
            case (byte) 0xFF:
                needCalibration = sensor.getProductCode() == (byte) 0x24;
                break;
                
            default:
                needCalibration = false;
        }

        if(needCalibration){
        	readCalibration = true;
        	//try to find a stored calibration that matches this sensor
        	for (TELIDCalibration calibration : calibrations){
        		// Entries are matched by serial-number string equality, and the first match wins,
        		// so no command is sent to read the calibration again for a known serial.
        		if (calibration.getSerialNumberString().compareTo(sensor.getSerialNumber()) == 0) {
        			sensor.setCalibration(calibration);
        			readCalibration = false;
        			break;
        		}
        	}
        }
        else readCalibration = false;
        // readCalibration is true only when calibration is needed and no cached entry matched.
        if(readCalibration){ 
        //********** read calibration parameters **********|
	            if(sensor.getVersionCode() == (byte) 0x11)
	                Reader_3000.readReaderID(_comm);
	
	            // The first reply's data bytes replace dat; their first two bytes go into the
	            // calibration request, so that reply must carry at least two data bytes.
	            dat = RFIDFunctions_3000.mProtocol_3000.getDataBytes(dat);
	
	            // Calibration request: for example, data bytes {d0, d1, ...} give param {d0, d1,
	            // 0x01}.
	            param = new byte[]{dat[0], dat[1], (byte)0x01};
	            com = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_L_GetSensor,
	                                                                     null,
	                                                                     param,
	                                                                     null);
	            dat = _comm.sendAndReceive(com,
	                                       _comm.isBtInterface(),
	                                       false);
	
	            if(dat == null)  throw new CommunicationException();
	
	            // A 0x24 here still returns null, even though the first reply had described a
	            // sensor.
	            if(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat) != 0)
	            {
	                if(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat) == 0x24)
	            	return null;
	                else
	                    throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat));
	            }
	
	            try
	            {
	              // A fixed 100 ms pause separates the calibration request from the fetch of its
	              // result; an interrupt only prints a trace, and the method continues.
	              Thread.sleep(100);
	            }
	            catch (InterruptedException e)
	            {
	              e.printStackTrace();
	            }
	
	            // the third parameter byte (0x01) is sent again
	            param[0] = (byte)0xFF;
	            // Only the first two bytes change, so this sends {0xFF, 0x00, 0x01}; the reply's
	            // data bytes are the calibration parameters parsed below.
	            param[1] = 0x00;
	            com = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_L_GetSensor,
	                                                                     null,
	                                                                     param,
	                                                                     null);
	            dat = _comm.sendAndReceive(com,
	                                       _comm.isBtInterface(),
	                                       false);
	
	            if(dat == null)  throw new CommunicationException();
	
	            if(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat) != 0)
	            {
	                if(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat) == 0x24)
	                	return null;
	                else
	                    throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat));
	            }
	            
	            // The parser is chosen by product group, then by version code: group 0xFF with
	            // version 0x11, 0x21, 0x22 or 0x23 uses T241Calibration, version 0x31 uses
	            // T243Calibration, and group 0x4C with version 0x44 uses T241Calibration. Any
	            // other version stores nothing, and the sensor gets no calibration from this pass.
	            switch (sensor.getProductGroup()){
	                case (byte) 0xFF:{
	                	switch (sensor.getVersionCode()){
		                	case (byte)0x11: 
		                	case (byte)0x21:
		                	case (byte)0x22:
		                	case (byte)0x23:{
					            try 
					            {
					            	calibrations.add(new TELIDCalibration(sensor.getSerialNumber(), new T241Calibration(RFIDFunctions_3000.mProtocol_3000.getDataBytes(dat))));
					            	// The entry just appended sits at the last index and becomes
					            	// the sensor's calibration, so later calls with the same
					            	// serial find it in the list.
					            	sensor.setCalibration(calibrations.get(calibrations.size() - 1));
					            } 
					            catch (Exception e) 
					            {
					            	e.printStackTrace();
					            	// A failure while building or storing the calibration is
					            	// printed and reported as a communication error; when the
					            	// constructor throws, nothing is appended for this serial.
					            	throw new CommunicationException();
					            }
					            // For these versions the reader ID is read after the calibration
					            // is stored; version 0x11 also reads it before the calibration
					            // request.
					            Reader_3000.readReaderID(_comm);
		                		break;
		                	}
		                		
		                	case (byte)0x31: 
					            try 
					            {
					            	calibrations.add(new TELIDCalibration(sensor.getSerialNumber(), new T243Calibration(RFIDFunctions_3000.mProtocol_3000.getDataBytes(dat))));
					            	sensor.setCalibration(calibrations.get(calibrations.size() - 1));
					            } 
					            catch (Exception e) 
					            {
					            	e.printStackTrace();
					            	throw new CommunicationException();
					            }
		                		break;
		                	
		                }
		            }
	            	break;
	            
		            case (byte)0x4C:{
		            	switch (sensor.getVersionCode()){
		                	case (byte)0x44: 
					            try 
					            {
					            	calibrations.add(new TELIDCalibration(sensor.getSerialNumber(), new T241Calibration(RFIDFunctions_3000.mProtocol_3000.getDataBytes(dat))));
					            	sensor.setCalibration(calibrations.get(calibrations.size() - 1));
					            } 
					            catch (Exception e) 
					            {
					            	e.printStackTrace();
					            	throw new CommunicationException();
					            }
		                		break;
		                }
		                break;
		            }
	            }

	            //********** restart sensor measurement after calibration **********|
	            param = new byte[]{_type, 0x00};
	            // The measurement is started again with the same {type, 0x00} request as the first
	            // command before the value is fetched.
	            com = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_L_GetSensor,
	                                                                     null,
	                                                                     param,
	                                                                     null);
	            dat = _comm.sendAndReceive(com,
	                                       _comm.isBtInterface(),
	                                       false);

	            if(dat == null)  throw new CommunicationException();

	            if(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat) != 0)
	            {
	                if(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat) == 0x24)
	                	return null;
	                else
	                    throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat));
	            }
        }

        //********** sensor value request after internal computation **********|
        try
        {
            // The wait uses the calculation time from the sensor info, for example 100 ms for a
            // reported value of 100, and it is reached with or without a calibration read.
            Thread.sleep(sensor.getCalculationTime_ms());
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        
        // Value request {0xFF, 0x00}; it differs from the calibration fetch only by lacking that
        // request's third byte 0x01.
        param = new byte[]{(byte)0xFF, 0x00};
        com = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_L_GetSensor,
                                                                 null,
                                                                 param,
                                                                 null);
        dat = _comm.sendAndReceive(com,
                                   _comm.isBtInterface(),
                                   false);

        if(dat == null)  throw new CommunicationException();

        if(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat) != 0)
        {
            if(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat) == 0x24)
            	return null;
            else
                throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(dat));
        }

        // The reply's data bytes are handed to the sensor as its value bytes; the returned object
        // also carries any calibration set above.
        sensor.setSensorValueBytes(RFIDFunctions_3000.mProtocol_3000.getDataBytes(dat));
        
        return sensor;
    }
}
