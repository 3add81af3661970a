/*
 * Holds the nullable payment request fields that requestPayment serializes into its Intent.
 */
package eu.ralsaren.integrationlibrary

import java.io.Serializable
import java.math.BigDecimal

data class PantheonRequests(
    var requestId: Long? = null,
    var identCode: String? = null,
    var amount: BigDecimal? = null,
    var discountFactor: BigDecimal? = null,
    var paymentType: PaymentMethod? = null,
    var operatorCode: String? = null
) : Serializable
