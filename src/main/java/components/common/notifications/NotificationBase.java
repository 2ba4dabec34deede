package components.common.notifications;

import components.base.locking.ReadWriteLockObject;
import components.base.mapper.TimestampAdapter;
import components.base.utils.StringUtils;
import components.common.mapper.StoreMapper;
import components.common.tplRenderer.HTMLDoc;
import components.common.tplRenderer.RenderType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The Notification defines the basic base class with the basic data fields for
 * a notification.
 */
@XmlRootElement
@StoreMapper.Entity
public abstract class NotificationBase extends ReadWriteLockObject {

	// ------------------------------------------------------------------------
	// Fields
	// ------------------------------------------------------------------------
	private static final String SUBJECTPLACEHOLDER = "(<subject>(.*?)</subject>)";
	/**
	 * Non-greedy and without DOTALL, so only a subject tag whose text sits on one line matches.
	 * Group 1 is the whole tag and group 2 is the subject text.
	 */
	private static final Pattern matchSUBJECTPlaceholder = Pattern.compile(SUBJECTPLACEHOLDER);

	public String agentId;
	public String notificationId;
	public int notificationType;
	/**
	 * A Recipient Group ID
	 */
	public String recipientGroupId;
	/**
	 * The Recipients
	 */
	public String recipients;
	public String copyRecipients;
	public String subject;
	public String subjectTpl;
	public String body;
	public String bodyFile;
	public String attachment1;
	public String attachment2;
	public String attachment3;
	public String attachment1Name;
	public String attachment2Name;
	public String attachment3Name;
	public boolean isSend = false;
	public int tryCount = 0;
	public int lines = 0;
	/**
	 * The transport type (smtp, https, http, slack)
	 */
	public int transportType = NotificationTransportTypes.smtp.getValue();
	/**
	 * The Sent Date
	 */
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp sentDate;
	/**
	 * The Create Date
	 */
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp createDate;
	/**
	 * The last change date
	 */
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;
	/**
	 * Indicates if the notification is cleaned
	 */
	public boolean cleaned = false;

	/**
	 * Only RenderType.excel changes the export extension to ".xlsx". Every other render type,
	 * including this default, gives ".csv".
	 */
	public RenderType renderType = RenderType.csv;
	/**
	 * Export names begin with this prefix. Left empty, they begin directly with the group name or
	 * the timestamp.
	 */
	protected String prefix = "";

	// ------------------------------------------------------------------------
	// Functions
	// ------------------------------------------------------------------------
	public void updateNotificationId(String newNotifactionId) {
		notificationId = newNotifactionId;
	}

	/**
	 * Define a standard constructor
	 */
	protected NotificationBase() {
	}

	/**
	 * Create a new Notification
	 * @param agentId the agent ID that creates this notification
	 */
	public NotificationBase(String agentId) {
		// createDate is set only here. The no-arg constructor leaves it null.
		this.agentId = agentId;
		// initialize the create date
		this.createDate = new Timestamp(new Date().getTime());
	}

	/**
	 * Returns the name of the given attachment
	 * Either the file name of the attachment (if no display name is defined) or
	 * the defined display name of the attachment.
	 * 
	 * @param attachment
	 * @return
	 */
	public String getAttachmentDisplayName(String attachment) {
		String attachmentName = "";
		String attachmentDisplayName = "";
		// A null key throws NullPointerException from the switch. An unknown key keeps both names
		// empty, so the result is an empty string.
		switch (attachment) {
		case "attachment1":
			attachmentName = this.attachment1;
			attachmentDisplayName = this.attachment1Name;
			break;
		case "attachment2":
			attachmentName = this.attachment2;
			attachmentDisplayName = this.attachment2Name;
			break;
		case "attachment3":
			attachmentName = this.attachment3;
			attachmentDisplayName = this.attachment3Name;
			break;
		}
		// Falls back to the last path segment, e.g. "/tmp/out/report.csv" gives "report.csv". A
		// null attachment path with no display name throws NullPointerException from File.
		if (StringUtils.isNullOrEmpty(attachmentDisplayName)) {
			File fn = new File(attachmentName);
			attachmentDisplayName = fn.getName();
		}
		return attachmentDisplayName;
	}

	/**
	 * Reads the Text file
	 * 
	 * @return The content of the file
	 * @throws IOException
	 * 
	 */
	public String getBody(String bodyFileName) throws IOException {
		// Reads the given path, not the bodyFile field. A missing file throws
		// FileNotFoundException, and the whole file is decoded as UTF-8.
		FileInputStream instream = new FileInputStream(bodyFileName);
		InputStreamReader inputstreamreader = new InputStreamReader(instream, "UTF-8");
		char[] inputBuffer = new char[1024];
		String data = new String("");
		int count;
		// Only the first count chars of each 1024-char chunk are appended, so stale buffer content
		// never reaches the result. The loop ends when read returns -1.
		while ((count = inputstreamreader.read(inputBuffer, 0, inputBuffer.length)) > 0) {
			data = data + new String(inputBuffer, 0, count);
			Arrays.fill(inputBuffer, '\0');
		}
		inputstreamreader.close();
		instream.close();
		return data;
	}

	/**
	 * Only the first subject tag is used. Without a match, subjectTpl and the template stay
	 * unchanged.
	 */
	protected void parseSubjectTplLine(HTMLDoc htmlDoc) {
		Matcher m = matchSUBJECTPlaceholder.matcher(htmlDoc.getTemplate());
		if (m.find() && m.groupCount() == 2) {
			// 1st group is the whole subject tag, 2nd the subject template
			this.subjectTpl = m.group(2).trim();
			// Removes every occurrence of that exact tag text. The next step then removes the
			// first "\n" anywhere in the template.
			htmlDoc.setTemplate(htmlDoc.getTemplate().replace(m.group(1), ""));
			// replace the newline character
			htmlDoc.setTemplate(htmlDoc.getTemplate().replaceFirst("\n", ""));
		}
	}

	/**
	 * Get the file name using the prefix, the current timestamp and set the file 
	 * suffix depending on the Render type.
	 * 
	 * @return the export file name
	 */
	public String getExportFileName() {
		String ext = ".csv";
		if(renderType == RenderType.excel) {
			ext = ".xlsx";
		} 
		return new String(prefix + StringUtils.FormatDateTimeLong(new Date()) + ext);
	}

	/**
	 * Get the file name using the prefix and the current timestamp
	 * 
	 * @return the export file name
	 */
	public String getExportName() {
		return new String(prefix + StringUtils.FormatDateTimeLong(new Date()));
	}

	/**
	 * Get the file name using the prefix, the given group name and the current timestamp.
	 * 
	 * @return the export file name
	 */
	public String getExportName(String groupName) {
		// Slash, plus and backslash become "_", e.g. "Sales/EU+North" gives "Sales_EU_North". A
		// null group name throws NullPointerException.
		groupName = groupName.replaceAll("/", "_");
		groupName = groupName.replaceAll("\\+", "_");
		groupName = groupName.replaceAll("\\\\", "_");
		return new String(prefix + groupName + "_" + StringUtils.FormatDateTimeLong(new Date()));
	}

	/**
	 * Get the file name using the given prefix, the given group name and the current timestamp.
	 * 
	 * @return the export file name
	 */
	public String getExportName(String newPrefix, String groupName) {
		groupName = groupName.replaceAll("/", "_");
		groupName = groupName.replaceAll("\\+", "_");
		groupName = groupName.replaceAll("\\\\", "_");
		return new String(newPrefix + groupName + "_" + StringUtils.FormatDateTimeLong(new Date()));
	}

	/**
	 * Get the file name using the prefix, the given group name, the current timestamp and the file 
	 * suffix depending on the Render type.
	 * 
	 * @return the export file name
	 */
	public String getExportFileName(String groupName) {
		groupName = groupName.replaceAll("/", "_");
		groupName = groupName.replaceAll("\\+", "_");
		groupName = groupName.replaceAll("\\\\", "_");
		String ext = ".csv";
		if(renderType == RenderType.excel) {
			ext = ".xlsx";
		} 
		return new String(prefix + groupName + "_" + StringUtils.FormatDateTimeLong(new Date()) + ext);
	}

	/**
	 * Get the file name using the given prefix, the given group name, the current timestamp and the run id.
	 * 
	 * @return the export name
	 */
	public String getExportNameRunId(String newPrefix, String groupName, String runId) {
		groupName = groupName.replaceAll("/", "_");
		groupName = groupName.replaceAll("\\+", "_");
		groupName = groupName.replaceAll("\\\\", "_");
		// Uses the short timestamp format with the run id after it, e.g. newPrefix "rep_", group
		// "A/B", run "7" gives "rep_A_B_<short timestamp>_7".
		return new String(newPrefix + groupName + "_" + StringUtils.FormatDateTimeShort(new Date()) + "_" + runId);
	}

	/**
	 * Get the file name using the prefix, the given group name, the current timestamp and the run id.
	 * 
	 * @return the export name
	 */
	public String getExportNameRunId(String groupName, String runId) {
		groupName = groupName.replaceAll("/", "_");
		groupName = groupName.replaceAll("\\+", "_");
		groupName = groupName.replaceAll("\\\\", "_");
		return new String(prefix + groupName + "_" + StringUtils.FormatDateTimeShort(new Date()) + "_" + runId);
	}

	/**
	 * Get the file name using the prefix, the current timestamp, the run id and the file
	 * suffix depending on the Render type.
	 * 
	 * @return the export file name
	 */
	public String getExportFileNameRunId(String runId) {
		String ext = ".csv";
		if(renderType == RenderType.excel) {
			ext = ".xlsx";
		} 
		// Uses the short timestamp format, unlike getExportFileName, with the run id between the
		// timestamp and the extension.
		return new String(prefix + StringUtils.FormatDateTimeShort(new Date()) + "_" + runId + ext);
	}

	/**
	 * Get the file name using the prefix, the given group name, the current timestamp, the run id
	 * and the file suffix depending on the Render type.
	 * 
	 * @return the export file name
	 */
	public String getExportFileNameRunId(String groupName, String runId) {
		groupName = groupName.replaceAll("/", "_");
		groupName = groupName.replaceAll("\\+", "_");
		groupName = groupName.replaceAll("\\\\", "_");
		String ext = ".csv";
		if(renderType == RenderType.excel) {
			ext = ".xlsx";
		} 
		return new String(prefix + groupName + "_" + StringUtils.FormatDateTimeShort(new Date()) + "_" + runId + ext);
	}

	/**
	 * Updates the record timestamp with current date
	 */
	public void updateTimestamp() {
		this.recordTimestamp = new Timestamp(new Date().getTime());
	}
	
	/**
	 * Check if the body file exists
	 * @return true if body file exists or is not defined. False otherwise
	 */
	public boolean checkBody() {
		// An unset body file counts as present, so only a named but absent file makes this false.
		boolean bCheck = true;
		if (!StringUtils.isNullOrEmpty(this.bodyFile)) {
			bCheck &= new File(this.bodyFile).exists();
		}
		
		return bCheck;
	}

	/**
	 * Check if the defined (file) attachments exists
	 * @return true if all defined attachment files exist. False otherwise
	 */
	public boolean checkAttachements() {
		// Unset attachments count as present. The &= keeps any false, so one missing file makes
		// the result false, and all three are still checked.
		boolean bCheck = true;
		if (!StringUtils.isNullOrEmpty(this.attachment1)) {
			bCheck &= new File(this.attachment1).exists();
		}
		if (!StringUtils.isNullOrEmpty(this.attachment2)) {
			bCheck &= new File(this.attachment2).exists();
		}
		if (!StringUtils.isNullOrEmpty(this.attachment3)) {
			bCheck &= new File(this.attachment3).exists();
		}
		return bCheck;
	}
}
