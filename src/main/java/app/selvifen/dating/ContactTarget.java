/*
 * Decides whether a contact link is a phone, e-mail or chat target, and returns null to reject it.
 * tel: and mailto: links are checked with patterns on the text after the scheme. Any other link
 * must parse as a bare https URI on one of three chat hosts, with a path shape allowed for that
 * host.
 */
package app.selvifen.dating;

import java.net.URI;
import java.util.Locale;

/** Classifies external contact links as phone, e-mail or chat targets. */
enum ContactTarget {
    PHONE, EMAIL, CHAT;

    static ContactTarget match(String url) {
        // Oversized input is rejected before any pattern runs.
        if (url == null || url.length() > 320) return null;
        if (url.startsWith("tel:")) {
            String number = url.substring(4);
            // The whole text must match the shape, and separately hold 5–15 digits. For example,
            // "+7 (912) 345-67-89" strips to 79123456789, which is 11 digits, so it passes.
            return number.matches("\\+?[0-9][0-9() .-]{4,24}")
                    && number.replaceAll("[^0-9]", "").matches("[0-9]{5,15}")
                    ? PHONE : null;
        }
        if (url.startsWith("mailto:")) {
            return url.substring(7).matches("[A-Za-z0-9._+!#$&'*=/^_`{|}~-]+"
                    + "@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)+") ? EMAIL : null;
        }
        try {
            URI uri = URI.create(url);
            // User info, query, fragment or an explicit port all reject the link.
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getHost() == null || uri.getRawUserInfo() != null
                    || uri.getRawQuery() != null || uri.getRawFragment() != null
                    || uri.getPort() != -1 || !openableChat(uri)) return null;
            return CHAT;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean openableChat(URI uri) {
        String path = uri.getRawPath();
        // The host is lowercased with the root locale so matching ignores case on every device.
        return switch (uri.getHost().toLowerCase(Locale.ROOT)) {
            case "t.me" -> path.matches("/(?:[A-Za-z0-9_]{3,48}|\\+[1-9][0-9]{6,14})/?");
            case "wa.me" -> path.matches("/[1-9][0-9]{6,14}/?");
            case "vk.me" -> path.matches("/[A-Za-z0-9_.-]{2,64}/?");
            default -> false;
        };
    }
}
