package com.eldanex.mail;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.LogService;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import java.util.Hashtable;
import java.util.Locale;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * Mail checks used before an address becomes an account or a user. The core sends its own email
 * through the vendor relay (MessageServiceImpl.sendEmail), so no mail server is needed here.
 */
public final class MailSender {

    /**
     * Setting: the DNS server asked for the domain's mail hosts, e.g. "dns://127.0.0.1:53". Empty
     * means the resolvers of this machine.
     */
    public static final String MAILDNS = "MAILDNS";

    /**
     * Lower-case only, hence the lower-casing before it is applied. Each label is 1 to 63
     * characters with no hyphen at either end, and at least two labels are required, so
     * "localhost" is refused; the last label is 2 to 63 letters or an "xn--" form.
     */
    private static final Pattern DOMAIN = Pattern.compile(
            "^(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+(?:[a-z]{2,63}|xn--[a-z0-9-]{1,59})$");

    private MailSender() {
    }

    /**
     * True when the address is well formed and its domain can take mail: it has an MX record, or
     * an address record (the implicit MX). A domain the DNS does not know is refused. When no DNS
     * server answers, the domain is not refused, since nothing can be told about it.
     */
    public static boolean isValidEMailDomain(String email) {
        if (email == null) {
            return false;
        }
        String address = email.trim();
        try {
            // Malformed syntax is refused here, before any DNS lookup is made.
            new InternetAddress(address, true).validate();
        } catch (AddressException e) {
            return false;
        }
        int at = address.lastIndexOf('@');
        // at < 1 also refuses an empty local part such as "@example.com".
        if (at < 1) {
            return false;
        }
        String domain = address.substring(at + 1).toLowerCase(Locale.ROOT);
        // 253 is the longest domain name DNS allows in text form.
        if (domain.length() > 253 || !DOMAIN.matcher(domain).matches()) {
            return false;
        }
        return hasMailHost(domain);
    }

    private static boolean hasMailHost(String domain) {
        Hashtable<String, String> env = new Hashtable<>();
        env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
        env.put("java.naming.provider.url", EldanexProperties.getProperty(MAILDNS, "dns:"));
        // Milliseconds for the first try, with one retry, so an unreachable DNS server delays the
        // check only briefly.
        env.put("com.sun.jndi.dns.timeout.initial", "2000");
        env.put("com.sun.jndi.dns.timeout.retries", "1");
        DirContext ctx = null;
        try {
            ctx = new InitialDirContext(env);
            Attributes attrs = ctx.getAttributes(domain, new String[]{"MX", "A", "AAAA"});
            return attrs.get("MX") != null || attrs.get("A") != null || attrs.get("AAAA") != null;
        } catch (NameNotFoundException e) {
            // The DNS says the name does not exist.
            return false;
        } catch (NamingException e) {
            // Any other naming failure, such as a timeout, lets the address through, as the method
            // comment promises.
            LogService.log("Mail domain " + domain + " not checked because " + e.getMessage(), Level.WARNING);
            return true;
        } finally {
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (NamingException e) {
                }
            }
        }
    }
}
