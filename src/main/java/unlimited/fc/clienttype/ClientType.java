/*
 * Assigns each kind of client an integer code from 0 to 14 and keeps a display name for each one,
 * indexed by that code; legacyClientNames repeats the names for codes 0 to 9.
 */
package unlimited.fc.clienttype;

/**
 * The client types, with an array of strings which are the names of the types.
 */
public interface ClientType
{
	//client types
	public static final int thirdPartyFtp = 0;
	public static final int express = 1;
	public static final int hotFolder = 2;
	public static final int cli = 3;
	public static final int uploadApplet = 4;
	public static final int downloadApplet = 5;
	public static final int twoWayApplet = 6;
	public static final int api = 7;
	public static final int pre27Client = 8;
	public static final int fcWeb = 9;
	public static final int alarms = 10;
	public static final int remoteAdmin = 11;
	public static final int remoteAdminApplet = 12;
	public static final int httpTransfers = 13;
	public static final int serverApi = 14;

	/**
	 * Order must match the codes: clientTypeNames[hotFolder] is clientTypeNames[2], "HotFolder". A
	 * new code needs its name at that index.
	 */
	public static final String clientTypeNames[] =
		{
				"3rd Party FTP",
				"Express",
				"HotFolder",
				"CLI",
				"Upload Applet",
				"Download Applet",
				"2-way Applet",
				"API",
				"Pre-2.7 FC client",
				"FC Web",
				"Alarms",
				"Remote Admin",
				"Remote Admin Applet",
				"HTTP Transfers",
				"Server API"
		};

	/**
	 * Built by lookup into clientTypeNames, so renaming an entry there changes it here too; alarms
	 * through serverApi are left out.
	 */
	public static final String legacyClientNames[] =
		{
				clientTypeNames[thirdPartyFtp],
				clientTypeNames[express],
				clientTypeNames[hotFolder],
				clientTypeNames[cli],
				clientTypeNames[uploadApplet],
				clientTypeNames[downloadApplet],
				clientTypeNames[twoWayApplet],
				clientTypeNames[api],
				clientTypeNames[pre27Client],
				clientTypeNames[fcWeb]
		};
}
