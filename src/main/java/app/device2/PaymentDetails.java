/*
 * Mutable holder for codes, names, a description, several money amounts, one Double and two
 * Boolean flags; it has no logic, and unset fields stay null.
 */
package app.device2;

import app.fiscal2.MoneyAmount;

public final class PaymentDetails {
    public String code;
    public MoneyAmount amount;
    public String name;
    public MoneyAmount amountA;
    public String description;
    public MoneyAmount amountB;
    public Double amount2;
    public MoneyAmount amountC;
    public Boolean flagA;
    public MoneyAmount amountD;
    public MoneyAmount amountE;
    public MoneyAmount amountF;
    public Boolean flagB;
}
