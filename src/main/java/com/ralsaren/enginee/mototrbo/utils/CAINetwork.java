/*
 * Converts between radio, group and accessory IDs and IPv4 addresses whose first octet selects the
 * network and whose other three octets hold a 24-bit ID, big-endian. Network octets, ports and the
 * CRC switch are static fields shared by the whole process, so a setter changes every later
 * conversion and test. The normalize methods rebuild an address under the expected network octet
 * or map a UDP port onto one of a few fixed ones. normalizeStationAddress asks IpHelper for
 * gateways to choose between an address and the next one.
 */
package com.ralsaren.enginee.mototrbo.utils;

import com.ralsaren.shared.common.ConverterBinaryBE;
import com.ralsaren.shared.network.IpHelper;

import java.net.Inet4Address;
import java.net.UnknownHostException;

public class CAINetwork{
	/**
	 * First octet for radio and group-ID addresses; accessory addresses use this value plus one.
	 */
	private static byte m_networkID=12;
	private static byte m_networkGroupID=(byte)0xE1;
	private static byte m_networkUsbId=13;
	private static byte m_networkBluetoothID=14;

	/**
	 * Stays -1 until setShortDataPort is called.
	 */
	private static short m_shortDataPort=-1;

	private static boolean m_controlCRC=true;

	private static short m_user1Port=4010;
	private static short m_user2Port=4011;
	private static short m_user3Port=4012;

	public static byte getNetworkID(){
		return m_networkID;
	}
	public static void setNetworkID(byte value){
		m_networkID=value;
	}

	public static byte getNetworkGroupID(){
		return m_networkGroupID;
	}
	public static byte getNetworkBluetoothID(){
		return m_networkBluetoothID;
	}
	public static byte getNetworkUsbID(){
		return m_networkUsbId;
	}
	public static void setNetworkGroupID(byte value){
		m_networkGroupID=value;
	}

	public static short getShortDataPort(){
		return m_shortDataPort;
	}
	public static void setShortDataPort(short value){
		m_shortDataPort=value;
	}

	public static boolean getControlCRC(){
		return m_controlCRC;
	}
	public static void setControlCRC(boolean value){
		m_controlCRC=value;
	}

	/**
	 * Only the low 24 bits of the ID are kept: with network 12, ID 0x01020304 gives 12.2.3.4.
	 */
	public static Inet4Address getAddressByRadioID(long radioId) throws UnknownHostException{
		return (Inet4Address)Inet4Address.getByAddress(new byte[]{
			getNetworkID(),
			(byte)((radioId>>16)&0xff),
			(byte)((radioId>>8)&0xff),
			(byte)((radioId)&0xff),
		});
	}
	public static Inet4Address getAdressByRadioIdAndType(long radioId, int radioType) throws UnknownHostException{
		getNetworkByteByRadioType(radioType);

		return (Inet4Address)Inet4Address.getByAddress(new byte[]{
			getNetworkByteByRadioType(radioType),
			(byte)((radioId>>16)&0xff),
			(byte)((radioId>>8)&0xff),
			(byte)((radioId)&0xff),
		});
	}
	/**
	 * Type 0 picks the group octet, 6 the USB one, 5 the Bluetooth one, and any other type the
	 * radio network; with defaults, type 5 gives 14.
	 */
	public static byte getNetworkByteByRadioType(int radioType){
		byte networkCai;
		switch(radioType){
		case 0:
			networkCai=getNetworkGroupID();
			break;
		case 6:
			networkCai=getNetworkUsbID();
			break;
		case 5:
			networkCai=getNetworkBluetoothID();
			break;
		default:
			networkCai=getNetworkID();
		}

		return networkCai;
	}

	/**
	 * Reverse of the radio type lookup for the default octets 0xE1, 13 and 14; other values give
	 * type 1.
	 */
	public static byte getSenderTypeByCai(int cai){
		int type;
		switch(cai){
		case 0xE1:
			type=0;
			break;
		case 13:
			type=6;
			break;
		case 14:
			type=5;
			break;
		default:
			type=1;
		}

		return (byte)type;
	}

	public static Inet4Address getAddressByAccessuarID(int radioId) throws UnknownHostException{
		return (Inet4Address)Inet4Address.getByAddress(new byte[]{
			(byte)(getNetworkID()+1),
			(byte)((radioId>>16)&0xff),
			(byte)((radioId>>8)&0xff),
			(byte)((radioId)&0xff),
		});
	}
	public static Inet4Address getAddressByGroupID(int groupId) throws UnknownHostException{
		return (Inet4Address)Inet4Address.getByAddress(new byte[]{
			getNetworkID(),
			(byte)((groupId>>16)&0xff),
			(byte)((groupId>>8)&0xff),
			(byte)((groupId)&0xff),
		});
	}
	public static int getIdByAddress(Inet4Address address){
		int id=0;
		byte[] addrData=address.getAddress();
		for(int i=1;i < 4;i++){
			id<<=8;
			id|=addrData[i]&0xff;
		}
		return id;
	}

	public static int getCaiByAddress(Inet4Address address){
		byte[] addrData=address.getAddress();
		// Taken unsigned, so 0xE1 gives 225 as in getSenderTypeByCai.
		return addrData[0]&0xff;
	}
	public static int getIdByAdressIncome(Inet4Address address){
		byte[] addrData=address.getAddress();
		int r = ((addrData[3]&0xff) | ((addrData[2]&0xff)<<8) | ((addrData[1]&0x0f)<<16));
		return r;
	}
	/**
	 * Reads the first three bytes as a little-endian value and needs at least three bytes; {1, 2,
	 * 3} gives 0x030201.
	 */
	public static int byteArrayToLeInt(byte[] encodedValue){
		int value=0;
		value|=(encodedValue[2] & 0xFF) << 16;
		value|=(encodedValue[1] & 0xFF) << 8;
		value|=(encodedValue[0] & 0xFF);
		return value;
	}
	
	/**
	 * Joins all four octets as one big-endian int, the inverse of getAddressBySUID; a first octet
	 * of 128 or more gives a negative number.
	 */
	public static int getSUIDByAddress(Inet4Address address){
		int id=0;
		byte[] addrData=address.getAddress();
		for(int i=0;i < 4;i++){
			id<<=8;
			id|=addrData[i]&0xff;
		}
		return id;
	}

	public static Inet4Address getAddressBySUID(int ipv4) throws UnknownHostException{
		return (Inet4Address)Inet4Address.getByAddress(new byte[]{
			(byte)((ipv4>>24)&0xff),
			(byte)((ipv4>>16)&0xff),
			(byte)((ipv4>>8)&0xff),
			(byte)(ipv4&0xff),
		});
	}

	public static boolean testAddressGroup(Inet4Address address){
		byte[] addrData=address.getAddress();
		return addrData[0]==m_networkGroupID;
	}
	public static boolean testAddressAccessuar(Inet4Address address){
		byte[] addrData=address.getAddress();
		return addrData[0]==m_networkID+1;
	}
	public static boolean testAddressEquals(Inet4Address address1, Inet4Address address2){
		// Only the ID octets are compared, so the same ID under different network octets counts as
		// equal.
		return getIdByAddress(address1)==getIdByAddress(address2);
	}

	public static Inet4Address normalizeRadioAddress(Inet4Address address) throws UnknownHostException{
		// A non-group address is rebuilt from its ID under the radio network octet; group
		// addresses come back unchanged.
		if(!testAddressGroup(address)){
			return getAddressByRadioID(getIdByAddress(address));
		}
		return address;
	}

	public static Inet4Address normalizeAccessuarAddress(Inet4Address address) throws UnknownHostException{
		// A non-group address is rebuilt from its ID under the accessory octet; group addresses
		// come back unchanged.
		if(!testAddressGroup(address)){
			return getAddressByAccessuarID(getIdByAddress(address));
		}
		return address;
	}

	public static int normalizeUdpPort(int port){
		// Ports 4061 and 4066 map to 4007, 4062 and 4067 to 4008, and 4063 and 4068 to 4001; every
		// other port, the targets included, comes back unchanged.
		switch(port){
		case 4001:
			port=4001;
			break;
		case 4005:
			port=4005;
			break;
		case 4007:
			port=4007;
			break;
		case 4008:
			port=4008;
			break;
		case 4061:
			port=4007;
			break;
		case 4062:
			port=4008;
			break;
		case 4063:
			port=4001;
			break;
		case 4066:
			port=4007;
			break;
		case 4067:
			port=4008;
			break;
		case 4068:
			port=4001;
			break;
		}
		return port;
	}

	public static short getUser1Port(){
		return m_user1Port;
	}
	public static void setUser1Port(short value){
		m_user1Port=value;
	}

	public static short getUser2Port(){
		return m_user2Port;
	}
	public static void setUser2Port(short value){
		m_user2Port=value;
	}

	public static short getUser3Port(){
		return m_user3Port;
	}
	public static void setUser3Port(short value){
		m_user3Port=value;
	}

	public static Inet4Address getInterfaceAddress(Inet4Address address) throws UnknownHostException{
		byte addressBytes[]=address.getAddress();
		// getAddress returns a fresh array, so decrementing its last octet leaves the argument
		// intact; an octet of 0 wraps to 255.
		addressBytes[3]--;
		return (Inet4Address)Inet4Address.getByAddress(addressBytes);
	}

	public static Inet4Address normalizeStationAddress(Inet4Address address){
		Inet4Address stationIp=address;
		try{
			Inet4Address gatewayIp=IpHelper.GetGatewayAddress(stationIp);
			if(gatewayIp.equals(getInterfaceAddress(stationIp))){
				address=stationIp;
				return address;
			}
		}
		catch(Exception e){
			// do nothing
		}
		try{
			byte addressBytes[]=address.getAddress();
			// An octet of 255 wraps to 0 here.
			addressBytes[3]++;
			stationIp=(Inet4Address)Inet4Address.getByAddress(addressBytes);
			Inet4Address gatewayIp=IpHelper.GetGatewayAddress(stationIp);
			if(gatewayIp.equals(getInterfaceAddress(stationIp))){
				address=stationIp;
			}
		}
		catch(Exception e){
			// do nothing
		}
		return address;
	}

	public static Inet4Address replaceID(Inet4Address address, int id) throws UnknownHostException{
		byte addressBytes[]=address.getAddress();
		// Writing starts at index 1, so the network octet of the copy is kept and only the ID
		// changes.
		ConverterBinaryBE.WriteUInt24(addressBytes, 1, id);
		return (Inet4Address)Inet4Address.getByAddress(addressBytes);
	}
}
