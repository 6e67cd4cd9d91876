package org.cytato.contentmanagement.blobstorage.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the storage's file client: a file put under a remote path is kept in the client's
 * folder under that path, which is its ID, and got back by that ID.
 */
public class IClient {

	private final File folder;

	public IClient(File folder) {
		this.folder = folder;
	}

	public Get get() {
		return new Get();
	}

	/** An upload, replacing a file of the same ID (callers always ask it to). */
	public Put put(boolean replace) {
		return new Put();
	}

	/** Copies the stored file of an ID to a local file. */
	public class Get {
		private String local;

		public Get LFile(String path) {
			local = path;
			return this;
		}

		public String RFileById(String id) throws IOException {
			Files.copy(new File(folder, id).toPath(), new File(local).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return id;
		}
	}

	/** Stores a local file under a remote path; returns its ID. */
	public class Put {
		private String local;

		public Put LFile(String path) {
			local = path;
			return this;
		}

		public String RFile(String path) throws IOException {
			File target = new File(folder, path);
			target.getParentFile().mkdirs();
			Files.copy(new File(local).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return path;
		}
	}
}
