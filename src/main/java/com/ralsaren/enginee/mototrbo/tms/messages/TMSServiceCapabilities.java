/*
 * Named byte codes 0 to 3 for service capability, with getName turning a code into a label for
 * dumps. A code outside the four gives the prefix plus its decimal value, so 5 gives
 * "TMSServiceCapabilities:5".
 */
package com.ralsaren.enginee.mototrbo.tms.messages;

public class TMSServiceCapabilities{
	private TMSServiceCapabilities(){
	}

	public static final byte Limited=0x0;
	public static final byte Internal=0x1;
	public static final byte External=0x2;
	public static final byte Full=0x3;

	public static String getName(byte value){
		String result;
		if(value==Limited){
			result = "TMSServiceCapabilities.Limited";
		}
		else if(value==Internal){
			result = "TMSServiceCapabilities.Internal";
		}
		else if(value==External){
			result = "TMSServiceCapabilities.External";
		}
		else if(value==Full){
			result = "TMSServiceCapabilities.Full";
		}
		else{
			result = "TMSServiceCapabilities:"+value;
		}
		return result;
	}
}
