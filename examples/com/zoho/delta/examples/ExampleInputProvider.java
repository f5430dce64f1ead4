package com.zoho.delta.examples;

import com.zoho.delta.agent.AgentInputProvider;
import com.zoho.delta.agent.PatchInfo;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.List;

/**
 * The product's answers to the agent in the example: it consents to what the agent asks (a product
 * would ask its administrator) and has the downloaded patches installed 15 seconds after they are
 * scheduled.
 */
public class ExampleInputProvider implements AgentInputProvider {

	@Override
	public boolean haltAgent() {
		return false;
	}

	@Override
	public boolean getConsentForImportCertificate(X509Certificate certificate) {
		return consent("import the self-signed certificate " + certificate.getSubjectX500Principal());
	}

	@Override
	public boolean getSelfSignedPatchConsent(PatchInfo patchInfo) {
		return consent("use the self-signed patch " + patchInfo.getFileName());
	}

	@Override
	public boolean getEULAConsentForPatch(PatchInfo patchInfo) {
		return consent("accept the licence of " + patchInfo.getFileName() + " (" + patchInfo.getEulaFilePath() + ")");
	}

	@Override
	public boolean getHotswapConsent(List<PatchInfo> patchInfoList) {
		return consent("hot swap " + patchInfoList);
	}

	@Override
	public LocalDateTime getScheduleTime(LocalDateTime minPatchValidity, SimpleDateFormat simpleDateFormat) {
		// Both arguments are ignored; the install is always set 15 seconds from now.
		return LocalDateTime.now().plusSeconds(15);
	}

	private static boolean consent(String question) {
		System.out.println("[product] consents to " + question);
		// Every question is answered yes, self-signed certificates and patches included.
		return true;
	}
}
