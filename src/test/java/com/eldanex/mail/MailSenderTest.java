/*
 * Checks MailSender's address validation and the disposable-domain lookup. Malformed addresses
 * must be refused, while a well-formed one is still accepted when the configured DNS server gives
 * no answer.
 */
package com.eldanex.mail;

import com.eldanex.base.service.EldanexProperties;
import org.junit.jupiter.api.Test;

import java.net.DatagramSocket;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MailSenderTest {

    @Test
    void malformedAddressesAndDomainsAreRefused() {
        // The cases cover null, empty, a missing domain or local part, a single-label host, a
        // space, a leading hyphen, an empty label, a digit in the top-level label and a trailing
        // dot.
        for (String email : new String[]{null, "", "ann", "ann@", "@example.com", "ann@localhost", "ann@exa mple.com",
                "ann@-example.com", "ann@example..com", "ann@example.c0m", "ann@example.com."}) {
            assertFalse(MailSender.isValidEMailDomain(email), String.valueOf(email));
        }
    }

    @Test
    void wellFormedDomainIsNotRefusedWhenNoDnsServerAnswers() throws Exception {
        int closedPort;
        // Binds an ephemeral UDP port and closes it at once, which leaves a local port with
        // nothing listening, so a DNS query sent there gets no reply.
        try (DatagramSocket s = new DatagramSocket(0)) {
            closedPort = s.getLocalPort();
        }
        EldanexProperties.setProperty(MailSender.MAILDNS, "dns://127.0.0.1:" + closedPort);
        try {
            assertTrue(MailSender.isValidEMailDomain("ann@example.com"));
        } finally {
            // Clears the override so it does not carry into other tests that run in the same JVM.
            EldanexProperties.setProperty(MailSender.MAILDNS, null);
        }
    }

    @Test
    void disposableDomainsAndTheirSubdomainsAreRecognised() {
        assertTrue(DisposableEmail.isDisposable("someone@mailinator.com"));
        // Mixed case and a subdomain of a listed domain both match. A domain that merely ends with
        // the same letters, as in the last line, does not.
        assertTrue(DisposableEmail.isDisposable("Someone@Eu.YOPMAIL.com"));
        assertFalse(DisposableEmail.isDisposable("someone@example.com"));
        assertFalse(DisposableEmail.isDisposable("someone@notmailinator.com"));
    }
}
