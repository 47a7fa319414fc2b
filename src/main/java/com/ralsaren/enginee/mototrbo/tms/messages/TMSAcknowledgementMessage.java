/*
 * Models a text-messaging acknowledgement. The no-argument constructor builds one for sending, and
 * the other constructor parses received bytes through the base class. Success is stored inverted
 * in the first header's acknowledgement-required flag. The sequence number sits in part2 of
 * sub-header 0 and its extension in part1 of sub-header 1. Setters add zeroed sub-headers as
 * needed, and getRequestId joins the two numbers.
 */
package com.ralsaren.enginee.mototrbo.tms.messages;

import com.ralsaren.enginee.MessageParseException;
import com.ralsaren.enginee.mototrbo.SubHeader;
import com.ralsaren.enginee.mototrbo.tms.TMSMessage;
import com.ralsaren.enginee.mototrbo.tms.TMSMessageTypes;

import java.net.InetAddress;

public class TMSAcknowledgementMessage extends TMSMessage{
	public TMSAcknowledgementMessage(){
		getFirstHeader().setType(TMSMessageTypes.TMSAcknowledgement);
	}
	public TMSAcknowledgementMessage(byte[] data, InetAddress sender, InetAddress recipient) throws MessageParseException{
		super(data, sender, recipient);
	}

	@Override
	public long getRequestId(){
		// Sequence number is the low byte of the request id; a non-zero extension supplies the
		// high byte. The sequence number is five bits and the extension two, so the id is never
		// negative.
		short requestId=(short)getSequenceNumber();
		// With a zero extension the id is the sequence number alone; sequence 5 with extension 1
		// gives (1<<8)|5 = 261.
		if(getSequenceNumberExt()!=0){
			requestId=(short)((short)(getSequenceNumberExt()<<8)|requestId);
		}
		return requestId;
	}
	@Override
	public boolean isAcknowledgementRequired(){
		return false;
	}

	public boolean isSuccess(){
		// Inverted, so setSuccess(true) clears the header flag and setSuccess(false) sets it.
		return !getFirstHeader().isAcknowledgementRequired();
	}
	public void setSuccess(final boolean value){
		getFirstHeader().setAcknowledgementRequired(!value);
	}

	public byte getSequenceNumber(){
		// A message without sub-headers reads as sequence 0.
		return getSubHeaders().size()!=0?getSubHeaders().get(0).getPart2():0;
	}
	public void setSequenceNumber(final byte value){
		if(getSubHeaders().size()==0){
			getSubHeaders().add(new SubHeader((byte)0x0));
		}
		getSubHeaders().get(0).setPart2(value);
	}

	public byte getSequenceNumberExt(){
		return getSubHeaders().size()<2?0:getSubHeaders().get(1).getPart1();
	}
	public void setSequenceNumberExt(final byte value){
		// Pads to two sub-headers, so setting only the extension also creates sub-header 0 with
		// sequence 0.
		while(getSubHeaders().size()<2){
			getSubHeaders().add(new SubHeader((byte)0x0));
		}
		getSubHeaders().get(1).setPart1(value);
	}

	@Override
	public String dump(){
		StringBuilder sb=new StringBuilder();
		sb.append(super.dump());

		sb.append("Success: ").append(isSuccess()).append("\n");
		sb.append("Sequence Number: ").append(getSequenceNumber()).append("\n");
		sb.append("Sequence Number Ext: ").append(getSequenceNumberExt()).append("\n");
		return sb.toString();
	}
}
