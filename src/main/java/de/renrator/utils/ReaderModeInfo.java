/*
 * Turns a mode byte and optional script-name bytes into a reader mode and a script name string
 * decoded with the platform default charset.
 */
package de.renrator.utils;

public class ReaderModeInfo
{
	
	//
	//Fields
	//
	private final ReaderModesEnum mode;
	private String scriptName;
	
	
	//
	//Constructor
	//
	public ReaderModeInfo(byte _modeByte, byte[] _scrName)
	{
		// Only 0x00 maps to DOC; every other byte value maps to SPC.
		if(_modeByte == 0x00)
        {
            this.mode = ReaderModesEnum.DOC;
        }
        else
        {
            this.mode = ReaderModesEnum.SPC;
        }
		
		// With null name bytes, scriptName stays null and toString prints null.
		if( _scrName != null )
		{
			try
			{
				this.scriptName = new String( _scrName );
			}
			catch(Exception ex)
			{
				this.scriptName = "";
			}

		}
	}


	
	//
	//Property Getters
	//
	public ReaderModesEnum getMode()
	{
		return this.mode;
	}

	public String getScriptName()
	{
		return this.scriptName;
	}
	

	//
	//Other methods
	//
	@Override
	public String toString()
	{
		String rStr = "Mode: " + this.mode.toString() + "\n";
		rStr += "ScriptName: " + this.scriptName + "\n";
		return rStr;
	}
	
	
}
