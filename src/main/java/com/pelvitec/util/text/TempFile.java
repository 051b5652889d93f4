/*
 * Wraps a temporary file that is written through one stream and then read back through another.
 * delete closes both streams and removes the file. The constructor creates the file and marks it
 * for deletion at JVM exit as a fallback.
 */
package com.pelvitec.util.text;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TempFile {

	/**
	 * static temp dir. By default 'java.io.tmpdir' System property
	 */
	private static File tempDir;
	private File file;
	private FileOutputStream outputStream;
	private FileInputStream inputStream;

	/**
	 * The directory is shared by all instances created afterwards; null means the system default
	 * temp directory.
	 */
	public static void setTempDirectory(File directory) {
		tempDir = directory;
	}

	public TempFile() throws IOException {
		this("temp");
	}

	public TempFile(String prefix) throws IOException {
		if (tempDir == null) {
			file = File.createTempFile(prefix, null);
		} else {
			file = File.createTempFile(prefix, null, tempDir);
		}
		file.deleteOnExit();
	}

	public OutputStream openOutputStream() throws FileNotFoundException {
		outputStream = new FileOutputStream(file);
		return outputStream;
	}

	public InputStream openInputStream() throws FileNotFoundException {
		// Closing the writer first ensures the written bytes are in the file before reading
		// begins.
		StreamUtils.closeQuietly(outputStream);
		outputStream = null;
		inputStream = new FileInputStream(file);
		return inputStream;
	}

	public void delete() {
		StreamUtils.closeQuietly(outputStream);
		outputStream = null;
		StreamUtils.closeQuietly(inputStream);
		inputStream = null;
		file.delete();
	}

}
