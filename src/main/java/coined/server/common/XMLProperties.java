package coined.server.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * The Class XMLProperties extends the Properties class, but instead of a
 * simple Properties File, it works with simple Xml Files Do not modify this
 * class, if you are not exactly sure what you are doing
 * 
 * 
 */
public class XMLProperties extends Properties {

	private static final long serialVersionUID = 1L;

	public static final String UNKOWN_PROP_STRING = "UnknownProperty";
	
	public void load(InputStream is) throws IOException {
		// Bytes are decoded as UTF-8, the encoding of XML files that declare none.
		InputStreamReader myISR = new InputStreamReader(is, "UTF-8");
		load(myISR);
	};

	public String getProperty(final String key) {
		String result = super.getProperty(key);
		if (result == null) {
			// Never returns null. A missing key yields UNKOWN_PROP_STRING and a message on
			// standard error.
			result = UNKOWN_PROP_STRING;
			System.err.println("Unknown Property: " + key);
		}
		return result;
	};

	public void load(Reader reader) throws IOException {

		try {
			SAXBuilder builder = new SAXBuilder();
			// external entities are not resolved
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = builder.build(reader);

			loadFromElements(doc.getRootElement().getChildren(),
					new StringBuffer(""));

		} catch (JDOMException e) {
			// Only the parse message is kept; the JDOMException itself is not attached.
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Builds dotted keys from nested elements, leaving out the root. For example, config/db/host
	 * with text x becomes "db.host" = "x".
	 */
	private void loadFromElements(final List elements,
			final StringBuffer baseName) {
		for (Iterator i = elements.iterator(); i.hasNext();) {
			Element current = (Element) i.next();

			String name = current.getName();

			String text = current.getTextTrim();

			if (baseName.length() > 0)
				baseName.append(".");
			baseName.append(name);

			// An element with text is stored and its children are ignored. An empty element with
			// no children stores nothing.
			if (text == null || text.equals("")) {
				loadFromElements(current.getChildren(), baseName);
			} else
				setProperty(baseName.toString(), text);

			// Removes this element's name and its dot again. "db.host" (7) minus "host"+1 (5)
			// leaves "db". A top-level name clears the buffer.
			if (baseName.length() == name.length())
				baseName.setLength(0);
			else
				baseName.setLength(baseName.length() - (name.length() + 1));
		}
	}
}
