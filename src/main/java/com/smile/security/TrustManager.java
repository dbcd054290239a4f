package com.smile.security;

import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Decides whether to trust the certificate chain of the server at the given address. A chain that
 * the platform's trust store accepts is trusted; any other is refused as an "Untrusted certificate"
 * unless the user chose to connect to this address anyway (the system property noverifycert holds it).
 */
public class TrustManager implements X509TrustManager
{
	private InetAddress address;
	private X509TrustManager platform;

	public TrustManager(InetAddress address)
		throws Exception
	{
		this.address = address;
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init((KeyStore)null);
		for (javax.net.ssl.TrustManager manager : factory.getTrustManagers())
		{
			if (manager instanceof X509TrustManager)
			{
				platform = (X509TrustManager)manager;
			}
		}
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType)
		throws CertificateException
	{
		platform.checkClientTrusted(chain, authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType)
		throws CertificateException
	{
		try
		{
			platform.checkServerTrusted(chain, authType);
		}
		catch (CertificateException e)
		{
			if (!address.getHostAddress().equals(System.getProperty("noverifycert")))
			{
				throw new CertificateException("Untrusted certificate of " + address.getHostAddress(), e);
			}
		}
	}

	public X509Certificate[] getAcceptedIssuers()
	{
		return platform.getAcceptedIssuers();
	}
}
