/*
 * Static helpers for byte fields. They cover a length-prefixed big-endian integer writer, an
 * unsigned big-endian reader, and readers for keypad digits, IPv4 addresses and Select5 codes,
 * plus a fixed-length Select5 writer.
 */
package com.ralsaren.enginee.mototrbo.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class ConverterBinaryMototrbo{
	/**
	 * Writes len, then the low len bytes of value high byte first, and returns the byte count;
	 * value 0x1234 with len 2 gives 02 12 34 and returns 3.
	 */
	public static int WriteUIntLen(ByteArrayOutputStream stream, int value, int len) throws IOException{
		stream.write((byte)len);
		for(int i=len-1;i >= 0;i--){
			stream.write((byte)((value>>(i*8))&0xff));
		}
		return len+1;
	}
	/**
	 * Reads big-endian over at most 8 bytes; {0x01, 0x02} gives 258.
	 */
	public static long ReadUInt(byte[] data, int offset, int length){
		long result=0;
		for(int i=0;i < 8&&i < length;i++){
			result<<=8;
			result|=data[offset+i]&0xffL;
		}
		return result;
	}

	public static String ReadPhoneNumber(byte[] data, int offset, int len){
		String result="";
		for(int i=0;i < len;i++){
			// Codes 10, 11 and 12 become *, # and P; a code above 12 or negative is dropped
			// without a mark.
			switch(data[offset+i]){
			case 0:
				result+="0";
				break;
			case 1:
				result+="1";
				break;
			case 2:
				result+="2";
				break;
			case 3:
				result+="3";
				break;
			case 4:
				result+="4";
				break;
			case 5:
				result+="5";
				break;
			case 6:
				result+="6";
				break;
			case 7:
				result+="7";
				break;
			case 8:
				result+="8";
				break;
			case 9:
				result+="9";
				break;
			case 10:
				result+="*";
				break;
			case 11:
				result+="#";
				break;
			case 12:
				result+="P";
				break;
			}
		}
		return result;
	}

	public static InetAddress ReadIPAddress(byte[] data, int offset, int len){
		InetAddress result=null;
		byte[] ip=new byte[4];
		// Fewer than four bytes leave the rest zero, so bytes 10 and 1 with len 2 give 10.1.0.0.
		System.arraycopy(data, offset, ip, 0, Math.min(4, len));
		try{
			result=Inet4Address.getByAddress(ip);
		}
		catch(UnknownHostException e){
			e.printStackTrace();
		}
		return result;
	}
	public static String ReadSelect5(byte[] data, int offset, int len){
		String result="";
		for(int i=0;i < len;i++){
			byte b=data[offset+i];
			// High nibble 0 gives the hex digit, 1 and 2 give T or U before the low nibble, 0x50
			// gives G, 0xFF ends the string, and other bytes are skipped; 01 1A FF gives "1TA".
			if((b&0xF0)==0x00){
				result+=String.format("%01X", b);
			}
			else if((b&0xF0)==0x10){
				result+="T"+String.format("%01X", (b&0x0F));
			}
			else if((b&0xF0)==0x20){
				result+="U"+String.format("%01X", (b&0x0F));
			}
			else if(b==0x50){
				result+="G";
			}
			else if((b&0xFF)==0xFF){
				return result;
			}
		}
		return result;
	}
	public static void WriteSelect5(ByteArrayOutputStream stream, String value, int len) throws IOException{
		int j=0;
		// Always writes exactly len bytes. A T or U pair uses two characters for one byte, and
		// once the text runs out 0xFF pads, so "1TA" with len 4 gives 01 1A FF FF. A character
		// that isn't a hex digit throws NumberFormatException.
		for(int i=0;i < len;i++,j++){
			if(value.length()>j){
				switch(value.charAt(j)){
				case 'T':
					stream.write(Byte.parseByte(value.substring(j+1, j+2), 16)|0x10);
					j++;
					break;
				case 'U':
					stream.write(Byte.parseByte(value.substring(j+1, j+2), 16)|0x20);
					j++;
					break;
				case 'G':
					stream.write((byte)0x50);
					break;
				default:
					stream.write(Byte.parseByte(value.substring(j, j+1), 16));
				}
			}
			else{
				stream.write((byte)0xFF);
			}
		}
	}
}
