/*
 * Builds one X509 trust manager out of several: the platform's default manager, then one per extra
 * key store, all collected into a single list in that order. Each check walks the list and stops
 * at the first manager that accepts the chain. If none accepts, the exception from the last
 * manager tried is rethrown. The accepted issuers of all managers are reported together.
 */
package com.fendelix.downloadlib;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that trusts a certificate chain if either the platform's
 * default trust managers or one built from the additional key stores accept
 * it. The default managers are asked first.
 */
public class AdditionalKeyStoresTrustManager implements X509TrustManager
{
	/**
	 * Filled only by the constructor, with the default managers first; the check loops depend on
	 * this order.
	 */
	private final List<X509TrustManager> x509TrustManagers = new ArrayList<X509TrustManager>();

	public AdditionalKeyStoresTrustManager(KeyStore... additionalKeyStores) throws NoSuchAlgorithmException, KeyStoreException
	{
		// A null key store makes the factory use the platform's default trust store, so these
		// managers are the ones the platform trusts anyway.
		TrustManagerFactory original = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		original.init((KeyStore) null);
		addX509TrustManagers(original);

		// With no key stores passed, the object trusts exactly what the platform's default
		// managers trust.
		for (KeyStore keyStore : additionalKeyStores)
		{
			TrustManagerFactory additional = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			additional.init(keyStore);
			addX509TrustManagers(additional);
		}
	}

	private void addX509TrustManagers(TrustManagerFactory factory)
	{
		// A factory may return managers of other kinds; only X509 managers can answer the checks
		// below.
		for (TrustManager tm : factory.getTrustManagers())
		{
			if (tm instanceof X509TrustManager)
			{
				x509TrustManagers.add((X509TrustManager) tm);
			}
		}
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		// This generic exception is only thrown when the list is empty; otherwise it is replaced
		// by each manager's failure.
		CertificateException last = new CertificateException("No trust manager accepted the chain");
		for (X509TrustManager tm : x509TrustManagers)
		{
			try
			{
				tm.checkClientTrusted(chain, authType);
				return;
			}
			catch (CertificateException e)
			{
				// Only the failure of the last manager in the list is kept, so the thrown message
				// comes from the last extra key store (or the default manager if none was given).
				last = e;
			}
		}
		throw last;
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		// Same scheme as checkClientTrusted: the first manager that does not throw wins.
		CertificateException last = new CertificateException("No trust manager accepted the chain");
		for (X509TrustManager tm : x509TrustManagers)
		{
			try
			{
				tm.checkServerTrusted(chain, authType);
				return;
			}
			catch (CertificateException e)
			{
				last = e;
			}
		}
		throw last;
	}

	public X509Certificate[] getAcceptedIssuers()
	{
		// Certificates are appended manager by manager without removing duplicates, so an issuer
		// trusted by two stores appears twice.
		List<X509Certificate> issuers = new ArrayList<X509Certificate>();
		for (X509TrustManager tm : x509TrustManagers)
		{
			for (X509Certificate cert : tm.getAcceptedIssuers())
			{
				issuers.add(cert);
			}
		}
		return issuers.toArray(new X509Certificate[issuers.size()]);
	}
}
