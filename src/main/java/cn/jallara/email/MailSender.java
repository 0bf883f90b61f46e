/*
 * Turns a MailInfo into a MIME message and sends it in one call. sendMail opens a session from the
 * info's inherited properties and authenticator, then sets the sender, the recipients, a GB18030
 * Base64-encoded subject and the date. It then builds a multipart body whose first part is the
 * text and whose later parts are the attachments, and hands the finished message to Transport.
 */
package cn.jallara.email;

import java.io.File;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/** 邮件发送器 */
public class MailSender {
	private MailInfo info; // 邮件

	/**
	 * 构造一个邮件发送器
	 * 
	 * @param info
	 *            需要发送邮件的信息
	 */
	public MailSender(MailInfo info) {
		this.info = info;
	}

	/**
	 * 发送邮件
	 * 
	 * @throws Exception
	 *             各种异常
	 */
	public void sendMail() throws Exception {
		// 创建邮件发送会话
		Session session = Session.getInstance(info.getProperties(), info.getAuthenticator());
		// 创建邮件对象
		MimeMessage msg = new MimeMessage(session);
		// 设置发送地址
		msg.setFrom(info.getFromAddress());
		// 设置收件地址
		setMailAddress(msg);
		// 设置邮件标题
		msg.setSubject(MimeUtility.encodeText(info.getSubject(), "GB18030", "B"));
		// 设置邮件发送日期
		msg.setSentDate(info.getSentDate());
		// 设置邮件内容
		setMailContent(msg);
		// 保存邮件修改
		msg.saveChanges();
		// 发送邮件
		Transport.send(msg);
	}

	/** 设置收件地址列表 */
	private void setMailAddress(MimeMessage msg) throws Exception {
		// 设置收件人地址
		InternetAddress[] toAddresses = info.getToAddress();
		// A message needs at least one TO address. A null or empty list throws here, before
		// Transport.send is reached.
		if (toAddresses == null || toAddresses.length == 0) {
			throw new IllegalArgumentException("缺少邮件发送列表");
		}
		msg.setRecipients(Message.RecipientType.TO, toAddresses);
		// 设置抄送人地址
		InternetAddress[] ccAddresses = info.getCcAddress();
		// Copy and blind copy are optional and are set only when the list has at least one entry.
		if (ccAddresses != null && ccAddresses.length > 0) {
			msg.setRecipients(Message.RecipientType.CC, ccAddresses);
		}

		// 设置暗送人地址
		InternetAddress[] bccAddresses = info.getBccAddress();
		if (bccAddresses != null && bccAddresses.length > 0) {
			msg.setRecipients(Message.RecipientType.BCC, bccAddresses);
		}
	}

	/** 设置邮件内容 */
	private void setMailContent(MimeMessage msg) throws Exception {
		// 将邮件的内容和附件放入到邮件中去
		Multipart content = new MimeMultipart();

		// 设置邮件内容
		BodyPart bp = new MimeBodyPart();
		// getContent turns an unset body into an empty string, so the text part is always present
		// and is added ahead of any attachment.
		bp.setText(info.getContent());
		content.addBodyPart(bp);

		// 设置附件内容
		setAttachFilePart(content);

		msg.setContent(content);
	}

	/** 设置邮件的附加内容 */
	private void setAttachFilePart(Multipart content) throws Exception {
		File[] files = info.getAttachFiles();
		// With no attachments, the multipart holds only the text part.
		if (files == null || files.length == 0) {
			return;
		}
		for (File file : files) {
			BodyPart bp = new MimeBodyPart();
			FileDataSource fds = new FileDataSource(file.getAbsoluteFile());
			bp.setDataHandler(new DataHandler(fds));
			// The attachment name the recipient sees is the file's last path segment, encoded the
			// same way as the subject so that non-ASCII names are carried intact.
			bp.setFileName(MimeUtility.encodeText(fds.getName(), "GB18030", "B"));
			content.addBodyPart(bp);
		}
	}
}
