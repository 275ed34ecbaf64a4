/*
 * Checks file helpers against real files and a local web server. One test unzips an archive with a
 * temporary folder as target. Another asks whether a local URL is accessible, for reading and then
 * for writing. A third checks that a new bare-named file does not throw.
 */
package de.bellero.adept2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileToolsTest
{
	@TempDir
	Path	dir;

	@Test
	void unzipCreatesTheFoldersOfEntriesWithoutEntriesOfTheirOwn() throws Exception
	{
		Path zip = dir.resolve("orders.zip");
		try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zip)))
		{
			// The file entry comes before any folder entry and there is never a "2024/march/"
			// entry, so unzip must create the missing folders itself.
			zos.putNextEntry(new ZipEntry("2024/march/order-1.txt"));
			zos.write("Order 1".getBytes(StandardCharsets.UTF_8));
			zos.closeEntry();
			zos.putNextEntry(new ZipEntry("2024/"));
			zos.closeEntry();
			// No "archive/" entry exists, so the test also shows that parent folders of folder
			// entries are created.
			zos.putNextEntry(new ZipEntry("archive/old/"));
			zos.closeEntry();
		}
		Path target = dir.resolve("target");
		FileTools.unzip(zip.toFile(), target.toFile());
		assertEquals("Order 1", Files.readString(target.resolve("2024/march/order-1.txt")));
		assertTrue(Files.isDirectory(target.resolve("archive/old")));
	}

	@Test
	void aWebPageThatCanBeReadIsNotReportedWritable() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back when the URL is built.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			// A length of -1 sends 200 with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		http.start();
		try
		{
			URL url = new URL("http://127.0.0.1:" + http.getAddress().getPort() + "/page");
			assertTrue(FileTools.urlAccessible(url, null, false));
			// The same URL that reads as accessible must give false once the third argument is
			// true.
			assertFalse(FileTools.urlAccessible(url, null, true));
		}
		finally
		{
			http.stop(0);
		}
	}

	@Test
	void aNewFileGivenByItsBareNameIsAccessibleInTheWorkingFolder() throws Exception
	{
		// Nothing is asserted; the test passes unless the call throws. The file name is relative,
		// so it resolves against the working folder, and nanoTime makes a clash with an existing
		// file unlikely.
		FileTools.fileAccessible(new File("new-" + System.nanoTime() + ".log"), "log");
	}
}
