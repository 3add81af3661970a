package eu.ralsaren.integrationlibrary

/**
 * How the requested amount is to be paid.
 */
enum class PaymentMethod {
    CASH,
    CARD,
    CHECK,
    ACCOUNT,
    OTHER
}
