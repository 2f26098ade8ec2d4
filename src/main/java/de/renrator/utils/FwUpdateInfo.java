package de.renrator.utils;

import android.util.Base64;

import de.renrator.exceptions.MssException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class FwUpdateInfo
{
	private String md5;
	// HwInfo:
	private byte hwConfig;
	private byte hwIndex;
	// FwInfo:
	private byte fwConfig;
	private byte fwIndex;
	private byte fwBuild;
	private String description;
	private String fwData;
	
	public FwUpdateInfo(byte[] _rffContentBytes) throws MssException
	{
		try
		{
			InputStream in = new ByteArrayInputStream(_rffContentBytes);
			parseXml(in);
			
			if(!verifyMd5())
			{
				throw new MssException("MD5 check failed");
			}
		}
		catch(Exception e)
		{
			throw new MssException("Exception decoding RFF contents");
		}
	}
	
	public FwUpdateInfo(InputStream _inputStream) throws MssException
	{
		try
		{
			parseXml(_inputStream);			
			if(!verifyMd5())
			{
				throw new MssException("MD5 check failed");
			}
		}
		catch(Exception e)
		{
			throw new MssException("Exception decoding RFF contents");
		}
	}

	private void parseXml(InputStream _inputStream) throws IOException,
			SAXException, ParserConfigurationException
	{
		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// Refuse external entities and DTDs where the parser supports it:
			try
			{
				builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch(ParserConfigurationException ignored)
			{
			}
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			
			Document doc = builder.parse(_inputStream);
			doc.getDocumentElement().normalize();
			
			md5 = doc.getElementsByTagName("MD5").item(0).getTextContent();
			hwConfig = (byte)Integer.parseInt(doc.getElementsByTagName("HW_CONFIG").item(0).getTextContent());
			hwIndex = (byte)Integer.parseInt(doc.getElementsByTagName("HW_INDEX").item(0).getTextContent());
			fwConfig = (byte)Integer.parseInt(doc.getElementsByTagName("FW_CONFIG").item(0).getTextContent());
			fwIndex = (byte)Integer.parseInt(doc.getElementsByTagName("FW_INDEX").item(0).getTextContent());
			fwBuild = (byte)Integer.parseInt(doc.getElementsByTagName("FW_BUILD").item(0).getTextContent());
			description = doc.getElementsByTagName("Description").item(0).getTextContent();
			fwData = doc.getElementsByTagName("FWData").item(0).getTextContent();
		}
		finally
		{
			_inputStream.close();
		}
	}

	private byte[] decodeFwData()
	{
	    return Base64.decode(fwData, Base64.DEFAULT);
	}

	private boolean verifyMd5()
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
		    byte[] fwBytes = decodeFwData();
		    		    
		    md.update(fwBytes);
		    byte[] digest = md.digest();
		    
		    String mdHashStr = HelperFunctions.bytesToHexStr(digest).replaceAll("\\s", "");
		    
		    if(md5.toUpperCase().compareTo(mdHashStr) == 0)
		    {
		    	return true;
		    }
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}

	    return false;
	}

	public String getDescription()
	{
		return description;
	}
	
	public String getHwInfo()
	{
		return HelperFunctions.bytesToHexStr(new byte[] {hwConfig, hwIndex}).replaceAll(" ", ".");
	}

	public String getFwInfo()
	{
		return HelperFunctions.bytesToHexStr(new byte[] {fwConfig, fwIndex, fwBuild}).replaceAll(" ", ".");
	}
	
	public byte[] getFwBytes()
	{
		byte[] fwBytes = decodeFwData();

		switch(hwConfig)
		{
		case(byte)0xA1:
			fwBytes = Arrays.copyOf(fwBytes, 116*1024); // -> 116 KB
			break;
		
		case(byte)0xA8:
		case(byte)0xB8:
		case(byte)0xB9:
		case(byte)0xCA:
		case(byte)0xCB:
			fwBytes = Arrays.copyOf(fwBytes, 164*1024); // -> 164 KB
			break;

		case(byte)0xA9:
		case(byte)0xAB:
		case(byte)0xAC:
		case(byte)0xB0:
		case(byte)0xB3:
		case(byte)0xBC:
		case(byte)0xBD:
		case(byte)0xC2:
		case(byte)0xC3:
			fwBytes = Arrays.copyOf(fwBytes, 78*1024); // -> 78 KB
			break;
		
		case(byte)0xAA:
		case(byte)0xAE:
		case(byte)0xB6:
		case(byte)0xCE:
			switch(hwIndex)
			{
			case 0x01:
			case 0x02:
			case 0x03:
			case 0x04:
			case 0x05:
				fwBytes = Arrays.copyOf(fwBytes, 78*1024); // -> 78 KB
				break;

			case 0x11:
			case 0x12:
			case 0x13:
			case 0x14:
			case 0x15:
				fwBytes = Arrays.copyOf(fwBytes, 332*1024); // -> 332 KB
				break;

			default:
				break;
			}
			break;

		case(byte)0xAD:
			switch(hwIndex)
			{
			case 0x01:
			case 0x02:
			case 0x03:
			case 0x04:
				fwBytes = Arrays.copyOf(fwBytes, 78*1024); // -> 78 KB
				break;

			case 0x11:
			case 0x12:
			case 0x13:
			case 0x14:
			case 0x1A:
			case 0x1B:
				fwBytes = Arrays.copyOf(fwBytes, 332*1024); // -> 332 KB
				break;

			default:
				break;
			}
			break;
			
		case(byte)0xBF:
			switch(hwIndex)
			{
			case(byte)0xA0:
			case(byte)0x02:
			case(byte)0x04:
			case(byte)0x06:
			case(byte)0x08:
				fwBytes = Arrays.copyOf(fwBytes, 78*1024); // -> 78 KB
				break;
				
			case(byte)0xA1:
			case(byte)0x12:
			case(byte)0x14:
			case(byte)0x16:
			case(byte)0x18:
				fwBytes = Arrays.copyOf(fwBytes, 332*1024); // -> 332 KB
				break;
				
			default:
				break;
			}
			break;

		case(byte)0xC4:
			switch(hwIndex)
			{
			case 0x01:
			case 0x02:
			case 0x21:
			case 0x22:
				fwBytes = Arrays.copyOf(fwBytes, 78*1024); // -> 78 KB
				break;

			case 0x11:
			case 0x12:
			case 0x31:
			case 0x32:
				fwBytes = Arrays.copyOf(fwBytes, 332*1024); // -> 332 KB
				break;

			default:
				break;
			}
			break;

		case(byte)0xC7:
			switch(hwIndex)
			{
			case 0x21:
			case 0x22:
				fwBytes = Arrays.copyOf(fwBytes, 164*1024); // -> 164 KB
				break;
			default:
				fwBytes = Arrays.copyOf(fwBytes, 78*1024); // -> 78 KB
				break;
			}
			break;

		case(byte)0xC8:
			switch(hwIndex)
			{
			case 0x01:
			case 0x02:
			case 0x03:
			case 0x04:
			case 0x05:
			case 0x09:
			case 0x0A:
			case 0x0B:
			case 0x0C:
			case 0x0D:
				fwBytes = Arrays.copyOf(fwBytes, 78*1024); // -> 78 KB
				break;

			case 0x21:
			case 0x22:
			case 0x23:
			case 0x24:
			case 0x25:
			case 0x29:
			case 0x2A:
			case 0x2B:
			case 0x2C:
			case 0x2D:
				fwBytes = Arrays.copyOf(fwBytes, 164*1024); // -> 164 KB
				break;

			default:
				break;
			}
			break;

		case(byte)0xD0:
			fwBytes = Arrays.copyOf(fwBytes, 332*1024); // -> 332 KB
			break;
		
		case(byte)0xD3:
			switch(hwIndex)
			{
			case 0x01:
			case 0x11:
			case 0x12:
			case 0x21:
			case 0x22:
				fwBytes = Arrays.copyOf(fwBytes, 332*1024); // -> 332 KB
				break;

			default:
				break;
			}
			break;
		
		default:
			break;
		}
		
		return fwBytes;
	}
	
	public boolean checkCompatibilityWith(ReaderIDInfo _readerIdInfo)
	{
		byte[] readerIdBytes = _readerIdInfo.getBytes();
		return checkCompatibilityWith(readerIdBytes[3], readerIdBytes[4]);
	}

	public boolean checkCompatibilityWith(byte _hwConfig, byte _hwIndex)
	{
		if(_hwConfig == hwConfig && _hwIndex == hwIndex)
		{
			byte[] readerInfoBlock = null;
			byte[] fwBytes = decodeFwData();

			switch(hwConfig)
			{
			case(byte)0xA1: readerInfoBlock = Arrays.copyOfRange(fwBytes, 0x1FFE2, 0x1FFE2+20); break;
			case(byte)0xA8:
			case(byte)0xB8:
			case(byte)0xB9:
			case(byte)0xCA:
				readerInfoBlock = Arrays.copyOfRange(fwBytes, 0x2AFC0, 0x2AFC0+40);
				break;

			case(byte)0xA9:
			case(byte)0xAB:
			case(byte)0xAC:
			case(byte)0xB0:
			case(byte)0xB3:
			case(byte)0xBC:
			case(byte)0xBD:
			case(byte)0xC2:
			case(byte)0xC3:
				readerInfoBlock = Arrays.copyOfRange(fwBytes, 0x157C0, 0x157C0+40);
				break;

			case(byte)0xAA:
			case(byte)0xAE:
			case(byte)0xB6:
			case(byte)0xCE:
				switch(hwIndex)
				{
				case 0x01:
				case 0x02:
				case 0x03:
				case 0x04:
				case 0x05:
					readerInfoBlock = Arrays.copyOfRange(fwBytes, 0x157C0, 0x157C0+40);
					break;

				case 0x11:
				case 0x12:
				case 0x13:
				case 0x14:
				case 0x15:
					readerInfoBlock = Arrays.copyOfRange(fwBytes, 0x55DD4, 0x55DD4+40);
					break;
				default:
					break;
				}
				break;
			case(byte)0xAD:
				switch(hwIndex)
				{
				case 0x01:
				case 0x02:
				case 0x03:
				case 0x04:
					readerInfoBlock = Arrays.copyOfRange(fwBytes, 0x157C0, 0x157C0+40);
					break;

				case 0x11:
				case 0x12:
				case 0x13:
				case 0x14:
				case 0x1A:
				case 0x1B:
					readerInfoBlock = Arrays.copyOfRange(fwBytes, 0x55DD4, 0x55DD4+40);
					break;
				default:
					break;
				}
				break;
			case(byte)0xBF:
				switch(hwIndex)
				{
				case(byte)0xA0:
				case(byte)0x02:
				case(byte)0x04:
				case(byte)0x06:
				case(byte)0x08:
					readerInfoBlock = Arrays.copyOfRange(fwBytes, 0x157C0, 0x157C0+40);
					break;

				case(byte)0xA1:
				case(byte)0x12:
				case(byte)0x14:
				case(byte)0x16:
				case(byte)0x18:
					readerInfoBlock = Arrays.copyOfRange(fwBytes, 0x55DD4, 0x55DD4+40);
					break;
				default:
					break;
				}
				break;
			case(byte)0xC4:
				switch(hwIndex)
				{
				case 0x01:
				case 0x02:
				case 0x21:
				case 0x22:
					readerInfoBlock = Arrays.copyOfRange(fwBytes, 0x157C0, 0x157C0+40);
					break;

				case 0x11:
				case 0x12:
				case 0x31:
				case 0x32:
					readerInfoBlock = Arrays.copyOfRange(fwBytes, 0x55DD4, 0x55DD4+40);
					break;
				default:
					break;
				}
				break;
			case(byte)0xC7:
				switch(hwIndex)
				{
				case 0x21:
				case 0x22:
					readerInfoBlock = Arrays.copyOfRange(fwBytes, 0x2BC08, 0x2BC08+40);
					break;
				default:
					readerInfoBlock = Arrays.copyOfRange(fwBytes, 0x157C0, 0x157C0+40);
					break;
				}
				break;
			case(byte)0xC8:
				switch(hwIndex)
				{
				case 0x01:
				case 0x02:
				case 0x03:
				case 0x04:
				case 0x05:
				case 0x09:
				case 0x0A:
				case 0x0B:
				case 0x0C:
				case 0x0D:
					readerInfoBlock = Arrays.copyOfRange(fwBytes, 0x157C0, 0x157C0+40);
					break;

				case 0x21:
				case 0x22:
				case 0x23:
				case 0x24:
				case 0x25:
				case 0x29:
				case 0x2A:
				case 0x2B:
				case 0x2C:
				case 0x2D:
					readerInfoBlock = Arrays.copyOfRange(fwBytes, 0x2BC08, 0x2BC08+40);
					break;

				default:
					break;
				}
				break;
			case(byte)0xCB: readerInfoBlock = Arrays.copyOfRange(fwBytes, 0x2BC08, 0x2BC08+40); break;
			case(byte)0xD0: readerInfoBlock = Arrays.copyOfRange(fwBytes, 0x55DD4, 0x55DD4+40); break;
			case(byte)0xD3:
				switch(hwIndex)
				{
				case 0x01:
				case 0x11:
				case 0x12:
				case 0x21:
				case 0x22:
					readerInfoBlock = Arrays.copyOfRange(fwBytes, 0x55DD4, 0x55DD4+40);
					break;

				default:
					break;
				}
				break;
				
			default:
				break;
			}

			if(readerInfoBlock!=null)
			{
				if(readerInfoBlock.length >= 40)
				{
					// Extract Reader Info block:
					byte[] helpBuff = new byte[readerInfoBlock.length/2];
					int bytesWritten = 0;
					int bytesToSkip = 0;
					while(bytesWritten < helpBuff.length)
					{	
						helpBuff[bytesWritten] = readerInfoBlock[bytesToSkip];
						bytesWritten++;
						bytesToSkip++;
						helpBuff[bytesWritten] = readerInfoBlock[bytesToSkip];
						bytesWritten++;
						bytesToSkip += 3;
					}
					readerInfoBlock = helpBuff;
				}
					
				// Check if Config-Values are equal:
				if(readerInfoBlock[1] == 1)
				{
					boolean valuesIdentical = false;
					switch(hwConfig)
					{
						case(byte)0xA9:
						case(byte)0xAC:
						{
							if(readerInfoBlock[3] == 0x00)
							{
								valuesIdentical = true;
							}
						}
						break;

						case(byte)0xAB:
						case(byte)0xC7:
						case(byte)0xC8:
						case(byte)0xCB:
						{
							if(readerInfoBlock[3] == 0x01)
							{
								valuesIdentical = true;
							}
						}
						break;
	
						case(byte)0xA8:
						case(byte)0xCA:
						{
							if(readerInfoBlock[3] == 0x02)
							{
								valuesIdentical = true;
							}
						}
						break;

						case(byte)0xAA:
						case(byte)0xAD:
						case(byte)0xAE:
						case(byte)0xB0:
						case(byte)0xB3:
						case(byte)0xB6:
						case(byte)0xBC:
						case(byte)0xBD:
						case(byte)0xBF:
						{
							if(readerInfoBlock[3] == 0x03)
							{
								valuesIdentical = true;
							}
						}
						break;

						case(byte)0xA1:
						{
							if(readerInfoBlock[3] == 0x04)
							{
								valuesIdentical = true;
							}
						}
						break;

						case(byte)0xB8:
						case(byte)0xB9:
						{
							if(readerInfoBlock[3] == 0x05)
							{
								valuesIdentical = true;
							}
						}
						break;

						case(byte)0xC2:
						case(byte)0xC3:
						{
							if(readerInfoBlock[3] == 0x09)
							{
								valuesIdentical = true;
							}
						}
						break;

						case(byte)0xC4:
						{
							if(readerInfoBlock[3] == 0x0A)
							{
								valuesIdentical = true;
							}
						}
						break;

						case(byte)0xCE:
						case(byte)0xD0:
						case(byte)0xD3:
						{
							if(readerInfoBlock[3] == 0x0B)
							{
								valuesIdentical = true;
							}
						}
					}
					return valuesIdentical;
				}
			}
		}
		return false;
	}
}
