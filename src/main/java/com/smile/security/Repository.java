/*
 * The application's store of named resources, kept as files in the repository directory (the
 * system property "repository.dir", else "repository" under user.dir). A resource is a properties
 * file: each key "class/entry" holds one entry of the named class, its value taken as the entry's
 * bytes (ISO-8859-1). Info texts are plain files. A name that is itself an existing file path is
 * read as it is.
 */
package com.smile.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class Repository {

	public static File getDirectory() {
		String dir = System.getProperty("repository.dir");
		return new File(dir != null ? dir : System.getProperty("user.dir") + File.separator + "repository");
	}

	private static File find(String name, String suffix) {
		File f = new File(name);
		if (f.isFile())
			return f;
		f = new File(getDirectory(), name + suffix);
		return f.isFile() ? f : null;
	}

	/** The resource of that name; an empty one when there is none. */
	public static RepositoryResource getRepositoryResource(String name) {
		RepositoryResource res = new RepositoryResource(name);
		File f = find(name, ".properties");
		if (f == null)
			return res;
		final Vector order = new Vector();
		Properties p = new Properties() {
			public synchronized Object put(Object key, Object value) {
				if (!order.contains(key))
					order.addElement(key);
				return super.put(key, value);
			}
		};
		try {
			InputStream in = new FileInputStream(f);
			try {
				p.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return res;
		}
		for (Enumeration e = order.elements(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			int slash = key.lastIndexOf('/');
			String cls = slash == -1 ? key : key.substring(0, slash);
			String entry = slash == -1 ? "" : key.substring(slash + 1);
			res.getOrCreateEntry(cls).put(entry, p.getProperty(key).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
		}
		return res;
	}

	/** The text of the info of that name, or null when there is none. */
	public static String getRepositoryInfo(String name) {
		File f = find(name, ".info");
		if (f == null)
			return null;
		try {
			Reader r = new InputStreamReader(new FileInputStream(f), "UTF-8");
			try {
				StringBuffer s = new StringBuffer();
				char[] buf = new char[4096];
				for (int n; (n = r.read(buf)) > 0;)
					s.append(buf, 0, n);
				return s.toString();
			} finally {
				r.close();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
