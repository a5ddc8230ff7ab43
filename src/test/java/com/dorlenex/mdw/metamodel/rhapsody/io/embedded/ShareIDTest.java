/*
 * Tests ShareID's "project|element" text form: parsing both parts, parsing an empty element part
 * as null, and writing an empty element part back as "P|".
 */
package com.dorlenex.mdw.metamodel.rhapsody.io.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ShareIDTest {

	@Test
	public void parsesAndWritesProjectAndElementGUIDs() {
		ShareID id = new ShareID("P|E");
		assertEquals("P", id.getProjectIndex());
		assertEquals("E", id.getElementID());
		assertEquals("P|E", id.toString());
		ShareID project = new ShareID("P|");
		assertEquals("P", project.getProjectIndex());
		assertNull(project.getElementID());
		// An empty element ID is written like a missing one, so this text parses back to a null
		// element ID.
		assertEquals("P|", new ShareID("P", "").toString());
	}
}
