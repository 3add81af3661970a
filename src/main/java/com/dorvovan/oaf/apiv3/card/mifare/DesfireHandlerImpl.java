/*
 * Empty class; it neither implements DesfireHandler nor declares members.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

public class DesfireHandlerImpl {
}
