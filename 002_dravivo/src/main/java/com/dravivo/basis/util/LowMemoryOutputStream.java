package com.dravivo.basis.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Keeps what is written in memory up to a limit, and beyond it in a temporary file in the given
 * directory; the file is deleted on close.
 */
public class LowMemoryOutputStream extends OutputStream {
	private static final int MEMORY_LIMIT = 1024 * 1024;

	private final File tempPath;
	private ByteArrayOutputStream memory = new ByteArrayOutputStream();
	private Path file;
	private OutputStream out = memory;

	public LowMemoryOutputStream(File tempPath) {
		this.tempPath = tempPath;
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (file == null && memory.size() + len > MEMORY_LIMIT) {
			Files.createDirectories(tempPath.toPath());
			file = Files.createTempFile(tempPath.toPath(), "lowmemory", ".tmp");
			out = Files.newOutputStream(file);
			memory.writeTo(out);
			memory = null;
		}
		out.write(b, off, len);
	}

	/**
	 * The content written so far, from its start.
	 */
	public InputStream getInputStream() throws IOException {
		if (file == null) {
			return new ByteArrayInputStream(memory.toByteArray());
		}
		out.flush();
		return Files.newInputStream(file);
	}

	@Override
	public void close() throws IOException {
		out.close();
		if (file != null) {
			Files.deleteIfExists(file);
		}
	}
}
