/*
 * Keys for per-node settings: credentials, share, directory and HTTP details.
 */
package com.zoho.mickey.ha.dr;

public enum NodeAttributes 
{
	USE_CREDENTIALS, USERNAME,PASSWORD,SHARE_NAME, INSTALLATION_DIR, HTTP_PORT, HTTP_PROTOCOL
}
