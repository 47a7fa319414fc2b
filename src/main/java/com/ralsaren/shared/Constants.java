/*
 * Holds the program's shared fixed values as public static finals: default and protocol-specific
 * network ports, group and ID sentinels, timing and GPS limits, text length limits, and strings
 * used as status, product and licence-feature names. No logic runs here. Several values are
 * derived from others when the class initialises, so changing a base value such as
 * C_DEFAULT_TEXT_MAX_LENGTH or C_DMR_DELAY also moves every value built on it.
 */
package com.ralsaren.shared;

import com.ralsaren.csharp.Version;

@SuppressWarnings("unused")
public class Constants
{
	/**
	 * A Version with all four parts zero, kept as one shared empty value.
	 */
	public static final Version C_EMPTY_VERSION  = new Version(0, 0, 0, 0);
	public static final Version C_RSSINEW_PEER_VERSION  = new Version(2, 30, 10, 0);
	
	public static final String C_EVENT_CALLALERT = "CallAlert";
	
	/**
	 * The defaults for monitoring, agent, server and voice sit side by side as 4019 to 4022, with
	 * C_DEFAULT_MONITORING_PORT declared further down.
	 */
	public static final int C_DEFAULT_AGENT_PORT = 4020;
	public static final int C_DEFAULT_SERVER_PORT = 4021;
	public static final int C_DEFAULT_XRT9000_PORT = 10001;
	public static final int C_DEFAULT_VOICE_PORT = 4022;
	public static final int C_DEFAULT_BEACON_PORT = 3390;
	public static final int C_DEFAULT_SELEX_PORT = 6080;
	public static final int C_DEFAULT_SELEX_DATA_PORT = 6070;
	public static final int C_DEFAULT_SELEX_AUDIO_PORT = 6090;
	public static final int C_DEFAULT_DDMS_PORT = 3000;
	public static final int C_DEFAULT_DDMS_AUTH_PORT = 5055;
	/**
	 * The SIP server and client defaults are adjacent, 5060 and 5061.
	 */
	public static final int C_DEFAULT_SIP_SERVER_PORT = 5060;
	public static final int C_DEFAULT_SIP_CLIENT_PORT = 5061;
	public static final int C_DEFAULT_REPEATER_PORT = 50000;
	public static final int C_DEFAULT_CLOUD_PORT = 5030;
	public static final int C_DEFAULT_SELEX_GATEWAY_ID = 16770000;
	/**
	 * The three group sentinels -1, 0 and -2 are distinct from one another, so one int can carry
	 * any of them without ambiguity among the three.
	 */
	public static final int C_GROUP_ALL = -1;
	public static final int C_GROUP_BROADCAST  = 0;
	public static final int C_GROUP_PRIVATE_CALL  = -2;
	
	/**
	 * This shares 5000 with C_PORT_DATA_GATEWAY and C_PORT_MNIS, so the port number alone cannot
	 * tell these three apart.
	 */
	public static final int C_BROADCAST_VOICE_PORT = 5000;
	
	public static final int C_MIN_STOP_TIME = 30;
	public static final int C_DEFAULT_PNMAX_PORT = 48505;
	public static final int C_DEFAULT_HANGTIME_PRIVATE = 4000;
	public static final int C_DEFAULT_HANGTIME_EMERGENCY = 4000;
	public static final int C_DEFAULT_HANGTIME_GROUP = 3000;
	public static final int C_DEFAULT_SQUELCH = 150;
	public static final int C_DEFAULT_TX_PREAMBLE = 120;
	public static final int C_DEFAULT_GRANT_TIMEOUT = 15;
	public static final int C_DEFAULT_TX_TIMEOUT = 60;
	public static final int C_WEB_REQUEST_TIMEOUT = 5000;
	
	public static final int C_PORT_NOVOX_REQUEST = 8090;
	public static final int C_PORT_NOVOX_EVENT = 8091;
	public static final int C_PORT_MOTOTRBO_XNL = 8002;
	public static final int C_PORT_MOTOTRBO_KTERM = 3022;
	public static final int C_PORT_MOTOTRBO_KTERM_LAN = 3001;
	public static final int C_PORT_MOTOTRBO_GPS = 4001;
	public static final int C_PORT_MOTOTRBO_ARS = 4005;
	/**
	 * The value 4004 is shared by C_PORT_MOTOTRBO_FRIENDLY, SPRITE, SWIFT and G4S, so a switch or
	 * map keyed on the port value sees them as one.
	 */
	public static final int C_PORT_MOTOTRBO_FRIENDLY = 4004;
	public static final int C_PORT_MOTOTRBO_SPRITE = 4004;
	public static final int C_PORT_MOTOTRBO_ZEBRA = 4072;
	public static final int C_PORT_MOTOTRBO_TMS = 4007;
	public static final int C_PORT_MOTOTRBO_TLM = 4008;
	public static final int C_PORT_MOTOTRBO_EXT_TMS = 4010;
	public static final int C_PORT_MOTOTRBO_FORWARD = 4011;
	public static final int C_PORT_MOTOTRBO_SWIFT_GPRS = 4080;
	public static final int C_PORT_MOTOTRBO_SWIFT = 4004;
	
	public static final int C_PORT_MOTOTRBO_SWIFT2 = 4104;
	public static final int C_PORT_MOTOTRBO_SWIFT2_GPRS = 4180;
	public static final int C_PORT_MOTOTRBO_G4S = 4004;
	public static final int C_PORT_DATA_GATEWAY = 5000;
	public static final int C_PORT_HYTERA_CMD = 3005;
	public static final int C_PORT_HYTERA_RRS = 3002;
	public static final int C_PORT_HYTERA_GPS = 3003;
	public static final int C_PORT_HYTERA_TMS = 3004;
	public static final int C_PORT_HYTERA_TLM = 3006;
	/**
	 * The repeater ports come in per-slot pairs. For TMS, RRS, GPS, TLM and CMD, slot 2 is one
	 * above slot 1. Voice uses 30012 and 30014, which are two apart.
	 */
	public static final int C_PORT_HYTERA_REPEATER_TMS_SLOT1 = 30007;
	public static final int C_PORT_HYTERA_REPEATER_TMS_SLOT2 = 30008;
	
	public static final int C_PORT_HYTERA_REPEATER_RRS_SLOT1 = 30001;
	public static final int C_PORT_HYTERA_REPEATER_RRS_SLOT2 = 30002;
	public static final int C_PORT_HYTERA_REPEATER_GPS_SLOT1 = 30003;
	public static final int C_PORT_HYTERA_REPEATER_GPS_SLOT2 = 30004;
	public static final int C_PORT_HYTERA_REPEATER_TLM_SLOT1 = 30005;
	public static final int C_PORT_HYTERA_REPEATER_TLM_SLOT2 = 30006;
	public static final int C_PORT_HYTERA_REPEATER_CMD_SLOT1 = 30009;
	public static final int C_PORT_HYTERA_REPEATER_CMD_SLOT2 = 30010;
	
	public static final int C_PORT_HYTERA_REPEATER_VOICE_SLOT1 = 30012;
	public static final int C_PORT_HYTERA_REPEATER_VOICE_SLOT2 = 30014;
	public static final int C_PORT_DMR_TMS = 5016;
	public static final int C_PORT_DMR_GPS = 5017;
	public static final int C_PORT_MNIS = 5000;
	public static final int C_PORT_VOICE_GATEWAY = 6000;
	public static final int C_DEFAULT_SIP_EXPIRE = 3600;
	public static final int C_NETCRR_PORT = 9094;
	public static final int C_DEFAULT_MASTER_RADIO_ID = 64250;
	public static final int C_DEFAULT_DATA_RADIO_ID = 64251;
	public static final int C_DEFAULT_SIP_PTIME = 60;
	public static final int C_MAX_SIP_TIME = 10;
	public static final int C_DEFAULT_TEXT_MAX_LENGTH = 140;
	/**
	 * Derived from C_DEFAULT_TEXT_MAX_LENGTH: 140 * 2 = 280 here, and 140 * 10 = 1400 for the
	 * total on the next line.
	 */
	public static final int C_MAX_TEXT_MAX_LENGTH = C_DEFAULT_TEXT_MAX_LENGTH * 2;
	public static final int C_MAX_TEXT_TOTAL_LENGTH = C_DEFAULT_TEXT_MAX_LENGTH * 10;
	public static final int C_DEFAULT_MONITORING_PORT = 4019;
	public static final int C_DMR_DELAY = 60;
	/**
	 * With C_DMR_DELAY at 60, the high delay is 90 and the normal delay is 60; both follow any
	 * change to C_DMR_DELAY.
	 */
	public static final int C_MESSAGING_DELAY_HIGH = C_DMR_DELAY + 30;
	public static final int C_MESSAGING_DELAY_NORMAL = C_DMR_DELAY;
	
	/**
	 * Product names are upper-case strings, and String.equals against them is case-sensitive.
	 */
	public static final String C_PRODUCT_PHONE = "PHONE";
	public static final String C_PRODUCT_PLUS = "PLUS";
	public static final String C_PRODUCT_ENTERPRISE = "ENTERPRISE";
	/**
	 * The string value is the part of the constant's name after the C_LICENSE_FEATURE_ prefix.
	 */
	public static final String C_LICENSE_FEATURE_AllowAESEncryption = "AllowAESEncryption";
	public static final int C_DEFAULT_NEXEDGE_PORT = 50600;
	
	/**
	 * Integer GPS interval bounds are default 30, minimum 10 and maximum 24*60*60 = 86400. The
	 * float set below keeps the same default and maximum but allows a lower minimum of 7.5.
	 */
	public static final int C_DEF_GPS_INTERVAL_INT = 30;
	public static final int C_MIN_GPS_INTERVAL_INT = 10;
	public static final int C_MAX_GPS_INTERVAL_INT = 24 * 60 * 60;
	public static final int C_DEF_GPS_COUNT = 1;
	public static final int C_DEF_GPS_NOTIFY = 5;
	public static final int C_DEF_GPS_DISTANCE_DELTA = 1000;
	public static final int C_DEF_GPS_DISTANCE_INTERVAL = 10;
	public static final int C_MAX_GPS_SPEED = 120;
	
	public static final double C_ACCURACY = 0.1;
	public static final float C_DEF_GPS_INTERVAL = 30.0F;
	public static final float C_MIN_GPS_INTERVAL = 7.5F;
	public static final float C_MAX_GPS_INTERVAL = 86400.0F;
	public static final int C_MIN_GPS_ACCURACY = 25;
	
	/**
	 * These are separate constants with the same values, -1 and 0, as C_GROUP_ALL and
	 * C_GROUP_BROADCAST.
	 */
	public static final int GLOBAL_VARIABLE_ID = -1;
	public static final int GLOBAL_EMPTY_ID = 0;

	/**
	 * 1000 * 10 is folded to 10000 at compile time.
	 */
	public static final int C_MAX_DB_SELECT = 1000 * 10;
	public static final String C_STATUS_INACTIVE_NAME = "Inactive";
	public static final String C_STATUS_ALARM_MOTOROLA_NAME = "Alarm";
	public static final String C_STATUS_ALARM_OB_NAME = "Alarm_OB";
	public static final String C_STATUS_ALARM_LONEWORKER_NAME = "Alarm_LoneWorker";
	public static final String C_STATUS_ALARM_MANDOWN_NAME = "Alarm_ManDown";
	public static final String C_STATUS_ALARM_NOMOVEMENT_NAME = "Alarm_NoMovement";
	public static final String C_STATUS_ALARM_CRASHDETECT_NAME = "Alarm_CrashDetect";
	public static final String C_STATUS_UNLOCK = "Unlock";
	public static final String C_STATUS_LOCK = "Lock";
	public static final String C_STATUS_JOB_TICKET_PREFIX = "JobTicket";
	/**
	 * Each job-ticket status is the prefix plus a suffix; for example, "JobTicket" + "INPROGRESS"
	 * gives "JobTicketINPROGRESS". All four therefore start with C_STATUS_JOB_TICKET_PREFIX and
	 * can be recognised with startsWith.
	 */
	public static final String C_STATUS_JOB_TICKET_PRO = C_STATUS_JOB_TICKET_PREFIX + "INPROGRESS";
	public static final String C_STATUS_JOB_TICKET_COMP = C_STATUS_JOB_TICKET_PREFIX + "COMPLETED";
	public static final String C_STATUS_JOB_TICKET_RJT = C_STATUS_JOB_TICKET_PREFIX + "REJECTED";
	public static final String C_STATUS_JOB_TICKET_ACC = C_STATUS_JOB_TICKET_PREFIX + "ACCEPTED";
	/**
	 * These are literal tokens that include the braces, so text must contain them exactly as
	 * written to match.
	 */
	public static final String C_TAG_ZEBRA_TICKET_ID = "{TicketID}";
	public static final String C_TAG_ZEBRA_DESCRIPTION = "{Description}";
	public static final int C_CLIENT_LIST_LIMIT = 5000;
	/**
	 * Feet per mile, for converting distances between the two units.
	 */
	public static final int C_FEETS_IN_MILE = 5280;
	
	/**
	 * Public no-argument constructor; every member is static, so an instance carries no state.
	 */
	public Constants()
	{
		
	}
	
}
