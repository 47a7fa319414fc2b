/*
 * A UTF-16BE text variant of the simple text message that never asks for an acknowledgement. Both
 * constructors first run the simple text defaults through the implicit super() call. The parsing
 * constructor then decodes the whole datagram as text, and render emits only the encoded text.
 */
package com.ralsaren.enginee.mototrbo.tms.messages;

import com.ralsaren.enginee.MessageParseException;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;

public class TMSDmrTextMessage extends TMSSimpleTextMessage{
	private final static Charset CHARSET_UTF_16BE=Charset.forName("UTF-16BE");
	public TMSDmrTextMessage(){
	}
	public TMSDmrTextMessage(byte[] data, InetAddress sender, InetAddress recipient) throws MessageParseException{
		setSender(sender);
		setRecipient(recipient);
		setMessageText(new String(data, CHARSET_UTF_16BE));
	}
	@Override
	public void setAcknowledgementRequired(boolean value){
	}

	@Override
	public boolean isAcknowledgementRequired(){
		return false;
	}
	@Override
	public byte[] render() throws IOException{
		return CHARSET_UTF_16BE.encode(getMessageText()).array();
	}
}
