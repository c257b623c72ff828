package com.belberen.utils;

import android.content.Context;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.impl.conn.SchemeRegistryFactory;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * An HttpClient whose https connections trust the X.509 certificate (PEM or DER) in a raw
 * resource, besides the certificates the platform trusts by default.
 */
public class CustomHttpClient extends DefaultHttpClient {
	private final Context mContext;
	private final int mRawCertificate;

	public CustomHttpClient(Context context, int rawCertificate) {
		mContext = context;
		mRawCertificate = rawCertificate;
	}

	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		SchemeRegistry registry = SchemeRegistryFactory.createDefault();
		registry.register(new Scheme("https", 443, new SSLSocketFactory(createSSLContext())));
		return new BasicClientConnectionManager(registry);
	}

	private SSLContext createSSLContext() {
		try {
			KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
			trusted.load(null, null);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			int i = 0;
			for (X509Certificate ca : ((X509TrustManager) tmf.getTrustManagers()[0]).getAcceptedIssuers())
				trusted.setCertificateEntry("default" + i++, ca);
			InputStream in = mContext.getResources().openRawResource(mRawCertificate);
			try {
				trusted.setCertificateEntry("raw", CertificateFactory.getInstance("X.509").generateCertificate(in));
			} finally {
				in.close();
			}
			tmf.init(trusted);
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, tmf.getTrustManagers(), null);
			return sslContext;
		} catch (Exception e) {
			throw new IllegalStateException("cannot load the certificate", e);
		}
	}
}
