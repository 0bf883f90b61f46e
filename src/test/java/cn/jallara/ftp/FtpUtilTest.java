/*
 * Runs an embedded Apache FtpServer on the loopback address with one user, alice, whose home is a
 * temporary folder, and drives it through FtpUtil, which wraps a commons-net FTPClient. The server
 * starts once for the whole class, so every test shares the same home and uses its own directory
 * or file names. FtpUtil connects on first use and reconnects after close. It keeps a failure for
 * checkException and clearException instead of throwing it. The tests check both the returned
 * values and the files that land in home.
 */
package cn.jallara.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FtpUtilTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static FtpServer server;
	private static int port;
	private static File home;

	/**
	 * Binds an ephemeral port and releases it, giving a port with nothing listening at that
	 * moment.
	 */
	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int p = s.getLocalPort();
		s.close();
		return p;
	}

	@BeforeClass
	public static void startServer() throws Exception {
		port = freePort();
		home = tmp.newFolder("home");
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		lf.setPort(port);
		DataConnectionConfigurationFactory dc = new DataConnectionConfigurationFactory();
		// Passive data connections are offered on loopback, and active mode is enabled so that the
		// model 0 pass can work too.
		dc.setPassiveAddress("127.0.0.1");
		dc.setActiveEnabled(true);
		lf.setDataConnectionConfiguration(dc.createDataConnectionConfiguration());
		sf.addListener("default", lf.createListener());
		PropertiesUserManagerFactory uf = new PropertiesUserManagerFactory();
		// The clear-text encryptor stores and compares pw exactly as given.
		uf.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		UserManager um = uf.createUserManager();
		BaseUser user = new BaseUser();
		user.setName("alice");
		user.setPassword("pw");
		user.setHomeDirectory(home.getPath());
		// Write permission lets alice create directories and store, append, rename and delete
		// files.
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		um.save(user);
		sf.setUserManager(um);
		server = sf.createServer();
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Model 1 selects passive and model 0 active data connections, as the check against the
	 * client's data connection mode shows.
	 */
	private static FtpUtil ftp(String password, int model) {
		FtpInfo info = new FtpInfo("127.0.0.1", port, "alice", password);
		info.setModel(model);
		return FtpUtil.newInstance(info);
	}

	@Test
	public void fullSessionInPassiveAndActiveMode() throws Exception {
		File local = tmp.newFile("local.txt");
		FileOutputStream out = new FileOutputStream(local);
		out.write("line1\n".getBytes("UTF-8"));
		out.close();
		// Runs the same session in passive mode, then in active mode, each in its own directory so
		// that the second pass never meets the first one's files.
		for (int model : new int[] { 1, 0 }) {
			String dir = "dir" + model;
			FtpUtil ftp = ftp("pw", model);
			assertTrue(ftp.open());
			assertEquals(model == 0 ? FTPClient.ACTIVE_LOCAL_DATA_CONNECTION_MODE : FTPClient.PASSIVE_LOCAL_DATA_CONNECTION_MODE,
					ftp.getFtpClient().getDataConnectionMode());
			assertTrue(ftp.makeDirectory(dir));
			assertTrue(ftp.changeWorkingDirectory(dir));
			assertTrue(ftp.storeFile("cn.txt", new ByteArrayInputStream("你好，世界".getBytes("GB18030"))));
			assertTrue(ftp.storeFile("b.txt", local));
			// The text is stored as GB18030 bytes and read back through the same charset, so any
			// changed byte breaks the Chinese text.
			assertEquals("你好，世界", ftp.getFileContent("cn.txt", "GB18030").toString());

			FTPFile[] files = ftp.listFiles();
			assertEquals(2, files.length);
			String[] names = ftp.listNames();
			Arrays.sort(names);
			assertArrayEquals(new String[] { "b.txt", "cn.txt" }, names);

			assertTrue(ftp.appendFile("b.txt", new ByteArrayInputStream("line2\n".getBytes("UTF-8"))));
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			assertTrue(ftp.retrieveFile("b.txt", got));
			assertEquals("line1\nline2\n", got.toString("UTF-8"));

			assertTrue(ftp.rename("b.txt", "c.txt"));
			assertTrue(ftp.deleteFile("cn.txt"));
			assertArrayEquals(new String[] { "c.txt" }, ftp.listNames());
			assertTrue(ftp.changeToParentDirectory());
			assertTrue(Arrays.asList(ftp.listNames()).contains(dir));
			// No failure was kept during the whole session.
			assertFalse(ftp.checkException());
			ftp.close();
			assertTrue(new File(home, dir + "/c.txt").isFile());
		}
	}

	@Test
	public void connectsOnFirstUseAndAfterClose() throws Exception {
		FtpUtil ftp = ftp("pw", 1);
		// There is no open call first: the wrapped call connects and logs in by itself.
		assertTrue(ftp.makeDirectory("lazy"));
		assertFalse(ftp.checkException());
		ftp.close();
		// After close, the next call reconnects. The new session starts in home again, so the
		// relative name lazy still resolves.
		assertTrue(ftp.changeWorkingDirectory("lazy"));
		assertTrue(ftp.storeFile("x.txt", new ByteArrayInputStream(new byte[] { 'x' })));
		assertFalse(ftp.checkException());
		ftp.close();
		assertTrue(new File(home, "lazy/x.txt").isFile());
	}

	@Test
	public void binaryFilesTravelUnchanged() throws Exception {
		// An ASCII-mode transfer would rewrite these line endings, so byte equality on disk and
		// again on download shows a binary transfer type.
		byte[] data = { 'a', '\r', '\n', 'b', '\n', 0, (byte) 0xff, '\r' };
		FtpUtil ftp = ftp("pw", 1);
		assertTrue(ftp.storeFile("bin.dat", new ByteArrayInputStream(data)));
		assertArrayEquals(data, Files.readAllBytes(new File(home, "bin.dat").toPath()));
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		assertTrue(ftp.retrieveFile("bin.dat", got));
		assertArrayEquals(data, got.toByteArray());
		ftp.close();
	}

	@Test
	public void failuresAreKeptForCheckException() throws Exception {
		FtpUtil bad = ftp("wrong", 1);
		assertFalse(bad.open());
		assertTrue(bad.checkException());
		// clearException returns the kept failure and resets it, as the next check shows.
		assertEquals("登录FTP服务器失败，用户名：alice", bad.clearException().getMessage());
		assertFalse(bad.checkException());
		// Each wrapped call retries the login and keeps the refusal again.
		assertNull(bad.listNames());
		assertTrue(bad.clearException() instanceof FtpUtil.FtpException);

		// Nothing listens on this port, so the connection is refused.
		int closed = freePort();
		FtpUtil none = FtpUtil.newInstance(new FtpInfo("127.0.0.1", closed, "alice", "pw"));
		assertFalse(none.makeDirectory("x"));
		Exception e = none.clearException();
		assertEquals("连接FTP服务器失败，主机：127.0.0.1，端口：" + closed, e.getMessage());
		// The refusal stays reachable as the cause of the wrapped exception.
		assertTrue(e.getCause() instanceof java.net.ConnectException);
	}
}
