/*
 * Service availability message, either built for sending with its type set and acknowledgement
 * required, or parsed from bytes by the base class. The device code lives in the low three bits of
 * part2 of sub-header 0. With no sub-headers it reads as 1, and the request id is always 0.
 */
package com.ralsaren.enginee.mototrbo.tms.messages;

import com.ralsaren.enginee.MessageParseException;
import com.ralsaren.enginee.mototrbo.SubHeader;
import com.ralsaren.enginee.mototrbo.tms.TMSMessage;
import com.ralsaren.enginee.mototrbo.tms.TMSMessageTypes;

import java.net.InetAddress;

public class TMSServiceAvailabilityMessage extends TMSMessage{
	public TMSServiceAvailabilityMessage(){
		getFirstHeader().setType(TMSMessageTypes.TMSServiceAvailability);
		getFirstHeader().setAcknowledgementRequired(true);
	}
	public TMSServiceAvailabilityMessage(byte[] data, InetAddress sender, InetAddress recipient) throws MessageParseException{
		super(data, sender, recipient);
	}

	public byte getDevice(){
		// Only the low three bits count, so a part2 of 0x0B reads as 3.
		return getSubHeaders().size()==0?1:(byte)(getSubHeaders().get(0).getPart2()&0x07);
	}
	public void setDevice(byte value){
		if(getSubHeaders().size()==0){
			getSubHeaders().add(new SubHeader((byte)0));
		}
		// Bits of value above the low three are dropped before storing, so 0x0A is stored as 2.
		getSubHeaders().get(0).setPart2((byte)(value&0x07));
	}

	@Override
	public long getRequestId(){
		return 0;
	}
	@Override
	public String dump(){
		StringBuilder sb=new StringBuilder();
		sb.append(super.dump());
		sb.append("Device: ").append(TMSServiceCapabilities.getName(getDevice())).append("\n");
		return sb.toString();
	}
}
