/*
 * Holds the reply fields that getResponse reads back from an Intent.
 */
package eu.ralsaren.integrationlibrary

import java.io.Serializable

data class PantheonResponse(
    var status: String? = null,
    var errorCode: Int? = null,
    var errorMsg: String? = null,
    var invoiceText: String? = null,
) : Serializable
