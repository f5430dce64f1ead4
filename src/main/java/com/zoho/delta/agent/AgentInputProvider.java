package com.zoho.delta.agent;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.List;

/**
 * The product's answers to the agent: consents and the install time. Configured by
 * "input.provider.class" in delta_agent.properties and built with its no-argument constructor.
 */
public interface AgentInputProvider {

    /**
     * True keeps the agent from starting its sync timer.
     */
    boolean haltAgent();

    /**
     * One answer per certificate.
     */
    boolean getConsentForImportCertificate(X509Certificate certificate);

    boolean getSelfSignedPatchConsent(PatchInfo patchInfo);

    /**
     * The patch's EULA file is at patchInfo.getEulaFilePath().
     */
    boolean getEULAConsentForPatch(PatchInfo patchInfo);

    /**
     * One answer covers the whole list.
     */
    boolean getHotswapConsent(List<PatchInfo> patchInfoList);

    /**
     * The time to install the downloaded patches: after now and no later than minPatchValidity when
     * that is set. Null skips scheduling until the next sync.
     */
    LocalDateTime getScheduleTime(LocalDateTime minPatchValidity, SimpleDateFormat simpleDateFormat);
}
