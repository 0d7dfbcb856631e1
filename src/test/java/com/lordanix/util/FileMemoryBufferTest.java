/*
 * Tests the shared FileMemoryBuffer: files and a directory are read through it, changed on disk
 * with a later modification time and read again, while getReport shows which files it keeps. Both
 * limits are set to 10, so a 12-byte file is not kept and three 4-byte files cannot all fit.
 */
package com.lordanix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileMemoryBufferTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String text) throws Exception {
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), text.getBytes());
		// The canonical path is what the report checks below compare against.
		return file.getCanonicalFile();
	}

	@Test
	public void getFileReloadsChangedFilesAndDropsTheLeastRecentlyUsed() throws Exception {
		FileMemoryBuffer buffer = FileMemoryBuffer.getInstance();
		buffer.setMaxFileSize(10);
		buffer.setMaxBufferSize(10);

		File a = write("a", "aaaa");
		assertArrayEquals("aaaa".getBytes(), buffer.getFile(a));
		assertArrayEquals("aaaa".getBytes(), buffer.getFile(a.getPath()));
		write("a", "AAAA");
		// Moves the modification time two seconds on, so the rewrite is told apart from the first
		// write even on file systems with coarse timestamps.
		a.setLastModified(a.lastModified() + 2000);
		assertArrayEquals("AAAA".getBytes(), buffer.getFile(a));
		assertArrayEquals("AAAA".getBytes(), FileMemoryBuffer.loadFile(a.getPath()));

		// over maxFileSize: returned, not kept
		File big = write("big", "0123456789ab");
		assertEquals(12, buffer.getFile(big).length);
		assertFalse(buffer.getReport().contains(big.getPath()));

		// past maxBufferSize the least recently used file goes
		File b = write("b", "bbbb");
		// a is cached already; reading b and then a makes b the least recently used. Adding c
		// would bring 4 + 4 + 4 = 12 bytes past the limit of 10, so b must go.
		buffer.getFile(b);
		buffer.getFile(a);
		File c = write("c", "cccc");
		buffer.getFile(c);
		String report = buffer.getReport();
		// A report line is expected to hold the path followed by the size.
		assertTrue(report.contains(a.getPath() + " 4"));
		assertTrue(report.contains(c.getPath() + " 4"));
		assertFalse(report.contains(b.getPath()));
	}

	@Test
	public void getDirListsAgainAfterTheDirectoryChanges() throws Exception {
		FileMemoryBuffer buffer = FileMemoryBuffer.getInstance();
		File dir = tmp.getRoot();
		write("x", "x");
		assertEquals(1, buffer.getDir(dir).length);
		assertEquals(1, buffer.getDir(dir.getPath()).length);

		write("y", "y");
		// The later directory time is what makes the listing be read again.
		dir.setLastModified(dir.lastModified() + 2000);
		assertEquals(2, buffer.getDir(dir).length);
		// A directory that does not exist gives null.
		assertNull(buffer.getDir(new File(dir, "none")));
	}
}
