/*
 * Three-way summary of consent: everything accepted, everything declined, or a mix of both.
 */
package games.my.mrgs.didomi.internal;

public enum AcceptanceLevel {
    ACCEPTED_ALL, DECLINED_ALL, PARTIAL
}
