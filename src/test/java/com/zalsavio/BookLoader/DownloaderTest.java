/*
 * Checks Downloader.unzip on a zip built in the temporary folder: nested entries land under the
 * target folder, an entry whose name climbs out of it is not written, and the progress callback
 * ends on 99.
 */
package com.zalsavio.BookLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DownloaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void unzipWritesNestedEntriesAndSkipsThoseOutsideTheFolder() throws IOException {
		File zip = folder.newFile("book.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("pages/1/text.txt"));
			out.write("Chapter one".getBytes());
			// Resolved against shelf/book, this name points at shelf/outside.txt, beside the
			// target folder, which the assertion below requires to stay absent.
			out.putNextEntry(new ZipEntry("../outside.txt"));
			out.write("escaped".getBytes());
		}
		// Neither shelf nor book exists yet, so unzip has to create the folders for the nested
		// entry itself.
		File book = new File(folder.getRoot(), "shelf/book");
		List<Integer> progress = new ArrayList<>();

		new Downloader("", Downloader.PAUSE).unzip(zip.getPath(), book.getPath(), progress::add);

		assertEquals("Chapter one", Files.readString(new File(book, "pages/1/text.txt").toPath()));
		assertFalse(new File(folder.getRoot(), "shelf/outside.txt").exists());
		assertEquals(Integer.valueOf(99), progress.get(progress.size() - 1));
	}
}
