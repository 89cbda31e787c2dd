package com.dravivo.storage;

import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;

/**
 * Contents kept as files in one directory, each under a new random key (a UUID) as its file name.
 * The contents are stored as they are, so their stored size is their length.
 */
public class StorageService {
	private final File directory;

	public StorageService(File directory) {
		this.directory = directory;
	}

	/**
	 * Stores the stream's contents and returns their key. The directory is created when missing.
	 */
	public String store(InputStream content) {
		String key = UUID.randomUUID().toString();
		try {
			Files.createDirectories(directory.toPath());
			Files.copy(content, file(key));
		} catch (IOException e) {
			throw new DravivoRuntimeException("Could not store file " + key, e);
		}
		return key;
	}

	public InputStream retrieve(String key) {
		try {
			return Files.newInputStream(file(key));
		} catch (IOException e) {
			throw new DravivoRuntimeException("Could not read file " + key, e);
		}
	}

	/**
	 * The bytes from start up to, not including, end.
	 */
	public InputStream retrieve(String key, long start, long end) {
		InputStream in = retrieve(key);
		try {
			IOUtils.skipFully(in, start);
			return BoundedInputStream.builder().setInputStream(in).setMaxCount(end - start).get();
		} catch (IOException e) {
			IOUtils.closeQuietly(in);
			throw new DravivoRuntimeException("Could not read file " + key, e);
		}
	}

	public long getContentLength(String key) {
		try {
			return Files.size(file(key));
		} catch (IOException e) {
			throw new DravivoRuntimeException("Could not read file " + key, e);
		}
	}

	public long getStoredSize(String key) {
		return getContentLength(key);
	}

	/**
	 * Deletes the contents; a key with no contents is passed over.
	 */
	public void delete(String key) {
		try {
			Files.deleteIfExists(file(key));
		} catch (IOException e) {
			throw new DravivoRuntimeException("Could not delete file " + key, e);
		}
	}

	private Path file(String key) {
		return directory.toPath().resolve(key);
	}
}
