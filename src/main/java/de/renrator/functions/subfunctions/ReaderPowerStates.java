/*
 * Treats the DTR line of the CommunicationInterface as the reader's power state: DTR set is IDLE,
 * DTR clear is SUSPEND, and a null interface is UNKNOWN. Each setter changes the line only when it
 * is in the opposite state, and returns true only if reading the line back shows the change.
 */
package de.renrator.functions.subfunctions;

import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.PowerStateEnum;

public class ReaderPowerStates {

	public static PowerStateEnum getPowerState(CommunicationInterface _comm)
	{	
		if(_comm != null)
		{
			if(_comm.isDTR())
			{
				return PowerStateEnum.IDLE;
			}
			else
			{
				return PowerStateEnum.SUSPEND;
			}
		}
		else
		{
			return PowerStateEnum.UNKNOWN;
		}
	}
	
	public static boolean setSuspendState(CommunicationInterface _comm)
	{
		if(_comm == null)
		{
			throw new NullPointerException();
		}
		
		if(_comm.isDTR())
		{
			_comm.clearDTR();
			
			if(_comm.isDTR())
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		else
		{
			return false;
		}
	}
	
	public static boolean setIdleState(CommunicationInterface _comm)
	{
		if(_comm == null)
		{
			throw new NullPointerException();
		}
		
		if(!_comm.isDTR())
		{
			_comm.setDTR();
			
			if(_comm.isDTR())
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}
}
