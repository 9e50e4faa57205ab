/*
 * Protects the app with a 4–8 digit PIN. The PIN's HMAC-SHA256 under a Keystore key and its length
 * are stored in private preferences. unlock recomputes the HMAC and compares it in constant time.
 * Failed attempts, lockout deadlines and the last check time are stored against elapsedRealtime.
 * enable must run before unlock can succeed, and disable wipes both the preferences and the key.
 */
package app.selvifen.dating;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * Does not retain the PIN; only an HMAC of it, made with an Android Keystore key, is stored.
 */
final class PrivacyLock {
	private static final String KEY = "selvifen-privacy-pin-v1";
	private static final String DIGEST = "digest";
	private static final String PIN_LENGTH = "pin_length";
	private static final String ATTEMPTS = "attempts";
	private static final String ALLOWED_AFTER = "allowed_after";
	private static final String LAST_CHECK = "last_check";

	private final SharedPreferences preferences;

	PrivacyLock(Context context) {
		preferences = context.getSharedPreferences("selvifen-privacy", Context.MODE_PRIVATE);
	}

	boolean enabled() {
		return preferences.contains(DIGEST);
	}

	static boolean validPin(String pin) {
		return pin != null && pin.matches("[0-9]{4,8}");
	}

	void enable(String pin) throws Exception {
		if (!validPin(pin))
			throw new IllegalArgumentException("Invalid PIN");
		var generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore");
		generator.init(new KeyGenParameterSpec.Builder(KEY, KeyProperties.PURPOSE_SIGN)
				.setDigests(KeyProperties.DIGEST_SHA256)
				.build());
		var digest = Base64.encodeToString(sign(pin, generator.generateKey()), Base64.NO_WRAP);
		// clear() also drops any failure count and lockout left from an earlier PIN.
		if (!preferences.edit().clear().putString(DIGEST, digest).putInt(PIN_LENGTH, pin.length()).commit())
			throw new GeneralSecurityException("PIN storage unavailable");
	}

	void disable() throws Exception {
		if (!preferences.edit().clear().commit())
			throw new GeneralSecurityException("PIN storage unavailable");
		// Preferences are cleared before the key is deleted, so enabled() is already false if
		// deletion throws.
		keyStore().deleteEntry(KEY);
	}

	boolean unlock(String pin) {
		if (!enabled() || !validPin(pin))
			return false;
		var length = preferences.getInt(PIN_LENGTH, 0);
		// A stored length of 0 means none was recorded. A wrong length is rejected here without
		// counting as an attempt or consulting the lockout.
		if (length != 0 && pin.length() != length)
			return false;
		var now = SystemClock.elapsedRealtime();
		try {
			var lastCheck = preferences.getLong(LAST_CHECK, 0L);
			var allowedAfter = preferences.getLong(ALLOWED_AFTER, 0L);
			var attempts = preferences.getInt(ATTEMPTS, 0);
			// The elapsed clock restarts on reboot, so a lockout is re-imposed from now.
			if (now < lastCheck && attempts >= 5) {
				preferences.edit().putLong(LAST_CHECK, now)
						.putLong(ALLOWED_AFTER, now + TimeUnit.SECONDS.toMillis(30)).commit();
				return false;
			}
			// A time stored before a reboot is not comparable with the current clock.
			if (now >= lastCheck && now < allowedAfter)
				return false;
			var key = (SecretKey) keyStore().getKey(KEY, null);
			var stored = Base64.decode(preferences.getString(DIGEST, ""), Base64.NO_WRAP);
			if (MessageDigest.isEqual(stored, sign(pin, key))) {
				if (length == 0)
					preferences.edit().putInt(PIN_LENGTH, pin.length()).apply();
				resetAttempts();
				return true;
			}
			// The count stops at 20, which keeps the shift below within range.
			attempts = Math.min(20, attempts + 1);
			// Attempts 1–4 add no delay. Attempt 5 waits 30 s, 6 waits 60 s, 7 waits 120 s and 8
			// waits 240 s. From 9 on, 30 s << 4 = 480 s is capped to 300 s.
			var delay = attempts < 5 ? 0 : Math.min(TimeUnit.MINUTES.toMillis(5), TimeUnit.SECONDS.toMillis(30) << Math.min(4, attempts - 5));
			preferences.edit().putInt(ATTEMPTS, attempts).putLong(ALLOWED_AFTER, now + delay)
					.putLong(LAST_CHECK, now).commit();
			return false;
		} catch (Exception e) {
			Log.w("DatingPrivacy", "PIN verification unavailable: " + e.getClass().getSimpleName());
			return false;
		}
	}

	private void resetAttempts() {
		preferences.edit().remove(ATTEMPTS).remove(ALLOWED_AFTER).remove(LAST_CHECK).commit();
	}

	private static KeyStore keyStore() throws Exception {
		var store = KeyStore.getInstance("AndroidKeyStore");
		store.load(null);
		return store;
	}

	private static byte[] sign(String pin, SecretKey key) throws GeneralSecurityException {
		var mac = Mac.getInstance("HmacSHA256");
		mac.init(key);
		// validPin allows only ASCII digits, so this encoding loses nothing.
		return mac.doFinal(pin.getBytes(StandardCharsets.US_ASCII));
	}
}
