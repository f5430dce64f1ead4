/*
 * Looks up the component by name through the versioning service and checks its version,
 * dependencies and ordering rules. A patch type is judged against the installed 1.10.0 by which
 * part of the version differs.
 */
package com.zoho.mickey.ha;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;
import com.zoho.versioning.VersioningService;

import org.junit.jupiter.api.Test;

/**
 * HighAvailability is found by the versioning service (META-INF/services) and orders
 * versions as semantic versions.
 */
class HighAvailabilityTest {

	@Test
	void isFoundAsAVersioningComponent() {
		Component component = VersioningService.getInstance().getComponent("HighAvailability");
		assertTrue(component instanceof HighAvailability);
		assertEquals("1.10.0", component.version());
		// 1.10.0 is the installed version itself, so it needs no patch.
		assertEquals(PatchType.NONE, component.getPatchType("1.10.0"));
		assertEquals(PatchType.PATCH, component.getPatchType("1.10.3"));
		// Only the minor part differs, which gives MINOR even though 1.9.0 is older.
		assertEquals(PatchType.MINOR, component.getPatchType("1.9.0"));
		assertEquals(PatchType.MAJOR, component.getPatchType("2.0.0"));
		// Parts compare as numbers, so 10 beats 9, where a text comparison would rank "1.9.9"
		// higher.
		assertTrue(component.compare("1.10.0", "1.9.9") > 0);
		assertArrayEquals(new String[][] { { "AdventNetMickeyLite", "4281" } }, component.dependencies());
		// A name one letter off throws IllegalArgumentException instead of giving null.
		assertThrows(IllegalArgumentException.class, () -> VersioningService.getInstance().getComponent("HighAvailabilty"));
	}
}
