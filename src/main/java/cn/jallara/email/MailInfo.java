/*
 * Holds one outgoing message: the sender, three recipient lists, subject, text body, attachment
 * files and send time, on top of the inherited account settings. Each setter parses or checks its
 * input before storing it. The getters hand the stored values to the sender, which reads them
 * while it builds the message.
 */
package cn.jallara.email;

import java.io.File;
import java.util.Date;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * 定义发送邮件的信息,包括邮件地址,内容,附加内容等
 */
public class MailInfo extends Account {
	private InternetAddress fromAddress; // 发送者地址
	private InternetAddress[] toAddress; // 收件人地址
	private InternetAddress[] ccAddress; // 抄送人地址
	private InternetAddress[] bccAddress; // 暗送人地址
	private String subject; // 邮件主题
	private String content; // 邮件内容
	private File[] attachFiles; // 附加内容
	private Date sentDate; // 发送时间

	/** 返回发送邮件地址 */
	public InternetAddress getFromAddress() {
		return fromAddress;
	}

	/** 设置发送邮件地址 */
	public void setFromAddress(String fromAddress) throws AddressException {
		this.fromAddress = new InternetAddress(fromAddress);
	}

	/** 返回收件人地址数组 */
	public InternetAddress[] getToAddress() {
		// Returns the stored array itself, so changing an element changes what is later sent.
		return toAddress;
	}

	/** 设置收件人地址列表 */
	public void setToAddress(String... toAddress) throws AddressException {
		// Each string goes through the InternetAddress constructor, which throws AddressException
		// on a malformed address. The field is assigned only after the whole loop, so a failure
		// leaves the previous list in place. A call with no arguments stores an empty array.
		InternetAddress[] addrs = new InternetAddress[toAddress.length];
		for (int i = 0; i < addrs.length; i++) {
			addrs[i] = new InternetAddress(toAddress[i]);
		}
		this.toAddress = addrs;
	}

	/** 返回抄送人地址数组 */
	public InternetAddress[] getCcAddress() {
		return ccAddress;
	}

	/** 设置抄送人地址列表 */
	public void setCcAddress(String... ccAddress) throws AddressException {
		InternetAddress[] addrs = new InternetAddress[ccAddress.length];
		for (int i = 0; i < addrs.length; i++) {
			addrs[i] = new InternetAddress(ccAddress[i]);
		}
		this.ccAddress = addrs;
	}

	/** 返回暗送人地址数组 */
	public InternetAddress[] getBccAddress() {
		return bccAddress;
	}

	/** 设置暗送人地址列表 */
	public void setBccAddress(String... bccAddress) throws AddressException {
		InternetAddress[] addrs = new InternetAddress[bccAddress.length];
		for (int i = 0; i < addrs.length; i++) {
			addrs[i] = new InternetAddress(bccAddress[i]);
		}
		this.bccAddress = addrs;
	}

	/** 返回邮件主题 */
	public String getSubject() {
		// An unset subject reads as an empty string, so the caller that encodes it never receives
		// null.
		return subject == null ? "" : subject;
	}

	/** 设置邮件主题 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/** 返回邮件内容 */
	public String getContent() {
		return content == null ? "" : content;
	}

	/** 设置邮件内容 */
	public void setContent(String content) {
		this.content = content;
	}

	/** 返回文件的附加内容 */
	public File[] getAttachFiles() {
		return attachFiles;
	}

	/**
	 * 添加多个文件列表作为邮件的附加内容
	 * 
	 * @throws IllegalArgumentException
	 *             当需要添加的文件不存在或者不是一个有效的文件时抛出该异常
	 */
	public void setAttachFiles(String... attachFiles) {
		File[] files = new File[attachFiles.length];
		for (int i = 0; i < files.length; i++) {
			File file = new File(attachFiles[i]);
			// The check runs when the files are set, not when the mail is sent. A missing path or
			// a directory throws at once, naming that path. As with the address setters, a failure
			// leaves the earlier attachments unchanged.
			if (!(file.exists() && file.isFile())) {
				throw new IllegalArgumentException("无效的附件:" + attachFiles[i]);
			}
			files[i] = file;
		}
		this.attachFiles = files;
	}

	/** 返回发送邮件的时间 */
	public Date getSentDate() {
		// When no date was set, each call returns the current time, so an unset message is stamped
		// at the moment it is built.
		return sentDate == null ? new Date() : sentDate;
	}

	/** 设置邮件的发送时间 */
	public void setSentDate(Date sentDate) {
		this.sentDate = sentDate;
	}
}
