/*
 * Simple text message, either built for sending or parsed from bytes by the base class, with the
 * text carried in a payload that this type allows. Sub-header 0 holds the sequence number in
 * part2. Sub-header 1 holds the sequence extension in part1 and the encoding in part2, so both of
 * its setters share that sub-header. The request id is the sequence number with the extension as
 * its high byte, computed the same way as in the acknowledgement.
 */
package com.ralsaren.enginee.mototrbo.tms.messages;

import com.ralsaren.enginee.MessageParseException;
import com.ralsaren.enginee.mototrbo.SubHeader;
import com.ralsaren.enginee.mototrbo.tms.TMSMessage;
import com.ralsaren.enginee.mototrbo.tms.TMSMessageTypes;
import com.ralsaren.enginee.mototrbo.tms.TMSPayload;

import java.net.InetAddress;

public class TMSSimpleTextMessage extends TMSMessage{
	public TMSSimpleTextMessage(){
		getFirstHeader().setType(TMSMessageTypes.TMSSimpleText);
		getFirstHeader().setReservedFlag(true);
		// setEncoding pads the list to two zeroed sub-headers, so a new message starts with
		// sequence number and extension 0.
		setEncoding((byte)4);
		setPayload(new TMSPayload());
	}
	public TMSSimpleTextMessage(byte[] data, InetAddress sender, InetAddress recipient) throws MessageParseException{
		super(data, sender, recipient);
	}

	@Override
	public long getRequestId(){
		// The sequence number is five bits and the extension two, so the id is never negative.
		short requestId=(short)getSequenceNumber();
		// Sequence 3 with extension 2 gives (2<<8)|3 = 515; a zero extension leaves 3.
		if(getSequenceNumberExt()!=0){
			requestId=(short)((short)(getSequenceNumberExt()<<8)|requestId);
		}
		return requestId;
	}
	@Override
	protected boolean isAllowPayload(){
		return true;
	}

	@Override
	public boolean isAcknowledgementRequired(){
		return super.isAcknowledgementRequired();
	}
	public void setAcknowledgementRequired(boolean value){
		getFirstHeader().setAcknowledgementRequired(value);
	}

	public byte getSequenceNumber(){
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
		// Padding only appends, so an existing sub-header 1 keeps its encoding part.
		while(getSubHeaders().size()<2){
			getSubHeaders().add(new SubHeader((byte)0x0));
		}
		getSubHeaders().get(1).setPart1(value);
	}

	public byte getEncoding(){
		return getSubHeaders().size()<2?0:getSubHeaders().get(1).getPart2();
	}
	public void setEncoding(final byte value){
		// Likewise keeps an extension already stored in part1 of sub-header 1.
		while(getSubHeaders().size()<2){
			getSubHeaders().add(new SubHeader((byte)0x0));
		}
		getSubHeaders().get(1).setPart2(value);
	}

	public String getMessageText(){
		// Returns an empty string, not null, when there is no payload.
		return getPayload()==null?"":getPayload().getText();
	}
	public void setMessageText(final String value){
		// Creates the payload on first use, so setting text works on a parsed message without one.
		if(getPayload()==null){
			setPayload(new TMSPayload());
		}
		getPayload().setText(value);
	}

	@Override
	public String dump(){
		StringBuilder sb=new StringBuilder();
		sb.append(super.dump());
		sb.append("Sequence Number: ").append(getSequenceNumber()).append("\n");
		sb.append("Sequence Number Ext: ").append(getSequenceNumberExt()).append("\n");
		sb.append("Encoding: ").append(getEncoding()).append("\n");
		sb.append("Message Text: ").append(getMessageText()).append("\n");
		return sb.toString();
	}
}
