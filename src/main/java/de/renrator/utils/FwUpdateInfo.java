/*
 * Parses a firmware update file given as XML bytes or as a stream. It reads an expected MD5,
 * hardware and firmware version bytes, a description and a Base64 firmware image, then checks the
 * MD5 against the decoded image. Every failure in either constructor surfaces as MssException. All
 * fields are set once during construction, and the image is decoded again on each use. getFwBytes
 * resizes the image to a flash size chosen by hardware config and index. checkCompatibilityWith
 * matches the hardware bytes, then reads a reader info block at a fixed offset in the image and
 * checks its config code.
 */
package de.renrator.utils;

import android.util.Base64;

import de.renrator.exceptions.MssException;
import de.renrator.utils.legic.HwConfigEnum;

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
	/**
	 * Expected MD5 of the decoded firmware as hex text from the MD5 element; only this side is
	 * upper-cased before the comparison in verifyMd5.
	 */
	private String md5;
	// HwInfo:
	private byte hwConfig;
	/**
	 * Like hwConfig, the index is parsed from decimal text and narrowed to a byte, so "160"
	 * becomes -96; that is why cases such as (byte)0xA0 need the cast to match.
	 */
	private byte hwIndex;
	// FwInfo:
	private byte fwConfig;
	/**
	 * The firmware bytes are used only by getFwInfo for display.
	 */
	private byte fwIndex;
	private byte fwBuild;
	private String description;
	/**
	 * Base64 text of the firmware image, kept encoded; each call of decodeFwData decodes it again
	 * into a fresh array.
	 */
	private String fwData;
	
	/**
	 * Wraps the bytes in a stream and takes the same parse-then-verify path as the stream
	 * constructor.
	 */
	public FwUpdateInfo(byte[] _rffContentBytes) throws MssException
	{
		try
		{
			InputStream in = new ByteArrayInputStream(_rffContentBytes);
			parseXml(in);
			
			// The MD5 check must follow parseXml, because verifyMd5 reads both md5 and fwData.
			if(!verifyMd5())
			{
				throw new MssException("MD5 check failed");
			}
		}
		catch(Exception e)
		{
			// Every failure ends here: the MD5 mismatch thrown just above, a missing element, a
			// bad number or bad Base64. All of them surface as this one message with no cause
			// attached.
			throw new MssException("Exception decoding RFF contents");
		}
	}
	
	/**
	 * The stream is consumed and closed by parseXml, whether parsing succeeds or not.
	 */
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

	/**
	 * Reads the first element of each expected tag. A missing tag makes item(0) null, so the call
	 * throws a NullPointerException, which the constructors turn into MssException.
	 */
	private void parseXml(InputStream _inputStream) throws IOException,
			SAXException, ParserConfigurationException
	{
		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// Refuse external entities and DTDs where the parser supports it:
			try
			{
				// If the factory rejects a feature, the remaining setFeature calls in this block
				// are skipped and parsing goes on with the factory defaults.
				builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch(ParserConfigurationException ignored)
			{
			}
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			
			Document doc = builder.parse(_inputStream);
			// Merges adjacent text nodes so each getTextContent below reads a value as one piece.
			doc.getDocumentElement().normalize();
			
			md5 = doc.getElementsByTagName("MD5").item(0).getTextContent();
			// Values are decimal text, so Integer.parseInt rejects hex such as "0x15"; the byte
			// cast keeps only the low eight bits.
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
			// Runs even when parsing throws, so the stream is closed on every path.
			_inputStream.close();
		}
	}

	private byte[] decodeFwData()
	{
	    // DEFAULT accepts line breaks in the text. Malformed Base64 throws
	    // IllegalArgumentException, which verifyMd5 does not catch, so during construction it
	    // reaches the constructor's catch.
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
		    
		    // bytesToHexStr yields upper-case pairs separated by spaces, e.g. {0x0A, 0xFF} gives
		    // "0A FF". Stripping whitespace gives "0AFF", the same form as an upper-cased md5
		    // text.
		    String mdHashStr = HelperFunctions.bytesToHexStr(digest).replaceAll("\\s", "");
		    
		    // Any whitespace or prefix in the XML text makes this comparison fail, since only case
		    // is normalized.
		    if(md5.toUpperCase().compareTo(mdHashStr) == 0)
		    {
		    	return true;
		    }
		}
		catch (NoSuchAlgorithmException e)
		{
			// An unavailable MD5 algorithm is treated as a failed check rather than as an
			// exception.
			e.printStackTrace();
		}

	    return false;
	}

	public String getDescription()
	{
		return description;
	}
	
	/**
	 * Formats both hardware bytes as dotted hex, e.g. hwConfig 0x15 and hwIndex 0x02 give "15.02".
	 */
	public String getHwInfo()
	{
		return HelperFunctions.bytesToHexStr(new byte[] {hwConfig, hwIndex}).replaceAll(" ", ".");
	}

	public String getFwInfo()
	{
		return HelperFunctions.bytesToHexStr(new byte[] {fwConfig, fwIndex, fwBuild}).replaceAll(" ", ".");
	}
	
	/**
	 * Decodes the image and resizes it with Arrays.copyOf to the size chosen for the hardware. A
	 * shorter image is padded with zero bytes and a longer one is cut. Configurations or indexes
	 * not listed return the decoded data unchanged.
	 */
	public byte[] getFwBytes()
	{
		byte[] fwBytes = decodeFwData();

		switch(hwConfig)
		{
		case HwConfigEnum.PENmotion:
			// 116*1024 = 118784 bytes.
			fwBytes = Arrays.copyOf(fwBytes, 116*1024); // -> 116 KB
			break;
		
		case HwConfigEnum.POCKETwork:
		case HwConfigEnum.PENsolid_UHF:
		case HwConfigEnum.PENsolid_HF:
		case HwConfigEnum.POCKETwork_v2_2017:
		case HwConfigEnum.IND_0906_128:
			fwBytes = Arrays.copyOf(fwBytes, 164*1024); // -> 164 KB
			break;

		case HwConfigEnum.IT_800:
		case HwConfigEnum.IND_0906:
		case HwConfigEnum.UHF300011:
		case HwConfigEnum.M18_HEAD_700:
		case HwConfigEnum.IKA_2_Reader:
		case HwConfigEnum.IKA_1_Reader:
		case HwConfigEnum.IKA_3_Reader:
		case HwConfigEnum.IT_G500_BM:
		case HwConfigEnum.IT_G500_BML:
			fwBytes = Arrays.copyOf(fwBytes, 78*1024); // -> 78 KB
			break;
		
		case HwConfigEnum.PENmini700:
		case HwConfigEnum.M30_HEAD_700:
		case HwConfigEnum.DESKTOPsmart700:
		case HwConfigEnum.U80_Module:
			// For these configurations the index picks the size: 0x01..0x05 give 78 KB (79872
			// bytes), 0x11..0x15 give 332 KB (339968 bytes), and any other index keeps the decoded
			// length.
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

		case HwConfigEnum.UNI13_700:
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
			
		case HwConfigEnum.U70_Module:
			switch(hwIndex)
			{
			// The casts let values above 0x7F, such as 0xA0, match the signed hwIndex byte.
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

		case HwConfigEnum.UNI13_500:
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

		case HwConfigEnum.Multiantena_UHF:
			switch(hwIndex)
			{
			case 0x21:
			case 0x22:
				fwBytes = Arrays.copyOf(fwBytes, 164*1024); // -> 164 KB
				break;
			default:
				// Unlike the other indexed cases, any index other than 0x21 or 0x22 falls back to
				// 78 KB instead of keeping the decoded length.
				fwBytes = Arrays.copyOf(fwBytes, 78*1024); // -> 78 KB
				break;
			}
			break;

		case HwConfigEnum.INDUSTRYpro8_UHF:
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

		case HwConfigEnum.BeeReader:
			fwBytes = Arrays.copyOf(fwBytes, 332*1024); // -> 332 KB
			break;
		
		case HwConfigEnum.TC77_Module:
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
	
	/**
	 * Takes the hardware config and index from bytes 3 and 4 of the reader ID, so the ID must hold
	 * at least five bytes.
	 */
	public boolean checkCompatibilityWith(ReaderIDInfo _readerIdInfo)
	{
		byte[] readerIdBytes = _readerIdInfo.getBytes();
		return checkCompatibilityWith(readerIdBytes[3], readerIdBytes[4]);
	}

	/**
	 * Returns true only when both hardware bytes equal this file's values and the embedded reader
	 * info block carries the expected config code; every other path returns false.
	 */
	public boolean checkCompatibilityWith(byte _hwConfig, byte _hwIndex)
	{
		if(_hwConfig == hwConfig && _hwIndex == hwIndex)
		{
			byte[] readerInfoBlock = null;
			byte[] fwBytes = decodeFwData();

			switch(hwConfig)
			{
			// Each case copies the reader info block from a fixed offset in the decoded image: 20
			// bytes for PENmotion and 40 for the rest. copyOfRange pads with zeros past the image
			// end and throws if the start lies beyond it; that exception is not caught here.
			case HwConfigEnum.PENmotion: readerInfoBlock = Arrays.copyOfRange(fwBytes, 0x1FFE2, 0x1FFE2+20); break;
			case HwConfigEnum.POCKETwork:
			case HwConfigEnum.PENsolid_UHF:
			case HwConfigEnum.PENsolid_HF:
			case HwConfigEnum.POCKETwork_v2_2017:
				readerInfoBlock = Arrays.copyOfRange(fwBytes, 0x2AFC0, 0x2AFC0+40);
				break;

			case HwConfigEnum.IT_800:
			case HwConfigEnum.IND_0906:
			case HwConfigEnum.UHF300011:
			case HwConfigEnum.M18_HEAD_700:
			case HwConfigEnum.IKA_2_Reader:
			case HwConfigEnum.IKA_1_Reader:
			case HwConfigEnum.IKA_3_Reader:
			case HwConfigEnum.IT_G500_BM:
			case HwConfigEnum.IT_G500_BML:
				readerInfoBlock = Arrays.copyOfRange(fwBytes, 0x157C0, 0x157C0+40);
				break;

			case HwConfigEnum.PENmini700:
			case HwConfigEnum.M30_HEAD_700:
			case HwConfigEnum.DESKTOPsmart700:
			case HwConfigEnum.U80_Module:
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
			case HwConfigEnum.UNI13_700:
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
			case HwConfigEnum.U70_Module:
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
			case HwConfigEnum.UNI13_500:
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
			case HwConfigEnum.Multiantena_UHF:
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
			case HwConfigEnum.INDUSTRYpro8_UHF:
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
			case HwConfigEnum.IND_0906_128: readerInfoBlock = Arrays.copyOfRange(fwBytes, 0x2BC08, 0x2BC08+40); break;
			case HwConfigEnum.BeeReader: readerInfoBlock = Arrays.copyOfRange(fwBytes, 0x55DD4, 0x55DD4+40); break;
			case HwConfigEnum.TC77_Module:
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

			// A null block means the hardware index was not listed for its configuration.
			if(readerInfoBlock!=null)
			{
				// A 40-byte block holds two data bytes in every four; the 20-byte PENmotion block
				// is used as is.
				if(readerInfoBlock.length >= 40)
				{
					// Extract Reader Info block:
					byte[] helpBuff = new byte[readerInfoBlock.length/2];
					int bytesWritten = 0;
					int readIndex = 0;
					while(bytesWritten < helpBuff.length)
					{	
						// Copies bytes 0 and 1, then 4 and 5, then 8 and 9, and so on up to 36 and
						// 37, giving 20 bytes. helpBuff.length is even, so the second write in
						// each pass stays inside the array.
						helpBuff[bytesWritten] = readerInfoBlock[readIndex];
						bytesWritten++;
						readIndex++;
						helpBuff[bytesWritten] = readerInfoBlock[readIndex];
						bytesWritten++;
						readIndex += 3;
					}
					readerInfoBlock = helpBuff;
				}
					
				// Check if Config-Values are equal:
				if(readerInfoBlock[1] == 1)
				{
					// After extraction, byte 1 must equal 1 and byte 3 must match the code for the
					// hardware group, e.g. 0x03 for UNI13_700; configurations not listed leave
					// this false.
					boolean valuesIdentical = false;
					switch(hwConfig)
					{
						case HwConfigEnum.IT_800:
						case HwConfigEnum.UHF300011:
						{
							if(readerInfoBlock[3] == 0x00)
							{
								valuesIdentical = true;
							}
						}
						break;

						case HwConfigEnum.IND_0906:
						case HwConfigEnum.Multiantena_UHF:
						case HwConfigEnum.INDUSTRYpro8_UHF:
						case HwConfigEnum.IND_0906_128:
						{
							if(readerInfoBlock[3] == 0x01)
							{
								valuesIdentical = true;
							}
						}
						break;
	
						case HwConfigEnum.POCKETwork:
						case HwConfigEnum.POCKETwork_v2_2017:
						{
							if(readerInfoBlock[3] == 0x02)
							{
								valuesIdentical = true;
							}
						}
						break;

						case HwConfigEnum.PENmini700:
						case HwConfigEnum.UNI13_700:
						case HwConfigEnum.M30_HEAD_700:
						case HwConfigEnum.M18_HEAD_700:
						case HwConfigEnum.IKA_2_Reader:
						case HwConfigEnum.DESKTOPsmart700:
						case HwConfigEnum.IKA_1_Reader:
						case HwConfigEnum.IKA_3_Reader:
						case HwConfigEnum.U70_Module:
						{
							if(readerInfoBlock[3] == 0x03)
							{
								valuesIdentical = true;
							}
						}
						break;

						case HwConfigEnum.PENmotion:
						{
							if(readerInfoBlock[3] == 0x04)
							{
								valuesIdentical = true;
							}
						}
						break;

						case HwConfigEnum.PENsolid_UHF:
						case HwConfigEnum.PENsolid_HF:
						{
							if(readerInfoBlock[3] == 0x05)
							{
								valuesIdentical = true;
							}
						}
						break;

						case HwConfigEnum.IT_G500_BM:
						case HwConfigEnum.IT_G500_BML:
						{
							if(readerInfoBlock[3] == 0x09)
							{
								valuesIdentical = true;
							}
						}
						break;

						case HwConfigEnum.UNI13_500:
						{
							if(readerInfoBlock[3] == 0x0A)
							{
								valuesIdentical = true;
							}
						}
						break;

						case HwConfigEnum.U80_Module:
						case HwConfigEnum.BeeReader:
						case HwConfigEnum.TC77_Module:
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
