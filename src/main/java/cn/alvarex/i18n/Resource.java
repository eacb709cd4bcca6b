/*
 * Wraps an Apache Commons PropertiesConfiguration read from one file. Call load before getString,
 * which maps a missing key to an empty string. A failed load prints its stack trace and leaves
 * m_prop unchanged.
 */
package cn.alvarex.i18n;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;

@SuppressWarnings("unchecked")
public class Resource {
	public PropertiesConfiguration m_prop = null;

	public Resource() {
		super();
	}

	public String getString(String key) {
		String s = m_prop.getString(key);
		if (s == null)
			s = "";
		return s;
	}

	public void load(String s) {
		try {
			m_prop = new PropertiesConfiguration(FileUtils
					.getFile(new String[] { s }));
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}
	}
}
