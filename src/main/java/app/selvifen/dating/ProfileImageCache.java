/*
 * Caches small images in memory with a per-entry expiry, evicting least-recently-used entries
 * beyond a byte capacity. open lets one caller per URL download while concurrent callers wait on
 * its future in transfers. The leader reads up to one byte past itemLimit, stores complete small
 * bodies and streams larger or uncacheable ones straight through. For those, followers receive
 * PASSTHROUGH and open their own download. clear bumps generation so downloads begun earlier are
 * not stored. lifetime turns HTTP caching headers into a TTL capped at two minutes.
 */
package app.selvifen.dating;


import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

final class ProfileImageCache {
	private static final long DEFAULT_TTL = TimeUnit.MINUTES.toMillis(1);
	private static final long MAX_TTL = TimeUnit.MINUTES.toMillis(2);
	/**
	 * Compared by identity in join to tell followers to fetch on their own.
	 */
	private static final Stored PASSTHROUGH = new Stored("", new byte[0], 0);

	record Download(String mime, InputStream stream, long length, long ttl) {
		DatingServer.Image image() {
			return new DatingServer.Image(mime, stream);
		}
	}

	private record Stored(String mime, byte[] bytes, long expires) {
		DatingServer.Image image() {
			return new DatingServer.Image(mime, new ByteArrayInputStream(bytes));
		}
	}

	/**
	 * Access order makes iteration start at the least recently used entry, which remember evicts
	 * first.
	 */
	private final LinkedHashMap<String, Stored> entries = new LinkedHashMap<>(16, .75f, true);
	private final ConcurrentHashMap<String, CompletableFuture<Stored>> transfers = new ConcurrentHashMap<>();
	private final int capacity;
	private final int itemLimit;
	private final LongSupplier clock;
	private int size;
	private int generation;

	ProfileImageCache() {
		this(24 * 1024 * 1024, 4 * 1024 * 1024, () -> TimeUnit.NANOSECONDS.toMillis(System.nanoTime()));
	}

	ProfileImageCache(int capacity, int itemLimit, LongSupplier clock) {
		this.capacity = capacity;
		// Capping itemLimit at capacity means one stored item never exceeds the whole budget.
		this.itemLimit = Math.min(itemLimit, capacity);
		this.clock = clock;
	}

	DatingServer.Image open(String url, Supplier<Download> openDownload) {
		var cached = cached(url);
		if (cached != null)
			return cached.image();
		var epoch = generation();
		var transfer = new CompletableFuture<Stored>();
		var existing = transfers.putIfAbsent(url, transfer);
		if (existing != null)
			return join(existing, openDownload);

		Stored stored = null;
		try {
			// Another leader may have stored this URL between the first lookup and putIfAbsent.
			var current = cached(url);
			if (current != null)
				return (stored = current).image();
			var download = openDownload.get();
			if (download == null)
				return null;
			// A declared length of -1 passes this check and is judged by the bytes actually read.
			if (download.ttl() <= 0 || download.length() > itemLimit) {
				stored = PASSTHROUGH;
				return download.image();
			}
			var expires = clock.getAsLong() + download.ttl();
			byte[] bytes;
			try {
				// Reading itemLimit + 1 bytes tells a body of exactly itemLimit bytes apart from
				// one that is too large.
				bytes = readPrefix(download.stream(), itemLimit + 1);
			} catch (IOException e) {
				download.stream().close();
				return null;
			}
			if (bytes.length > itemLimit) {
				stored = PASSTHROUGH;
				// The buffered prefix is replayed before the rest of the live stream, so the
				// caller gets the whole body.
				return new DatingServer.Image(download.mime(), new SequenceInputStream(new ByteArrayInputStream(bytes), download.stream()));
			}
			download.stream().close();
			// An empty or truncated body is neither stored nor returned.
			if (bytes.length == 0 || (download.length() >= 0 && bytes.length != download.length()))
				return null;
			remember(url, stored = new Stored(download.mime(), bytes, expires), epoch);
			return stored.image();
		} catch (IOException | RuntimeException e) {
			return null;
		} finally {
			// Completing before removal means waiting followers always see a result. That result
			// is null on any failure or early return, and they return null too.
			transfer.complete(stored);
			transfers.remove(url, transfer);
		}
	}

	synchronized void clear() {
		entries.clear();
		size = 0;
		generation++;
	}

	private synchronized Stored cached(String url) {
		var stored = entries.get(url);
		if (stored != null && stored.expires() <= clock.getAsLong()) {
			entries.remove(url);
			size -= stored.bytes().length;
			return null;
		}
		return stored;
	}

	private synchronized int generation() {
		return generation;
	}

	private synchronized void remember(String url, Stored stored, int epoch) {
		// A clear since the download began, or an already expired entry, leaves the cache
		// untouched.
		if (generation != epoch || stored.expires() <= clock.getAsLong())
			return;
		var replaced = entries.put(url, stored);
		size += stored.bytes().length - (replaced == null ? 0 : replaced.bytes().length);
		// The new entry sits last in access order, so older entries go first. With capacity 24 MB,
		// 20 MB used and a new 6 MB item, the oldest entries are dropped until 24 MB or less
		// remain.
		for (var iterator = entries.values().iterator(); size > capacity && iterator.hasNext();) {
			size -= iterator.next().bytes().length;
			iterator.remove();
		}
	}

	private static DatingServer.Image join(CompletableFuture<Stored> transfer, Supplier<Download> openDownload) {
		try {
			// A follower gives up after 30 seconds and returns null.
			var stored = transfer.get(30, TimeUnit.SECONDS);
			if (stored == null)
				return null;
			if (stored != PASSTHROUGH)
				return stored.image();
			var download = openDownload.get();
			return download == null ? null : download.image();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		} catch (ExecutionException | TimeoutException | RuntimeException e) {
			return null;
		}
	}

	private static byte[] readPrefix(InputStream input, int maxLength) throws IOException {
		var output = new ByteArrayOutputStream();
		var buffer = new byte[16 * 1024];
		while (output.size() < maxLength) {
			var read = input.read(buffer, 0, Math.min(buffer.length, maxLength - output.size()));
			if (read < 0)
				break;
			output.write(buffer, 0, read);
		}
		return output.toByteArray();
	}

	static long lifetime(String cacheControl, int upstreamAge, long expires, long date, boolean reload) {
		if (reload)
			return 0;
		// Without Expires the default is one minute. With it, the TTL is Expires minus Date and
		// the Age header is ignored.
		var ttl = expires >= 0 ? expires - date : DEFAULT_TTL;
		var age = expires >= 0 ? 0 : Math.max(0, upstreamAge) * 1000L;
		if (cacheControl != null) {
			for (var token : cacheControl.toLowerCase(Locale.ROOT).split(",")) {
				var parts = token.trim().split("=", 2);
				var name = parts[0].trim();
				if ("no-store".equals(name) || "no-cache".equals(name))
					return 0;
				if ("max-age".equals(name)) {
					if (parts.length < 2)
						return 0;
					try {
						var seconds = Long.parseLong(parts[1].trim().replace("\"", ""));
						if (seconds <= 0)
							return 0;
						// Seconds are capped before multiplying, so a huge max-age cannot
						// overflow.
						ttl = Math.min(seconds, Long.MAX_VALUE / 1000) * 1000;
						age = Math.max(0, upstreamAge) * 1000L;
					} catch (NumberFormatException e) {
						return 0;
					}
				}
			}
		}
		// max-age=300 with Age 100 gives 300000 − 100000 = 200000 ms, capped to 120000. Negative
		// results become 0, meaning do not cache.
		return Math.max(0, Math.min(MAX_TTL, ttl - age));
	}
}
