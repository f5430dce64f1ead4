/*
 * Each consent first consults the comma-separated -Dtest.refuse list. Only when the consent is not
 * named there does the example provider's own answer count. The install time comes from
 * -Dtest.install.seconds alone; both arguments are ignored.
 */
package com.zoho.delta;

import com.zoho.delta.agent.PatchInfo;
import com.zoho.delta.examples.ExampleInputProvider;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

/**
 * The product's answers in the tests: the example's consents, less those named in -Dtest.refuse
 * (certificate, selfsigned, eula, hotswap); the install -Dtest.install.seconds from now, or none.
 */
public class TestInputProvider extends ExampleInputProvider {

	private static boolean refused(String consent) {
		// A consent must match a listed name exactly; with no property the list holds only an
		// empty string, so nothing is refused.
		boolean refused = Arrays.asList(System.getProperty("test.refuse", "").split(",")).contains(consent);
		if (refused) {
			System.out.println("[product] refuses " + consent);
		}
		return refused;
	}

	@Override
	public boolean getConsentForImportCertificate(X509Certificate certificate) {
		// The refusal is checked first, so a refused consent never reaches the example's own
		// answer.
		return !refused("certificate") && super.getConsentForImportCertificate(certificate);
	}

	@Override
	public boolean getSelfSignedPatchConsent(PatchInfo patchInfo) {
		return !refused("selfsigned") && super.getSelfSignedPatchConsent(patchInfo);
	}

	@Override
	public boolean getEULAConsentForPatch(PatchInfo patchInfo) {
		return !refused("eula") && super.getEULAConsentForPatch(patchInfo);
	}

	@Override
	public boolean getHotswapConsent(List<PatchInfo> patchInfoList) {
		return !refused("hotswap") && super.getHotswapConsent(patchInfoList);
	}

	@Override
	public LocalDateTime getScheduleTime(LocalDateTime minPatchValidity, SimpleDateFormat simpleDateFormat) {
		String seconds = System.getProperty("test.install.seconds");
		// A missing property gives null, meaning no scheduled install, and a non-numeric value
		// makes parseLong throw.
		return seconds == null ? null : LocalDateTime.now().plusSeconds(Long.parseLong(seconds));
	}
}
