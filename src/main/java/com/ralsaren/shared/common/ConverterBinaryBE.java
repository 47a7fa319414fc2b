/*
 * Reads and writes big-endian integers of 16, 24, 32 and 64 bits, most significant byte first.
 * Each can work at an offset in a byte array, or through ByteArrayInputStream and
 * ByteArrayOutputStream. The array forms touch only the bytes from offset onward, relying on
 * Java's own bounds checks, so the buffer must hold offset plus the width. Apart from the 16-bit
 * array readers, each signed/unsigned pair computes the same bits.
 */
package com.ralsaren.shared.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

@SuppressWarnings("unused")
public class ConverterBinaryBE
{
	public static short ReadInt16(byte[] buffer, int offset)
	{
		// Only the second byte needs masking, because the short cast discards the first byte's
		// sign extension anyway. For example, 0xFF, 0x38 becomes 0xFFFFFF38, which is cast to
		// -200.
		return (short)(buffer[offset] << 8 | (buffer[offset + 1] & 0xff));
	}
	
	public static short ReadInt16(ByteArrayInputStream iStream) throws IOException
	{
		// ByteArrayInputStream.read gives each byte as 0..255, so no mask is needed, and the short
		// cast makes values above 0x7FFF negative. The first read supplies the high byte because
		// Java evaluates the left operand first.
		return (short)(iStream.read() << 8 | iStream.read());
	}
	
	public static void WriteInt16(byte[] buffer, int offset, short value)
	{
		// The high byte goes first, so -200 (0xFF38) is written as 0xFF then 0x38.
		buffer[offset] = (byte) ((value >> 8) & 0xff);
		buffer[offset + 1] = (byte)(value & 0xff);
	}
	
	public static void WriteInt16(ByteArrayOutputStream iStream, short value) throws IOException
	{
		iStream.write((byte) ((value >> 8) & 0xff));
		iStream.write((byte)(value & 0xff));
	}
	
	public static int ReadUInt16(byte[] buffer, int offset)
	{
		// Both bytes are masked, so the int result is 0..65535; 0xFF, 0x38 gives 65336 rather than
		// -200.
		return  ((buffer[offset] & 0xff) << 8 | (buffer[offset + 1] & 0xff));
	}
	
	public static short ReadUInt16(ByteArrayInputStream iStream)
	{
		// Computes the same short as the stream ReadInt16, so values above 32767 arrive negative;
		// mask with 0xffff to get 0..65535.
		return (short)(iStream.read() << 8 | iStream.read());
	}
	
	public static void WriteUInt16(byte[] buffer, int offset, short value)
	{
		buffer[offset] = (byte) ((value >> 8) & 0xff);
		buffer[offset + 1] = (byte)(value & 0xff);
	}
	
	public static void WriteUInt16(ByteArrayOutputStream iStream, int value) throws IOException
	{
		// Takes an int but writes only its low 16 bits; for example, 0x12345 goes out as 0x23,
		// 0x45.
		iStream.write((byte) ((value >> 8) & 0xff));
		iStream.write((byte)(value & 0xff));
	}
	
	public static int ReadInt32(byte[] buffer, int offset)
	{
		int value = 0;
		// Each pass shifts the result up by 8 and ORs in the next masked byte, so after four
		// passes the first byte fills bits 24..31. For example, 0x00, 0x00, 0x01, 0x02 gives 258,
		// and a first byte of 0x80 or more gives a negative int.
		for (int i = 0; i < 4; i++)
		{
			value <<= 8;
			value |= buffer[offset + i] & 0xff;
		}
		return value;
	}
	
	public static int ReadInt32(ByteArrayInputStream iStream)
	{
		int value = 0;
		for (int i = 0; i < 4; i++)
		{
			value <<= 8;
			value |= iStream.read();
		}
		return value;
	}
	
	public static void WriteInt32(byte[] buffer, int offset, int value)
	{
		buffer[offset] = (byte) ((value >> 24) & 0xff);
		buffer[offset + 1] = (byte)((value >> 16) & 0xff);
		buffer[offset + 2] = (byte)((value >> 8) & 0xff);
		buffer[offset + 3] = (byte)(value & 0xff);
	}
	
	/**
	 * ByteArrayOutputStream.write(int) throws no checked exception, so these stream writers need
	 * no throws clause.
	 */
	public static void WriteInt32(ByteArrayOutputStream iStream, int value)
	{
		iStream.write((byte) ((value >> 24) & 0xff));
		iStream.write((byte)((value >> 16) & 0xff));
		iStream.write((byte)((value >> 8) & 0xff));
		iStream.write((byte)(value & 0xff));
	}
	
	/**
	 * Runs the same loop as ReadInt32, so values above 2147483647 come back negative; mask with
	 * 0xFFFFFFFFL to use them as unsigned.
	 */
	public static int ReadUInt32(byte[] buffer, int offset)
	{
		int value = 0;
		for (int i = 0; i < 4; i++)
		{
			value <<= 8;
			value |= buffer[offset + i] & 0xff;
		}
		return value;
	}
	
	public static int ReadUInt32(ByteArrayInputStream iStream)
	{
		int value = 0;
		for (int i = 0; i < 4; i++)
		{
			value <<= 8;
			value |= iStream.read();
		}
		return value;
	}
	
	public static void WriteUInt32(byte[] buffer, int offset, int value)
	{
		buffer[offset] = (byte) ((value >> 24) & 0xff);
		buffer[offset + 1] = (byte)((value >> 16) & 0xff);
		buffer[offset + 2] = (byte)((value >> 8) & 0xff);
		buffer[offset + 3] = (byte)(value & 0xff);
	}
	
	public static void WriteUInt32(ByteArrayOutputStream iStream, int value)
	{
		iStream.write((byte) ((value >> 24) & 0xff));
		iStream.write((byte)((value >> 16) & 0xff));
		iStream.write((byte)((value >> 8) & 0xff));
		iStream.write((byte)(value & 0xff));
	}
	
	/**
	 * Three passes fill only bits 0..23, so the array result is always 0..16777215 and never
	 * negative.
	 */
	public static int ReadUInt24(byte[] buffer, int offset)
	{
		int value = 0;
		for (int i = 0; i < 3; i++)
		{
			value <<= 8;
			value |= buffer[offset + i] & 0xff;
		}
		return value;
	}
	
	public static int ReadUInt24(ByteArrayInputStream iStream)
	{
		int value = 0;
		for (int i = 0; i < 3; i++)
		{
			value <<= 8;
			value |= iStream.read();
		}
		return value;
	}
	
	public static void WriteUInt24(byte[] buffer, int offset, int value)
	{
		// Bits above 23 are dropped; for example, 0x01ABCDEF is written as 0xAB, 0xCD, 0xEF.
		buffer[offset] = (byte)((value >> 16) & 0xff);
		buffer[offset + 1] = (byte)((value >> 8) & 0xff);
		buffer[offset + 2] = (byte)(value & 0xff);
	}
	
	public static void WriteUInt24(ByteArrayOutputStream iStream, int value)
	{
		iStream.write((byte)((value >> 16) & 0xff));
		iStream.write((byte)((value >> 8) & 0xff));
		iStream.write((byte)(value & 0xff));
	}

	public static long ReadInt64(byte[] buffer, int offset)
	{
		long value = 0;
		for (int i = 0; i < 8; i++)
		{
			value <<= 8;
			// The masked byte is an int in 0..255, widened to long before the OR, so no sign bits
			// reach the upper bytes.
			value |= buffer[offset + i] & 0xff;
		}
		return value;
	}
	
	public static long ReadUInt64(byte[] buffer, int offset)
	{
		long value = 0;
		for (int i = 0; i < 8; i++)
		{
			value <<= 8;
			value |= buffer[offset + i] & 0xff;
		}
		return value;
	}
	
	public static void WriteUInt64(byte[] buffer, int offset, long value)
	{
		// Fills from the last byte back: each pass stores the low 8 bits, then shifts right. Index
		// offset + 7 therefore gets the least significant byte and offset gets the most. The
		// arithmetic shift does no harm because only the low bits are stored.
		for (int i = 7; i >= 0; i--)
		{
			buffer[offset + i] = (byte)(value & 0xFF);
			value >>= 8;
		}
	}
	
	public static void WriteUInt64(ByteArrayOutputStream iStream, long value)
	{
		// Uses the same byte order as the array form, most significant byte first.
		iStream.write((byte)((value >> 56) & 0xFF));
		iStream.write((byte)((value >> 48) & 0xFF));
		iStream.write((byte)((value >> 40) & 0xFF));
		iStream.write((byte)((value >> 32) & 0xFF));
		iStream.write((byte)((value >> 24) & 0xFF));
		iStream.write((byte)((value >> 16) & 0xFF));
		iStream.write((byte)((value >> 8) & 0xFF));
		iStream.write((byte)(value & 0xFF));
	}
	
}
