/*
 * Gathers the fixed text and values the server administration screens and notification e-mails
 * share: window titles, field labels, tab captions, restart prompts, mail subjects, temporary and
 * transfer file naming, a name filter and two date formats. Interface fields are implicitly
 * public, static and final, so any implementing class can use them unqualified. The int type codes
 * index notificationTypeNames, and tempFileFilter reads tempFilePrefix, so each of those pairs
 * must be changed together.
 */
package unlimited.fc.admin;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;

/**
 * Static string resources.
 */
public interface AdminStrings
{
	// For the server window
	public static final String serverAdminTitle = "FileCatalyst Server Administration";
	public static final String remoteAdminTitle = "FileCatalyst Server Remote Administration";
	public static final String serverLogTitle = "FileCatalyst Server Log";
	public static final String serverPortLabel = "Server Port:";
	public static final String sendMailToLabel = "Send Mail To: ";
	public static final String smtpSettingsTitle = "SMTP Server Settings";
	public static final String emailSettingsTitle = "E-Mail Settings";
	public static final String smtpServerLabel = "SMTP Server: ";
	public static final String portLabel = "Port: ";
	public static final String usernameLabel = "Username: ";
	public static final String enableAuthLabel = "Enable Authentication";
	public static final String passwordLabel = "Password: ";
	public static final String enableEmailAlertsLabel = "Enable E-Mail Alerts";
	public static final String dataPortRangeLabel = "Data Port Range:";
	public static final String maxBlockSizeLabel = "Maximum Block Size:";
	public static final String bytesUnit = "bytes";
	public static final String applySettings = "Apply Settings";
	public static final String generalSettings = "General Settings";
	public static final String advanced = "Advanced";
	public static final String revertSettings = "Revert Settings";
	public static final String maxPacketSizeLabel = "Maximum Packet Size:";
	public static final String maxSenderThreadsLabel = "Maximum Sender Threads:";
	/**
	 * The first two prompts add a warning about active connections; the "Prompt" forms also say
	 * that the new settings need the restart, while the "Message" forms do not.
	 */
	public static final String restartConnectionsPrompt = "The server must be restarted for the new settings to take effect, however there are active connections. Do you still want to restart?";
	public static final String restartActiveConnectionsMessage = "The server will be restarted, however there are active connections. Do you still want to restart?";
	public static final String restartNowPrompt = "The server must be restarted for the new settings to take effect, restart now?";
	public static final String restartNowMessage = "The server will be restarted, restart now?";
	public static final String settingsAppliedMessage = "Your settings were applied successfully";
	public static final String serverIconFile = "fcserver.png";
	public static final String revertPrompt = "Revert back to previous settings?";
	public static final String installServiceName = "install_fcserver_service";
	public static final String uninstallServiceName = "uninstall_fcserver_service";
	public static final String serverName = "FileCatalystServer";



	public static final String securityTab = "Security";
	public static final String emailAlertsTab = "E-Mail Alerts";
	public static final String systemMonitorTab = "System Monitor";
	public static final String administrationTab = "Administration";
	public static final String httpAccessTab = "Http Access";
	public static final String usersTab = "Users";
	public static final String reportingTab = "Reporting";
	public static final String alarmMonitorTab = "Alarm Monitor";
	public static final String ipFiltersTab = "IP Filters";

	public static final String sendFromAdminLabel = "Send emails 'From' Admin. (If un-checked emails are sent 'To' the Admin)";

	/**
	 * Notification message types for the different e-mails that the
	 * FileCatalystServer can send out.
	 */
	public static final int uploadCompletedType = 0;
	/**
	 * The codes run from 0 to 4 without gaps because each one is used as an index into
	 * notificationTypeNames.
	 */
	public static final int downloadCompletedType = 1;
	public static final int uploadFailedType = 2;
	public static final int downloadFailedType = 3;
	public static final int clientEmailTestType = 4;

	/**
	 * Entry order must match the codes above: notificationTypeNames[uploadFailedType] is
	 * notificationTypeNames[2], "Upload Failed". A new type needs its name at its code's position,
	 * or the lookup throws ArrayIndexOutOfBoundsException.
	 */
	public static final String notificationTypeNames[] =
		{
				"Upload Completed Successfully",
				"Download Completed Successfully",
				"Upload Failed",
				"Download Failed",
				"Client Email Test"
		};

	//subjects
	public static final String transferNotificationSubject = "FileCatalyst Transfer Notification";
	/**
	 * Both labels end in ": ", so the source can be appended directly.
	 */
	public static final String sourceOfTransferLabel = "Source of Transfer: ";
	public static final String sourceOfTestLabel = "Source of Test: ";
	public static final String smtpTestSubject = "FileCatalyst SMTP Settings Test";
	public static final String smtpTestSuccessMessage = "FileCatalyst SMTP Settings are Configured Correctly.";
	/**
	 * tempFileFilter matches on this prefix alone, so a name like ".fctmp.data" is hidden whether
	 * or not it ends in tempFileSuffix, while "data.tmp" is listed.
	 */
	public static final String tempFilePrefix = ".fctmp.";
	public static final String tempFileSuffix = ".tmp";
	public static final String zipFileExtension = ".fczip";
	public static final String deltasFileExtension = ".fcdeltas";
	public static final String signaturesFileExtension = ".fcsigs";


	/** Accepts all file names that do not start with the temp file prefix */
	public static final FilenameFilter tempFileFilter = new FilenameFilter()
	{
		// The directory argument is ignored and the decision rests on the bare name; startsWith is
		// case-sensitive, so ".FCTMP.x" is accepted.
		public boolean accept(File dir, String name)
		{
			return !name.startsWith(tempFilePrefix);
		}
	};

	/** Short time format without seconds */
	public static final SimpleDateFormat shortTimeFormat = new SimpleDateFormat("HH:mm");


	/** 12-hour time format with AM/PM marker, without seconds */
	public static final SimpleDateFormat twelveHourFormat = new SimpleDateFormat("hh:mmaa");

	/** Rotation time format: the 12-hour form is tried first, since the 24-hour one ignores "PM" */
	public static final SimpleDateFormat TIME_FORMAT = twelveHourFormat;
	/**
	 * This is the same instance as shortTimeFormat. When the 12-hour form fails on a string such
	 * as "23:30", which has no AM/PM marker, "HH:mm" reads it as 23:30. SimpleDateFormat is not
	 * thread-safe, so callers that share this object across threads need their own locking.
	 */
	public static final SimpleDateFormat FALLBACK_TIME_FORMAT = shortTimeFormat;

	/**
	 * Both this and defaultBufferSize are constant expressions, so classes that read them hold
	 * copies of the values; a change here needs those classes rebuilt too.
	 */
	public static final int maxFileBytes = 30720000;

	public static final int defaultBufferSize = 102400; //KB * 100
}
