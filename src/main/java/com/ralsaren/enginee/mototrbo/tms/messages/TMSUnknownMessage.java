/*
 * Fallback for datagrams of unrecognised type. The base class parses the headers, and the full
 * byte array is kept for getData and shown as hex in dump. The request id is always 0.
 */
package com.ralsaren.enginee.mototrbo.tms.messages;

import com.ralsaren.enginee.MessageParseException;
import com.ralsaren.enginee.mototrbo.tms.TMSMessage;
import com.ralsaren.shared.common.ConverterString;

import java.net.InetAddress;

public class TMSUnknownMessage extends TMSMessage{
	private byte[] m_data;
	public TMSUnknownMessage(byte[] data, InetAddress sender, InetAddress recipient) throws MessageParseException{
		super(data, sender, recipient);
		// Stores the caller's array itself, so later changes to it show through getData.
		m_data=data;
	}

	@Override
	public long getRequestId(){
		return 0;
	}
	public byte[] getData(){
		return m_data;
	}
	@Override
	public String dump(){
		StringBuilder sb = new StringBuilder();
		sb.append(super.dump());
		sb.append("Data: 0x").append(ConverterString.arrayToHex(m_data)).append("\n");
		return sb.toString();
	}
}
