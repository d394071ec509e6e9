// Stand-in for the platform's extension registry: reads the Eclipse-style plugin.xml files on the
// classpath (<extension point="pluginId.pointName"><element attribute="class name"/></extension>).
package net.ixralia.eclipse.common;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RunnableExtensionLoader<T> {

	private static final Logger logger = LoggerFactory.getLogger(RunnableExtensionLoader.class);

	/** Instantiates each contributed class; one that cannot be built is logged and skipped. */
	@SuppressWarnings("unchecked")
	public List<T> loadExtensions(String pluginId, String pointName, String element, String attribute) {
		List<T> ret = new ArrayList<>();
		for (Element e : elements(pluginId + "." + pointName, element)) {
			String className = e.getAttribute(attribute);
			try {
				ret.add((T) Class.forName(className, true, classLoader()).getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException | LinkageError ex) {
				logger.error("Cannot load extension {} of {}.{}", className, pluginId, pointName, ex);
			}
		}
		return ret;
	}

	/** The elements named element of every contribution to the extension point. */
	public static List<Element> elements(String point, String element) {
		List<Element> ret = new ArrayList<>();
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Enumeration<URL> urls = classLoader().getResources("plugin.xml");
			while (urls.hasMoreElements()) {
				try (InputStream in = urls.nextElement().openStream()) {
					NodeList extensions = builder.parse(in).getElementsByTagName("extension");
					for (int i = 0; i < extensions.getLength(); i++) {
						Element extension = (Element) extensions.item(i);
						if (point.equals(extension.getAttribute("point"))) {
							NodeList found = extension.getElementsByTagName(element);
							for (int j = 0; j < found.getLength(); j++) {
								ret.add((Element) found.item(j));
							}
						}
					}
				}
			}
		} catch (IOException | ParserConfigurationException | SAXException e) {
			throw new IllegalStateException("Cannot read plugin.xml files", e);
		}
		return ret;
	}

	public static ClassLoader classLoader() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return loader != null ? loader : RunnableExtensionLoader.class.getClassLoader();
	}
}
