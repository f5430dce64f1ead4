/*
 * Stand-in for the YAJSW service wrapper's application-side manager (org.rzo.yajsw.app.WrapperManager),
 * part of a host program that no registry serves. The agent only looks this class up by name to tell
 * which wrapper runs the product (WrapperAPI); the YAJSW handler then asks for the restart by printing
 * the line that the wrapper's output filter in conf/wrapper.conf acts on. None of its members is called.
 */
package org.rzo.yajsw.app;

public final class WrapperManager {

	private WrapperManager() {
	}
}
