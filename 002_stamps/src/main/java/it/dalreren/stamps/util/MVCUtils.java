package it.dalreren.stamps.util;

import it.dalreren.stamps.MVCConstants;
import it.dalreren.stamps.annotations.Namespace;
import it.dalreren.stamps.factories.TransceiverRegistry;
import it.dalreren.stamps.impl.remote.CommandMessage;
import it.dalreren.stamps.remote.Transceiver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * A collection of utility methods that can be used within the MVC casting factory.
 * 
 * 
 */
public class MVCUtils implements MVCConstants {

	protected static Log log;
	protected static Map<Class<? extends Object>, Class<? extends Object>> boxingMap;

	static {
		log = LogFactory.getLog(MVCUtils.class);
		boxingMap = new HashMap<Class<? extends Object>, Class<? extends Object>>();
		boxingMap.put(Integer.class, Integer.TYPE);
		boxingMap.put(Short.class, Short.TYPE);
		boxingMap.put(Byte.class, Byte.TYPE);
		boxingMap.put(Long.class, Long.TYPE);
		boxingMap.put(Float.class, Float.TYPE);
		boxingMap.put(Double.class, Double.TYPE);
		boxingMap.put(Boolean.class, Boolean.TYPE);
		boxingMap.put(Character.class, Character.TYPE);
	}

	private MVCUtils() {

	}

	/**
	 * Modifies elementName so that, if klass is annotated with a Namespace annotation, elementName is prepended with
	 * an univoque namespace string obtained from the annotation. The raw elementName is returned if no namespace applies.
	 * 
	 * Namespaces apply only if we can find the Namespace annotation on klass
	 * 
	 * @param klass the class where the Namespace annotation is searched to compute the namespace.
	 * @param elementName the name to be adjusted
	 */
	public static String addNamespace(Class<?> klass, String elementName) {

		if (elementName == null) {
			return elementName;
		}

		Namespace namespaceOptions = klass.getAnnotation(Namespace.class);
		if (namespaceOptions != null) {
			if (namespaceOptions.usePackage()) {
				String newElem = klass.getPackage().getName() + '.' + elementName;
				if (log.isDebugEnabled()) {
					log.debug(String.format("Applying package namespace to %s : %s", elementName, newElem));
				}
				return newElem;
			} else if (namespaceOptions.value().length() != 0) {
				String newElem = namespaceOptions.value() + '.' + elementName;
				if (log.isDebugEnabled()) {
					log.debug(String.format("Applying \"%s\" namespace to %s : %s", namespaceOptions.value(), elementName,
							newElem));
				}
				return newElem;
			} else {
				return elementName;
			}
		} else {
			return elementName;
		}
	}

	/**
	 * Sends a command to the model with the specified command name and data. The command name is expected to be the fully
	 * qualified class name of a FacadeCommand. data may be null if no parameter is expected by the command during its
	 * execution. modelKey is the model unique key.
	 * 
	 * @param commandName
	 * @param data
	 * @param modelKey
	 * @throws Exception if anything goes wrong.
	 * 
	 */
	public static void sendCommand(String commandName, Object data, String modelKey) throws Exception {
		MVCUtils.sendCommand(TransceiverRegistry.getInstance().getJGroupsTransceiver(), commandName, data, modelKey);
	}

	/**
	 * Sends a command to the model with the specified command name and data. The command name is expected to be the fully
	 * qualified class name of a FacadeCommand. data may be null if no parameter is expected by the command during its
	 * execution. modelKey is the model unique key.
	 * 
	 * @param commandName
	 * @param data
	 * @param modelKey
	 * @throws Exception if anything goes wrong.
	 */
	public static void sendCommand(Transceiver transceiver, String commandName, Object data, String modelKey) throws Exception {
		CommandMessage message = new CommandMessage();
		message.commandName = commandName;
		message.data = data;
		message.modelKey = modelKey;

		if (log.isDebugEnabled()) {
			log.debug("Sending message " + message);
		}

		transceiver.sendToModel(message);
	}

	/**
	 * Create a DOM document from the string representation of xml document.
	 * 
	 * @param xml the String representation of the xml document.
	 * @return the newly created Document object representing the xml document parsed from the string parameter.
	 * @throws ParserConfigurationException
	 * @throws IOException
	 * @throws SAXException
	 */
	public static Document fromXmlStringToDocument(String xml) throws ParserConfigurationException, IOException, SAXException {
		if (xml != null) {
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			domFactory.setValidating(false);
			domFactory.setIgnoringElementContentWhitespace(true);
			domFactory.setIgnoringComments(true);
			// Do not resolve external entities or DTDs
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			domFactory.setExpandEntityReferences(false);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes()));
			return doc;
		} else {
			return null;
		}

	}

	/**
	 * Naive check to see if the string s can be possibly interpreted as an xml document
	 * 
	 */
	public static boolean isXml(String s) {
		return s != null && s.trim().startsWith("<");
	}

	/**
	 * @return true, if boxedType is the corresponding boxed type of primitiveType. false otherwise.
	 */
	@SuppressWarnings("unchecked")
	public static boolean isValidBoxingType(Class<? extends Object> boxedType, Class<? extends Object> primitiveType) {
		Class<? extends Object> primitive = boxingMap.get(boxedType);
		return primitive != null && primitive.equals(primitiveType);
	}

}
