package com.zoho.delta.agent;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.InstanceConfig;
import com.zoho.tools.util.ProxyProperties;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The {@code DefaultCertificateProvider} class provides methods to retrieve X.509 certificates from a specified resource domain.
 * It reads the certificate manifest at a given location and downloads the listed certificates.
 * <p>
 * Certificates already present in the given list are reused instead of being downloaded again, unless the manifest marks them
 * as blacklisted and they are not yet blacklisted in the keystore. It makes use of the {@link ResourceUtil} for manifest and certificate retrieval.
 * </p>
 * 
 * <p>The returned certificates are grouped by their manifest status (active, expired, blacklisted).</p>
 * 
 * <p>Example usage:</p>
 * <pre>
 * {@code
 * List<X509Certificate> existingCertificates = ...;
 * String resourceDomain = "https://example.com/";
 * Map<String, String> agentManifestProps = ...;
 * String certificateLocation = "certs/";
 * ProxyProperties proxyProperties = ...;
 * Map<String, List<X509Certificate>> certificates = DefaultCertificateProvider.getCertificates(existingCertificates, resourceDomain, agentManifestProps, certificateLocation, proxyProperties);
 * }
 * </pre>
 * 
 * @see X509Certificate
 * @see DuplicateCertificateUtil
 * @see ResourceUtil
 */
public class DefaultCertificateProvider 
{
    
    private static final Logger LOGGER = DeltaAgentUtil.getLogger();
    
	/**
	 * Retrieves certificates from the given resource domain and certificate location, reusing the existing certificates where they match the manifest entries. 
	 * 
	 * @param existingCerts List of certificates already present in the system
	 * @param resourceDomain The domain of the endpoint where certificates are located
	 * @param agentManifestProps A map of agent manifest properties used for certificate retrieval
	 * @param location The location (path) where certificates should be downloaded from
	 * @param proxyProperties The proxy properties used for the HTTP requests
	 * @return A map containing the certificates categorized by status: "active", "blacklisted", and "expired"
	 */
	public static Map<String, List<X509Certificate>> getCertificates(List<X509Certificate> existingCerts, String resourceDomain, Map<String, String> agentManifestProps, String location , ProxyProperties proxyProperties)
	{
		List<X509Certificate> activeCerts = new ArrayList<>(1);
	    List<X509Certificate> blackListedCerts = new ArrayList<>(1);
	    List<X509Certificate> expiredCerts = new ArrayList<>(1);
	    Map<String, List<X509Certificate>> certInfoMap = new HashMap<>(3);
		if(location != null)
		{
			// A null location skips the manifest entirely and an empty map is returned.
			JSONObject certInfoJson = ResourceUtil.getManifestData(resourceDomain, location, agentManifestProps, proxyProperties);
			if(!DeltaAgentUtil.isNullOrEmpty(certInfoJson) && certInfoJson.has("data"))
			{
				JSONArray jsonArray = certInfoJson.getJSONArray("data");
				// Entries lacking "cert_url" or "status" are skipped; a non-object element makes
				// the cast throw and ends the whole call.
				jsonArray.forEach(element -> {
					JSONObject jsonObj = (JSONObject)element;
					if(jsonObj != null && jsonObj.has("cert_url") && jsonObj.has("status"))
					{
						String url = jsonObj.getString("cert_url");
						String status = jsonObj.getString("status");
						X509Certificate certificate = getCertificate(existingCerts, jsonObj, url, proxyProperties);
						if(certificate != null)
						{
							// Status is matched ignoring case; any value other than active,
							// blacklisted or expired downloads or reuses the certificate but
							// places it in no list.
							if(status.equalsIgnoreCase("active"))
							{
								activeCerts.add(certificate);
							}
							if(status.equalsIgnoreCase("blacklisted"))
							{
								blackListedCerts.add(certificate);
							}
							if(status.equalsIgnoreCase("expired"))
							{
								expiredCerts.add(certificate);
							}
						}
					}
				});
			}
		}
		// Only non-empty categories are put in the map, so callers must treat a missing key as an
		// empty list.
		if(!activeCerts.isEmpty())
			certInfoMap.put("active", activeCerts);
		if(!blackListedCerts.isEmpty())
			certInfoMap.put("blacklisted", blackListedCerts);
		if(!expiredCerts.isEmpty())
			certInfoMap.put("expired", expiredCerts);
		return certInfoMap;
	}
	
	/**
	 * Retrieves the certificates from the given resource domain without any existing certificates to reuse.
	 * 
	 * @param resourceDomain The domain from where the certificates are located
	 * @param agentManifestProps Map of agent manifest properties
	 * @param certificatesLocation Path where the certificates are hosted
	 * @param proxyProperties Proxy properties used for the HTTP requests
	 * @return A map containing the certificates associated with different statuses: "blacklisted", "expired", and "active"
	 */
	public static Map<String, List<X509Certificate>> getCertificates(String resourceDomain, Map<String, String> agentManifestProps, String certificatesLocation , ProxyProperties proxyProperties)
	{
		// With an empty list every manifest entry is downloaded, because reuse needs existing
		// certificates.
		return getCertificates(Collections.emptyList(), resourceDomain, agentManifestProps, certificatesLocation, proxyProperties);
	}
	
	private static X509Certificate getCertificate(List<X509Certificate> existingCerts, JSONObject jsonObject, String url, ProxyProperties proxyProperties)
	{
		// The keystore password comes from conf/um_instance.config; if reading fails an empty
		// password is used and the error is only logged.
		String confDir = DeltaAgentUtil.server_home + File.separator + "conf";
        String instanceConfigPath = confDir + File.separator + "um_instance.config";
        InstanceConfig instanceConfig = null;
        try
        {
            instanceConfig = UpdateManagerUtil.getInstanceConfig(instanceConfigPath);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        String keyStorePassword = instanceConfig != null ? instanceConfig.getKeyStorePassword() : "";
		String status = jsonObject.getString("status");
		// getString throws if "certificate_name" is absent, even though the caller checks only
		// "cert_url" and "status".
		String certificateName = jsonObject.getString("certificate_name");
		// Expired entries and entries without a serial number are always downloaded.
		if(jsonObject.has("serial_number") && !status.equalsIgnoreCase("expired") && !existingCerts.isEmpty()) {
			for(X509Certificate x509 : existingCerts)
			{
			    boolean isBlackListed = false;
			    try
	            {
	                // This blacklist lookup runs for every existing certificate, before the serial
	                // numbers are compared. A failure counts as not blacklisted.
	                isBlackListed = DuplicateCertificateUtil.isBlackListed(x509, confDir, keyStorePassword);
	            }
	            catch(Exception e)
	            {
	                LOGGER.log(Level.SEVERE, e.getMessage(), e);
	            }
				// A certificate with a matching serial is reused unless the manifest marks it
				// blacklisted and the keystore does not yet do so; in that case it is downloaded
				// again.
				if((x509.getSerialNumber().compareTo(jsonObject.getBigInteger("serial_number")) == 0) && (!status.equalsIgnoreCase("blacklisted") || isBlackListed))
				{
					LOGGER.log(Level.INFO, "Skipping the download of certificate {0} as its already imported/blacklisted into keystore", certificateName);
					return x509;
				}
			}
		}
		return ResourceUtil.getCertificate(url, proxyProperties);
	}
}
