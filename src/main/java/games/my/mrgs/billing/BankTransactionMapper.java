package games.my.mrgs.billing;

/**
 * The former name of BankTransactionFactory.
 */
final class BankTransactionMapper extends BankTransactionFactory {
}
