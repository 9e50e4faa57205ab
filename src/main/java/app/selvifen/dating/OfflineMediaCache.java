/*
 * Keeps downloaded images on disk, one file per URL path and query, named by a SHA-256 digest.
 * Each file holds the MIME type as a UTF header followed by the raw bytes, and files older than
 * three days count as absent. capture wraps a network stream in Transfer, which copies every byte
 * read into a temporary file. When the stream ends with the expected length, the file is renamed
 * into place. prune then deletes expired files and older files beyond the size budget.
 */
package app.selvifen.dating;

import android.util.Base64;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

final class OfflineMediaCache {
	private static final long LIFETIME = TimeUnit.DAYS.toMillis(3);
	private static final long CAPACITY = 80_000_000L;

	private final File directory;

	OfflineMediaCache(File directory) {
		this.directory = directory;
	}

	DatingServer.Image open(String url) {
		var file = file(url);
		if (expired(file))
			return null;
		try {
			var input = new DataInputStream(new FileInputStream(file));
			// On success the open stream passes to the returned Image, whose reader must close it.
			// It is closed here only when the header cannot be read.
			try { return new DatingServer.Image(input.readUTF(), input); }
			catch (IOException e) { input.close(); }
		} catch (IOException ignored) {}
		return null;
	}

	InputStream capture(String url, String mime, InputStream input, long expectedLength, long maximumLength) {
		// mkdirs can fail because another thread created the folder first, so isDirectory is
		// checked again. With no folder, the source stream is returned unwrapped and the download
		// proceeds uncached.
		if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory())
			return input;
		try {
			return new Transfer(input, file(url), mime, expectedLength, maximumLength);
		} catch (IOException e) {
			return input;
		}
	}

	private synchronized void prune() {
		var files = directory.listFiles((folder, name) -> name.endsWith(".image"));
		if (files == null)
			return;
		// Newest files come first, so the oldest ones lose their place under the budget. With 50
		// MB and 40 MB files, the second would reach 90 MB and is deleted. A later, smaller file
		// can still fit.
		Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
		var used = 0L;
		for (var file : files) {
			if (expired(file) || used + file.length() > CAPACITY)
				file.delete();
			else
				used += file.length();
		}
	}

	private static boolean expired(File file) {
		return System.currentTimeMillis() - file.lastModified() >= LIFETIME;
	}

	private File file(String url) {
		try {
			var uri = URI.create(url);
			// Scheme and host are left out of the key, so the same path on different hosts maps to
			// one file.
			var key = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
			var digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
			// URL-safe Base64 without padding or line breaks yields a name with no slash.
			return new File(directory, Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + ".image");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private final class Transfer extends FilterInputStream {
		private final File destination;
		private final File pending;
		private final long expectedLength;
		private final long maximumLength;
		private DataOutputStream output;
		private long copied;

		Transfer(InputStream input, File destination, String mime, long expectedLength, long maximumLength) throws IOException {
			super(input);
			this.destination = destination;
			this.expectedLength = expectedLength;
			this.maximumLength = maximumLength;
			// The temporary file sits in the cache folder, so renameTo stays within one file
			// system.
			pending = File.createTempFile("photo-", ".part", directory);
			try {
				output = new DataOutputStream(new FileOutputStream(pending));
				output.writeUTF(mime);
			} catch (IOException e) {
				finish(false);
				throw e;
			}
		}

		@Override
		public int read() throws IOException {
			var value = in.read();
			if (value == -1)
				finish(true);
			else if (output != null)
				record(new byte[]{(byte) value}, 0, 1);
			return value;
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			var count = in.read(buffer, offset, length);
			if (count == -1)
				finish(true);
			else if (output != null)
				record(buffer, offset, count);
			return count;
		}

		private void record(byte[] buffer, int offset, int count) {
			copied += count;
			// Past the limit the capture is dropped, but the bytes still reach the reader.
			if (copied > maximumLength) {
				finish(false);
				return;
			}
			try {
				output.write(buffer, offset, count);
			} catch (IOException e) {
				finish(false);
			}
		}

		private void finish(boolean complete) {
			var stream = output;
			if (stream == null) {
				pending.delete();
				return;
			}
			try {
				stream.close();
				// Only a non-empty copy is kept, and when a length was declared it must match
				// exactly.
				if (complete && copied > 0 && (expectedLength < 0 || copied == expectedLength)
						&& pending.renameTo(destination))
					prune();
			} catch (IOException ignored) {
			} finally {
				output = null;
				// After a successful rename this finds nothing to delete; after a failure it
				// removes the partial file.
				pending.delete();
			}
		}

		@Override
		public void close() throws IOException {
			// Closing before end of stream keeps the file only if every declared byte was already
			// copied. An unknown length of -1 always discards it.
			finish(expectedLength >= 0 && copied == expectedLength);
			super.close();
		}
	}
}
