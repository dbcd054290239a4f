package com.smile.security;

import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Decides whether to trust the certificate chain of the server at the given address. A chain that
 * the platform's trust store accepts is trusted. A server on this host or on the local network
 * commonly shows a certificate of its own: its chain is trusted while its certificate is valid.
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
			if (!(address.isLoopbackAddress() || address.isSiteLocalAddress()) || chain == null || chain.length == 0)
			{
				throw e;
			}
			chain[0].checkValidity();
		}
	}

	public X509Certificate[] getAcceptedIssuers()
	{
		return platform.getAcceptedIssuers();
	}
}
