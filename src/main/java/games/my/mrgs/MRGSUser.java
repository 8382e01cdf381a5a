/*
 * A user as the SDK sees it, known only by its id string.
 */
package games.my.mrgs;

public interface MRGSUser {
    String getUserId();
}
