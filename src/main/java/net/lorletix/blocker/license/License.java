package net.lorletix.blocker.license;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * A licence as the licence server granted it: the tier, who holds it and when it ends
 * (epoch milliseconds, 0 for never). Only an answer of the server builds one.
 */
public record License(LicenseService.Tier tier, String holder, long expires) {

    /** For example "PREMIUM, Example Network, until 2030-01-31". */
    public String describe() {
        StringBuilder out = new StringBuilder(tier.name());
        if (holder != null && !holder.isBlank()) {
            out.append(", ").append(holder);
        }
        if (expires > 0) {
            out.append(", until ").append(DateTimeFormatter.ISO_LOCAL_DATE
                    .format(Instant.ofEpochMilli(expires).atZone(ZoneId.systemDefault())));
        } else {
            out.append(", no end date");
        }
        return out.toString();
    }
}
