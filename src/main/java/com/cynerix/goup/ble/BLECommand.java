package com.cynerix.goup.ble;

/**
 * The 20-byte packets of the watch protocol. Commands are written to the watch, "Read" packets are the answers
 * they are compared with. Packets whose date or time the managers fill in are shared arrays: copy them before
 * keeping them.
 */
public class BLECommand {

	private static final byte Z = 0x00;

	/** Link: the answer starts EE EE and carries the model, version and serial. */
	public static final byte[] Link_Command_Write = {
		(byte) 0xEE, (byte) 0xEE, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z };
	public static final byte[] Link_Command_Read = {
		(byte) 0xEE, (byte) 0xEE, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z };

	/** Link of the GPS watch: "GPS" after EE EE; the answer ends EE EE. */
	public static final byte[] GPS_Link_Command_Write = {
		(byte) 0xEE, (byte) 0xEE, 'G', 'P', 'S', Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z };

	/** Day data from the date at [5..7] (yy-2000, month, day; 0 = all); answers end FA, then 20 x FF. */
	public static final byte[] Get_All_Daily_Data_Write = {
		Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, (byte) 0xFA };
	/** Sleep data from the date at [5..7]; answers end FC, then 20 x FF. */
	public static final byte[] Get_All_Sleep_Data_Write = {
		Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, (byte) 0xFC };
	/** Run data from the date at [3..5]; answers end FB, then 20 x FF. */
	public static final byte[] Get_All_Run_Data_Write = {
		Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, (byte) 0xFB };

	/** Answers that hold no record (the date bytes [5..7] are not compared). */
	public static final byte[] Get_None_Date_Data_Read = {
		Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, (byte) 0xFA };
	public static final byte[] Get_None_Run_Data_Read = {
		Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, (byte) 0xFB };
	public static final byte[] Get_None_Sleep_Data_Read = {
		Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, (byte) 0xFC };

	/** End of the connection: the watch answers "END" and drops the link. */
	public static final byte[] End_Connect_BLE_Write = {
		'E', 'N', 'D', Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z };
	public static final byte[] End_Connect_BLE_Read = {
		'E', 'N', 'D', Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z };

	/** Settings: answered by the settings packets "payload 00 k EE EE". */
	public static final byte[] Get_Setting_Write = {
		Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, (byte) 0xEE, (byte) 0xEE };

	/** GPS settings 0, 1, 2: answered by a packet ending E0/E1/E2 EE. */
	public static final byte[] GPS_Get_Settings_0_Write = {
		Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, (byte) 0xE0, (byte) 0xEE };
	public static final byte[] GPS_Get_Settings_1_Write = {
		Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, (byte) 0xE1, (byte) 0xEE };
	public static final byte[] GPS_Get_Settings_2_Write = {
		Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, (byte) 0xE2, (byte) 0xEE };

	/** GPS records list: the file request (file no [16], FD AA AA) for file FF. */
	public static final byte[] GPS_Get_Basic_Write = {
		Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, (byte) 0xFF, (byte) 0xFD, (byte) 0xAA, (byte) 0xAA };

	/** Delete all records: the watch answers with the same packet. */
	public static final byte[] Delete_All_Data_Write = {
		Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, (byte) 0xFF, (byte) 0xFF, (byte) 0xFD };

	/** Exercise control: time s,m,h,d,M,yy at [0..5], [17] 01 start, 00 stop, 02 save; echoed by the watch. */
	public static final byte[] Start_Exercise = {
		Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, 0x01, (byte) 0xB0, (byte) 0xBB };
	public static final byte[] Stop_Exercise = {
		Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, 0x00, (byte) 0xB0, (byte) 0xBB };
	public static final byte[] Save_Exercise = {
		Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, 0x02, (byte) 0xB0, (byte) 0xBB };
	public static final byte[] GPS_Start_Exe_Write = Start_Exercise.clone();
	public static final byte[] GPS_Stop_Exe_Write = Stop_Exercise.clone();
	public static final byte[] GPS_Save_Exe_Write = Save_Exercise.clone();

	/** Tag commands: the watch answers with the tag ("GETACTI", "SCHE") or the tag and "OK" ("RTHROK", "OPHROK"). */
	public static final byte[] Get_Activity_Data = {
		'G', 'E', 'T', 'A', 'C', 'T', 'I', Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z };
	public static final byte[] Get_Schedule = {
		'S', 'C', 'H', 'E', Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z };
	public static final byte[] Start_Heart_Rate_Monitor = {
		'R', 'T', 'H', 'R', Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z };
	public static final byte[] Stop_Heart_Rate_Monitor = {
		'O', 'P', 'H', 'R', Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z };

	/** Firmware upgrade: request (any answer), data chunks ("UBFA" every 15 chunks), end (20 x FF). */
	public static final byte[] Request_Upgrade = {
		'U', 'R', 'E', 'Q', Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z };
	public static final byte[] End_Upgrade = {
		'U', 'E', 'N', 'D', Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z };
	/** Switches the watch to its BLE firmware loader; written as an alert, no answer. */
	public static final byte[] Request_Ble_Upgrade = {
		'U', 'B', 'L', 'E', Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z };

	/** Factory reset of the watch; written as an alert, no answer. */
	public static final byte[] Reset_Device = {
		'R', 'E', 'S', 'E', 'T', Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z };
}
