/*
 * Enumerates transaction operations, terminal commands and loyalty transactions, each with a
 * numeric code grouped by hundreds: operations start at 0, commands at 100 and loyalty at 200.
 */
package app.transaction;

import java.util.EnumSet;
import java.util.HashMap;

public enum TransactionType {

	/**
	 * Operations
	 */
	PURCHASE(0, 0),
	PURCHASE_WITH_TIP(1, 0),
	PURCHASE_WITH_REFERENCE(2, 0),
	PURCHASE_WITH_CASHBACK(3, 0),
	CASH_ADVANCE(4, 0),
	PREAUTHORIZATION(5, 0),
	COMPLETION(6, 0),
	BALANCE_INQUIRY(7),
	REFUND(8, 0),
	CANCEL(9),
	CARD_ACTIVATION(10),
	REPLENISHMENT(11, 0),
	REDEMPTION(12, 0),
	ADD_POINTS(13, 0),
	SPEND_POINTS(14, 0),
	INSTALLMENT_PURCHASE(15, 0),
	MAIL_OR_TELEPHONE_ORDER(16, 0),

	/**
	 * Commands
	 */
	LOGON(100),
	LOGOFF(101),
	CLOSE_FINANCIAL_PERIOD(102),
	PRINT_RECEIPT_COPY(103),
	PRINT_TERMINAL_TOTALS(104),
	PRINT_TRANSACTION_JOURNAL(105),
	GET_TERMINAL_INFO(106),
	PRINT_TERMINAL_PARAMETERS(107),
	TEST_CONNECTION(108),
	GET_TRANSACTION_DATA(109),

	/**
	 * Loyalty transactions
	 */
	LOYALTY_BALANCE_INQUIRY(200),
	LOYALTY_VOUCHER_PAYMENT(201),
	LOYALTY_GET_CARD_DATA(202),
	LOYALTY_ISSUE_INSTANT_CARD(203),
	LOYALTY_REPLENISHMENT(204),
	LOYALTY_INSTALLMENT_PURCHASE(205),
	LOYALTY_GET_ACCOUNT_PROFILE(206),
	LOYALTY_PURCHASE(207),
	LOYALTY_ADD_POINTS(208),
	LOYALTY_SPEND_POINTS(209),
	LOYALTY_SPEND_POINTS_BY_DISCOUNT(210),
	LOYALTY_SPEND_POINTS_BY_CATALOGUE(211),
	LOYALTY_SETTLEMENT_OBLIGATION(212);


	/**
	 * Reverse lookups filled once in the static block: byCode keys on the numeric code and byName
	 * on the constant's name, and get returns null for an unknown key.
	 */
	public static final HashMap<Integer, TransactionType> byCode = new HashMap<>();
	public static final HashMap<String, TransactionType> byName = new HashMap<>();

	final public int code;

	static {
		// The static block runs after every constant has been constructed, so each constant and
		// its code is available here; a repeated code would keep only the last constant.
		for (TransactionType t : EnumSet.allOf(TransactionType.class)) {
			byCode.put(t.code, t);
			byName.put(t.name(), t);
		}
	}

	TransactionType(int code) {
		this.code = code;
	}

	TransactionType(int code, int secondaryCode) {
		this.code = code;
	}
}
