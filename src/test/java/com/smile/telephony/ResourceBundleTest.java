/*
 * Checks that ResourceBundle builds its providers from a properties file whose lines read
 * class/key=value. Each listed class is instantiated and started with the key and the value's
 * bytes, and a class that cannot be found is dropped from the result.
 */
package com.smile.telephony;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ResourceBundleTest
{
	/**
	 * Keeps what startBoard is given, so the test can check which key and bytes the bundle passed
	 * on.
	 */
	public static class Board implements ResourceProvider
	{
		String key;
		byte[] param;

		public void startBoard(String key, byte[] param) { this.key = key; this.param = param; }
		public Resource[] getResources() { return new Resource[0]; }
		public String getDeviceName() { return "board"; }
	}

	/** Providers come from a repository resource file; one that cannot be loaded is left out. */
	@Test
	public void providersAreReadFromTheRepository() throws Exception
	{
		File file = File.createTempFile("telephony", ".properties");
		file.deleteOnExit();
		Files.writeString(file.toPath(), "com.smile.telephony.ResourceBundleTest$Board/lines=abc\nno.such.Provider/lines=x\n");
		ResourceProvider[] providers = new ResourceBundle(file.getPath()).getResourceProviders();
		assertEquals(1, providers.length);
		Board board = (Board) providers[0];
		assertEquals("lines", board.key);
		assertArrayEquals("abc".getBytes(), board.param);
	}
}
