/*
 * Builds TLS SSLContexts from a JKS keystore opened through FileUtil.loadFile, with a leading
 * classpath: prefix stripped first. The two-argument form uses the store's private keys so this
 * side presents its own certificate; the one-argument form copies every certificate in the store
 * into a fresh trust store and trusts those.
 */
package cn.jallara.ssl;

import cn.jallara.file.FileUtil;
import cn.jallara.io.IOUtil;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSL工具：从证书库文件（文件路径或classpath资源）创建SSLContext
 */
public class SSLHelper {
	private static final String CLASSPATH_PREFIX = "classpath:";

	/**
	 * 创建服务端SSLContext，使用证书库中的私钥和证书
	 * @param keyFile 证书库文件
	 * @param password 证书库密码
	 */
	public static SSLContext initSSLContext(String keyFile, char[] password) throws Exception {
		KeyStore ks = loadKeyStore(keyFile, password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ctx = SSLContext.getInstance("TLS");
		// Null trust managers and a null random source let the provider fall back to its defaults.
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	/**
	 * 创建客户端SSLContext，信任证书库中的证书
	 * @param keyFile 证书库文件
	 */
	public static SSLContext initSSLContext(String keyFile) throws Exception {
		KeyStore ks = loadKeyStore(keyFile, null);
		KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading from a null stream creates an empty keystore, ready to be filled.
		trust.load(null, null);
		Enumeration<String> aliases = ks.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			// For a key entry getCertificate gives the first certificate of its chain, so a store
			// holding keys works here too.
			trust.setCertificateEntry(alias, ks.getCertificate(alias));
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		return ctx;
	}

	private static KeyStore loadKeyStore(String keyFile, char[] password) throws Exception {
		if (keyFile.startsWith(CLASSPATH_PREFIX)) keyFile = keyFile.substring(CLASSPATH_PREFIX.length());
		InputStream in = FileUtil.loadFile(keyFile);
		// A missing resource becomes FileNotFoundException naming the stripped path.
		if (in == null) throw new FileNotFoundException(keyFile);
		try {
			KeyStore ks = KeyStore.getInstance("JKS");
			ks.load(in, password);
			return ks;
		} finally {
			IOUtil.close(in);
		}
	}
}
