package com.zoho.delta.agent;

import java.util.logging.Level;

/**
 * <p>The {@code DeltaAgentStatusCode} enum represents status codes used throughout the
 * Delta Agent's operational phases. Each status code is associated with a log level
 * to indicate the severity or type of the event.</p>
 *
 * <p>Usage Overview:</p>
 * <ul>
 *   <li><b>get()</b>: Retrieves the string representation of the status code.</li>
 *   <li><b>getLogLevel()</b>: Returns the associated log level for the status code, such as {@code INFO} or {@code SEVERE}.</li>
 * </ul>
 *
 * <p>Example Usage:</p>
 * <pre>{@code
 * DeltaAgentStatusCode code = DeltaAgentStatusCode.NO_PROXY_DEFINED;
 * System.out.println("Status Code: " + code.get());
 * System.out.println("Log Level: " + code.getLogLevel().getName());
 * }</pre>
 *
 * <p>Some of the predefined status codes:</p>
 * <ul>
 *   <li><b>DA001</b>: No Proxy Defined - {@code Level.INFO}</li>
 *   <li><b>DA002</b>: Resource Not Reachable - {@code Level.SEVERE}</li>
 *   <li><b>DA005</b>: Self-Signed Certificate Consent - {@code Level.INFO}</li>
 *   <li><b>DA010</b>: Shortest Path Calculated - {@code Level.INFO}</li>
 *   <li><b>DA020</b>: Patch HotSwap Failed - {@code Level.SEVERE}</li>
 *   <li><b>DA028</b>: Patch HotSwap Reverted - {@code Level.SEVERE}</li>
 *   <li><b>DA029</b>: Patch Installation Aborted - {@code Level.SEVERE}</li>
 * </ul>
 */
public enum DeltaAgentStatusCode 
{
	NO_PROXY_DEFINED("DA001"),
	RESOURCE_NOT_REACHABLE("DA002"),
	DELTA_AGENT_PRE_START_EVENT("DA003"),
	TIMERTASK_PRE_INIT_EVENT("DA004"),
	SELFSIGNED_CERTIFICATE_IMPORT_CONSENT("DA005"),
	PENDING_HOTSWAP_PATCH_INSTALLATION("DA006"),
	PENDING_PATCH_INSTALLATION("DA007"),
	UP_TO_DATE("DA008"),
	NO_PATCH_ROUTE_TO_LATEST("DA009"),
	SHORTEST_PATH("DA010"),
	PATCH_DOWNLOADED("DA011"),
	CHECKSUM_VALIDATED("DA012"),
	SELF_SIGNED_PATCH_CONSENT("DA013"),
	SELF_SIGNED_PATCH_DELETED("DA014"),
	EULA_CONSENT("DA015"), 
	PATCH_INTEGRITY_VERIFIED("DA016"),
	PATCH_HOTSWAP_ATTEMPT_SKIPPED("DA017"),
	PATCH_HOTSWAP_CONSENT("DA018"),
	PATCH_HOTSWAP_SUCCESS("DA019"),
	PATCH_HOTSWAP_FAILED("DA020"),
	PATCH_INSTALLER_TASK_CANCELLED("DA021"),
	PATCH_INSTALLER_TASK_SKIPPED("DA022"),
	SCHEDULE_DATE_AHEAD("DA023"),
	PATCH_INSTALLER_TASK_SCHEDULED("DA024"),
	PATCH_REMINDER_TASK_SCHEDULED("DA025"),
	REMINDER_TASK_NOTIFICATION("DA026"),
	PATCH_INSTALLATION_RESCHEDULED("DA027"),
	PATCH_HOTSWAP_REVERTED("DA028"),
	PATCH_INSTALLATION_ABORTED("DA029"),
	PRE_HOTSWAP("DA030"),
	POST_HOTSWAP("DA031"),
	PATCH_INSTALLATION_STARTED("DA032");
	
	private final String code;
	
	private final Level level;
    
	/**
	 * Only DA002, DA020, DA028 and DA029 map to SEVERE; every other code is INFO. A new severe
	 * code must be added to this switch as well.
	 */
	DeltaAgentStatusCode(String code)
    {
		this.code = code;
		switch(code) 
		{
		case "DA002":
		case "DA020":
		case "DA028":
		case "DA029":
			level = Level.SEVERE;
			break;
		default:
			level = Level.INFO;
		}
    }
    
	public String get()
	{
		return code;
	}
	
	public Level getLogLevel() 
	{
		return level;
	}
}
