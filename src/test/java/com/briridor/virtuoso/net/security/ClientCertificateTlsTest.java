package com.briridor.virtuoso.net.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.utility.CommonUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A client certificate imported through Virtuoso.getKeyStore() is offered by the SDK's shared socket factory
 * (CommonUtil.Parser.getConnection) to a local HTTPS server that requires one, and no longer once it is deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientCertificateTlsTest {

	private final MockWebServer server = new MockWebServer();
	private Virtuoso virtuoso;
	private String keyStoreDir;
	private KeyPair clientKeys;
	private X509Certificate clientCert;

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	@Test
	public void importedClientCertificateAuthenticatesTheConnection() throws Exception {
		server.requireClientAuth();
		startServerAndImportClientCertificate();
		assertTrue(virtuoso.getKeyStore().containsAlias("device"));

		assertEquals(clientCert, fetch().getHandshake().peerCertificates().get(0));
	}

	@Test
	public void deletedClientCertificateIsNoLongerPresented() throws Exception {
		// the server asks for a certificate but lets a client in without one
		server.requestClientAuth();
		startServerAndImportClientCertificate();
		virtuoso.getKeyStore().deleteEntry("device");
		assertFalse(virtuoso.getKeyStore().containsAlias("device"));

		assertTrue(fetch().getHandshake().peerCertificates().isEmpty());
	}

	/** A client key store file that cannot be read starts as an empty store: a certificate imported into it is presented. */
	@Test
	public void unreadableClientKeyStoreFileStartsEmpty() throws Exception {
		server.requireClientAuth();
		startServer();
		try (FileOutputStream out = new FileOutputStream(keyStoreDir + "client")) {
			out.write("not a key store".getBytes("US-ASCII"));
		}
		importClientCertificate();
		assertTrue(virtuoso.getKeyStore().containsAlias("device"));

		assertEquals(clientCert, fetch().getHandshake().peerCertificates().get(0));
	}

	/** Starts the local HTTPS server, and imports the client certificate as "device" through Virtuoso.getKeyStore(). */
	private void startServerAndImportClientCertificate() throws Exception {
		startServer();
		importClientCertificate();
	}

	/** Starts the local HTTPS server, and writes the app's trust store with the server's certificate. */
	private void startServer() throws Exception {
		ShadowEnvironment.setExternalStorageState("mounted");
		Application app = RuntimeEnvironment.getApplication();
		virtuoso = new Virtuoso(app);
		KeyPair serverKeys = rsa();
		clientKeys = rsa();
		X509Certificate serverCert = selfSigned(serverKeys, "server");
		clientCert = selfSigned(clientKeys, "client");

		server.useHttps(serverContext(serverKeys, serverCert, clientCert).getSocketFactory(), false);
		server.enqueue(new MockResponse().setBody("secured"));
		server.start(InetAddress.getByName("127.0.0.1"), 0);

		// the app's trust store, the file "trust" in the SDK's key store folder: the client store is used only
		// beside a trust store. JKS, which the JDK's default key store type reads without a password.
		keyStoreDir = new RegistryInstance(app.getContentResolver(), CommonUtil.getAuthority(app)).get(CommonUtil.EXTRA_ROOT_KEYSTORE_DIR);
		KeyStore trust = KeyStore.getInstance("JKS");
		trust.load(null, null);
		trust.setCertificateEntry("server", serverCert);
		try (FileOutputStream out = new FileOutputStream(keyStoreDir + "trust")) {
			trust.store(out, "unused".toCharArray());
		}
	}

	/** Imports the client certificate as "device" through Virtuoso.getKeyStore(). */
	private void importClientCertificate() throws Exception {
		KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
		pkcs12.load(null, null);
		pkcs12.setKeyEntry("device", clientKeys.getPrivate(), "secret".toCharArray(), new Certificate[] {clientCert});
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		pkcs12.store(bytes, "secret".toCharArray());
		virtuoso.getKeyStore().importPKCS12(new ByteArrayInputStream(bytes.toByteArray()), "secret");
	}

	/** One request through the SDK's shared socket factory (CommonUtil.Parser.getConnection), as the server saw it. */
	private RecordedRequest fetch() throws Exception {
		HttpURLConnection connection = CommonUtil.Parser.getConnection(server.url("/secure").url());
		assertEquals(200, connection.getResponseCode());
		connection.getInputStream().close();
		return server.takeRequest();
	}

	private static KeyPair rsa() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/** The server's context: its own certificate, and the client's certificate as the only one it trusts. */
	private static SSLContext serverContext(KeyPair aKeys, X509Certificate aCert, X509Certificate aTrusted) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry("server", aKeys.getPrivate(), "pw".toCharArray(), new Certificate[] {aCert});
		store.setCertificateEntry("client", aTrusted);
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, "pw".toCharArray());
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("client", aTrusted);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		return context;
	}

	/** A self-signed X.509 v3 certificate for 127.0.0.1 and localhost (subject alternative names), DER-encoded here. */
	private static X509Certificate selfSigned(KeyPair aKeys, String aCommonName) throws Exception {
		byte[] algorithm = der(0x30, der(0x06, 0x2a, 0x86, 0x48, 0x86, 0xf7, 0x0d, 0x01, 0x01, 0x0b), der(0x05, new byte[0]));
		byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, 0x55, 0x04, 0x03), der(0x0c, aCommonName.getBytes("UTF-8")))));
		byte[] validity = der(0x30, der(0x17, "200101000000Z".getBytes("US-ASCII")), der(0x17, "491231235959Z".getBytes("US-ASCII")));
		byte[] alternativeName = der(0x30, der(0x06, 0x55, 0x1d, 0x11), der(0x04, der(0x30, der(0x87, 127, 0, 0, 1), der(0x82, "localhost".getBytes("US-ASCII")))));
		byte[] tbs = der(0x30, der(0xa0, der(0x02, 2)), der(0x02, BigInteger.valueOf(System.nanoTime()).toByteArray()), algorithm,
				name, validity, name, aKeys.getPublic().getEncoded(), der(0xa3, der(0x30, alternativeName)));
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(aKeys.getPrivate());
		signer.update(tbs);
		byte[] signature = signer.sign();
		byte[] bits = new byte[signature.length + 1];
		System.arraycopy(signature, 0, bits, 1, signature.length);
		byte[] certificate = der(0x30, tbs, algorithm, der(0x03, bits));
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate));
	}

	private static byte[] der(int aTag, int... aContent) {
		byte[] content = new byte[aContent.length];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) aContent[i];
		}
		return der(aTag, new byte[][] {content});
	}

	private static byte[] der(int aTag, byte[]... aParts) {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (byte[] part : aParts) {
			content.write(part, 0, part.length);
		}
		int length = content.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(aTag);
		if (length < 0x80) {
			out.write(length);
		} else if (length < 0x100) {
			out.write(0x81);
			out.write(length);
		} else {
			out.write(0x82);
			out.write(length >> 8);
			out.write(length);
		}
		out.write(content.toByteArray(), 0, length);
		return out.toByteArray();
	}
}
