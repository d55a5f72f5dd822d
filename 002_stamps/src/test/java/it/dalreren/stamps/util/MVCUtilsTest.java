/*
 * Tests MVCUtils helpers. It checks addNamespace against the value and usePackage settings of
 * Namespace, and string-to-DOM parsing, including a document that declares an external entity. It
 * also checks isXml and the pairing of wrapper classes with primitives.
 */
package it.dalreren.stamps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.dalreren.stamps.annotations.Namespace;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.w3c.dom.Document;

public class MVCUtilsTest {

	/**
	 * usePackage wins over the value, so total becomes it.dalreren.stamps.util.total.
	 */
	@Namespace(usePackage = true, value = "ignored")
	static class PackageSpaced {
	}

	@Namespace("orders")
	static class ValueSpaced {
	}

	/**
	 * An empty value, like a class with no annotation such as String, leaves the name unchanged.
	 */
	@Namespace
	static class EmptySpaced {
	}

	@Test
	public void addNamespaceFollowsTheAnnotation() {
		assertEquals("it.dalreren.stamps.util.total", MVCUtils.addNamespace(PackageSpaced.class, "total"));
		assertEquals("orders.total", MVCUtils.addNamespace(ValueSpaced.class, "total"));
		assertEquals("total", MVCUtils.addNamespace(EmptySpaced.class, "total"));
		assertEquals("total", MVCUtils.addNamespace(String.class, "total"));
		assertNull(MVCUtils.addNamespace(ValueSpaced.class, null));
	}

	@Test
	public void fromXmlStringToDocumentParsesWithoutReadingExternalEntities() throws Exception {
		Document doc = MVCUtils.fromXmlStringToDocument("<order id=\"7\"><item>pen</item></order>");
		assertEquals("7", doc.getDocumentElement().getAttribute("id"));
		assertEquals("pen", doc.getDocumentElement().getTextContent());
		assertNull(MVCUtils.fromXmlStringToDocument(null));

		// The entity points at a temporary file. Parsing must still return a document whose text
		// lacks the file's content, so the entity must not be read.
		File secret = File.createTempFile("secret", ".txt");
		secret.deleteOnExit();
		Files.write(secret.toPath(), "top secret".getBytes(StandardCharsets.UTF_8));
		Document withEntity = MVCUtils.fromXmlStringToDocument("<!DOCTYPE order [<!ENTITY leak SYSTEM \""
				+ secret.toURI() + "\">]><order>&leak;</order>");
		assertFalse(withEntity.getDocumentElement().getTextContent().contains("top secret"));
	}

	@Test
	public void isXmlAndIsValidBoxingType() {
		assertTrue(MVCUtils.isXml("  <a/>"));
		assertFalse(MVCUtils.isXml("a"));
		assertFalse(MVCUtils.isXml(null));
		// Only a wrapper with its own primitive matches: Integer and int give true, while Integer
		// and long or String and int give false.
		assertTrue(MVCUtils.isValidBoxingType(Integer.class, Integer.TYPE));
		assertFalse(MVCUtils.isValidBoxingType(Integer.class, Long.TYPE));
		assertFalse(MVCUtils.isValidBoxingType(String.class, Integer.TYPE));
	}
}
