package app.background;

/** Sticky EventBus event: prices are recalculated after the company_vat setting changed (CompanyDetailFragment). */
public class MoneyFormatter {
}
