package com.zoho.delta.examples;

import com.adventnet.mfw.message.MessageListener;
import com.zoho.delta.agent.PatchInfo;
import com.zoho.delta.agent.PatchStatus;
import com.zoho.versioning.VersioningService;

import java.util.stream.Collectors;

/**
 * A listener of the agent's events (patchstatus.listener.class): prints each event's code and
 * patches, and after a hot swap, done or failed, the product version that the running JVM reports.
 */
public class StatusPrinter implements MessageListener {

	@Override
	public void onMessage(Object msg) {
		// Every message on the listened topic must be a PatchStatus; anything else throws
		// ClassCastException.
		PatchStatus status = (PatchStatus) msg;
		System.out.println("[agent event] " + status.getCode() + " " + status.getPatchInfoList().stream().map(PatchInfo::getFileName).collect(Collectors.joining(" ")));
		// DA019 and DA020 come after a hot swap, done or failed; the version then shows whether
		// this JVM's class was replaced.
		if ("DA019".equals(status.getCode()) || "DA020".equals(status.getCode())) {
			System.out.println("[product] " + DeltaSetup.PRODUCT + " version in this JVM: " + VersioningService.getInstance().getComponent(DeltaSetup.PRODUCT).version());
		}
	}
}
