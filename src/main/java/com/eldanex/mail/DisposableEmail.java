/*
 * Decides whether an address belongs to a throw-away mail service by matching its domain, and then
 * each parent domain, against a fixed set.
 */
package com.eldanex.mail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Tells addresses of throw-away mail services, which are not accepted for accounts and users.
 */
public final class DisposableEmail {

    /**
     * The entries are lower case, because the lookup lower-cases the domain with the root locale
     * before matching.
     */
    private static final Set<String> DOMAINS = new HashSet<>(Arrays.asList(
            "10minutemail.com", "20minutemail.com", "33mail.com", "anonaddy.me", "burnermail.io",
            "discard.email", "dispostable.com", "emailondeck.com", "fakeinbox.com", "getairmail.com",
            "getnada.com", "guerrillamail.biz", "guerrillamail.com", "guerrillamail.de", "guerrillamail.info",
            "guerrillamail.net", "guerrillamail.org", "guerrillamailblock.com", "harakirimail.com", "incognitomail.org",
            "mailcatch.com", "maildrop.cc", "mailinator.com", "mailinator.net", "mailnesia.com",
            "mintemail.com", "moakt.com", "mohmal.com", "mytemp.email", "sharklasers.com",
            "spam4.me", "spamgourmet.com", "temp-mail.org", "tempail.com", "tempmail.net",
            "tempmailo.com", "tempr.email", "throwawaymail.com", "trashmail.com", "trashmail.de",
            "trashmail.net", "yopmail.com", "yopmail.fr", "yopmail.net"));

    private DisposableEmail() {
    }

    /**
     * True when the address's domain, or a domain above it, is a disposable mail service.
     */
    public static boolean isDisposable(String email) {
        if (email == null) {
            return false;
        }
        // This takes the text after the last @; an input with no @ counts as a bare domain, since
        // lastIndexOf then gives -1.
        String domain = email.substring(email.lastIndexOf('@') + 1).trim().toLowerCase(Locale.ROOT);
        // The loop walks up one label at a time: for mx.eu.mailinator.com it tries that name, then
        // eu.mailinator.com, then mailinator.com, which matches.
        while (!domain.isEmpty()) {
            if (DOMAINS.contains(domain)) {
                return true;
            }
            int dot = domain.indexOf('.');
            // A single label such as "com" is the last candidate tried.
            if (dot < 0) {
                break;
            }
            domain = domain.substring(dot + 1);
        }
        // Reached when no suffix matches, or when the domain is empty, as in "user@".
        return false;
    }
}
