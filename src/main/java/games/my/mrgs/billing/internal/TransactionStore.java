package games.my.mrgs.billing.internal;

/**
 * The former name of TransactionCache.
 */
public final class TransactionStore extends TransactionCache {
}
