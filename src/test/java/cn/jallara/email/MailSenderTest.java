/*
 * Sends real mail through an in-process GreenMail SMTP server on a free local port and inspects
 * what arrives. startServer finds a port, starts GreenMail there with one login account, and purge
 * empties every mailbox before each test so counts start at zero. info() builds a MailInfo aimed
 * at that server, with optional login, and file() writes attachment files into a class-level
 * temporary folder. The tests cover a multipart mail to To, Cc and Bcc with non-ASCII subject and
 * file names, refusal without recipients, attachment validation, and whether a login is attempted.
 */
package cn.jallara.email;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;

import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class MailSenderTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static GreenMail greenMail;
	private static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		// Binding port 0 lets the system pick a free port; the socket is closed at once so
		// GreenMail can bind that port.
		ServerSocket s = new ServerSocket(0);
		port = s.getLocalPort();
		s.close();
		greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		// Creates the account that the login tests authenticate as, with user name sender and
		// password secret.
		greenMail.setUser("sender@test.local", "sender", "secret");
		greenMail.start();
	}

	@AfterClass
	public static void stopServer() {
		greenMail.stop();
	}

	@Before
	public void purge() throws Exception {
		greenMail.purgeEmailFromAllMailboxes();
	}

	/**
	 * A null user leaves the MailInfo without login, which loginSettingsFollowTheUser relies on.
	 */
	private static MailInfo info(String user, String password) throws Exception {
		MailInfo info = new MailInfo();
		info.setHost("127.0.0.1");
		info.setPort(port);
		info.setUser(user);
		info.setPassword(password);
		info.setFromAddress("sender@test.local");
		return info;
	}

	private static File file(String name, byte[] data) throws Exception {
		File f = tmp.newFile(name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1 and returns every byte read.
	 */
	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		for (int n; (n = in.read(buf)) != -1;) out.write(buf, 0, n);
		return out.toByteArray();
	}

	/**
	 * Counts the messages in one recipient's inbox, looking up the GreenMail user by address.
	 */
	private static int inboxCount(String email) throws Exception {
		return greenMail.getManagers().getImapHostManager()
				.getInbox(greenMail.getManagers().getUserManager().getUserByEmail(email)).getMessageCount();
	}

	@Test
	public void sendsMultipartMailWithLoginToAllRecipients() throws Exception {
		byte[] report = "第一个附件".getBytes("UTF-8");
		byte[] binary = { 1, 2, 3, 0, (byte) 255 };
		File f1 = file("报表.txt", report);
		File f2 = file("data.bin", binary);
		MailInfo info = info("sender", "secret");
		info.setToAddress("a@test.local", "b@test.local");
		info.setCcAddress("c@test.local");
		info.setBccAddress("d@test.local");
		info.setSubject("测试邮件 subject");
		info.setContent("正文 body");
		info.setAttachFiles(f1.getPath(), f2.getPath());
		new MailSender(info).sendMail();

		// Four recipients across To, Cc and Bcc mean four deliveries, one per inbox, checked next.
		assertTrue(greenMail.waitForIncomingEmail(5000, 4));
		for (String r : new String[] { "a@test.local", "b@test.local", "c@test.local", "d@test.local" }) {
			assertEquals(r, 1, inboxCount(r));
		}
		MimeMessage m = greenMail.getReceivedMessages()[0];
		assertArrayEquals(new InternetAddress[] { new InternetAddress("a@test.local"), new InternetAddress("b@test.local") },
				m.getRecipients(Message.RecipientType.TO));
		assertArrayEquals(new InternetAddress[] { new InternetAddress("c@test.local") }, m.getRecipients(Message.RecipientType.CC));
		// The Bcc address received its copy, but the delivered message carries no Bcc header.
		assertNull(m.getRecipients(Message.RecipientType.BCC));
		// The raw header is an RFC 2047 B-encoded word in GB18030, while getSubject decodes it
		// back to the original text.
		assertTrue(m.getHeader("Subject")[0].startsWith("=?GB18030?B?"));
		assertEquals("测试邮件 subject", m.getSubject());

		Multipart mp = (Multipart) m.getContent();
		// Three parts: the text body first, then the two attachments in the order they were set.
		assertEquals(3, mp.getCount());
		assertEquals("正文 body", mp.getBodyPart(0).getContent());
		BodyPart p1 = mp.getBodyPart(1);
		// Attachment names are encoded the same way, so MimeUtility.decodeText is needed to
		// compare them; binary bytes, including 0 and 255, must survive unchanged.
		assertTrue(p1.getFileName().startsWith("=?GB18030?B?"));
		assertEquals("报表.txt", MimeUtility.decodeText(p1.getFileName()));
		assertArrayEquals(report, read(p1.getInputStream()));
		assertEquals("data.bin", MimeUtility.decodeText(mp.getBodyPart(2).getFileName()));
		assertArrayEquals(binary, read(mp.getBodyPart(2).getInputStream()));
	}

	@Test
	public void refusesMailWithoutRecipients() throws Exception {
		MailInfo info = info("sender", "secret");
		info.setCcAddress("c@test.local");
		// The first pass has no To list at all; the second runs after setToAddress() with no
		// arguments. Both must fail with the same message, so an empty list counts as missing.
		for (int i = 0; i < 2; i++) {
			try {
				new MailSender(info).sendMail();
				fail("sent without To");
			} catch (IllegalArgumentException e) {
				assertEquals("缺少邮件发送列表", e.getMessage());
			}
			info.setToAddress();
		}
		// Neither refused attempt may have reached the server.
		assertEquals(0, greenMail.getReceivedMessages().length);
	}

	@Test
	public void refusesMissingOrDirectoryAttachments() throws Exception {
		MailInfo info = new MailInfo();
		File ok = file("ok.txt", new byte[] { 1 });
		info.setAttachFiles(ok.getPath());
		String[] bad = { new File(tmp.getRoot(), "missing.txt").getPath(), tmp.newFolder("dir").getPath() };
		// A missing file and a directory are each refused with the path in the message, and a
		// refused call leaves the earlier list of ok.txt unchanged.
		for (String path : bad) {
			try {
				info.setAttachFiles(ok.getPath(), path);
				fail("accepted " + path);
			} catch (IllegalArgumentException e) {
				assertEquals("无效的附件:" + path, e.getMessage());
			}
		}
		assertArrayEquals(new File[] { ok }, info.getAttachFiles());
	}

	@Test
	public void loginSettingsFollowTheUser() throws Exception {
		// Without a user, SMTP auth is switched off, no authenticator exists, and the port is
		// stored as a string property.
		MailInfo anon = info(null, null);
		assertEquals("false", anon.getProperties().get("mail.smtp.auth"));
		assertEquals(String.valueOf(port), anon.getProperties().get("mail.smtp.port"));
		assertNull(anon.getAuthenticator());
		anon.setToAddress("a@test.local");
		new MailSender(anon).sendMail();
		// The anonymous mail must arrive; that makes the final count of 1 below.
		assertTrue(greenMail.waitForIncomingEmail(5000, 1));

		MailInfo login = info("sender", "secret");
		assertEquals("true", login.getProperties().get("mail.smtp.auth"));
		// A wrong password must be refused: this fails if no login is attempted.
		login.setPassword("wrong");
		login.setToAddress("a@test.local");
		try {
			new MailSender(login).sendMail();
			fail("wrong password accepted");
		} catch (AuthenticationFailedException e) {
			// 535 is the SMTP reply code for failed authentication.
			assertTrue(e.getMessage(), e.getMessage().startsWith("535"));
		}
		// Only the anonymous mail arrived; the refused login sent nothing.
		assertEquals(1, greenMail.getReceivedMessages().length);
	}
}
