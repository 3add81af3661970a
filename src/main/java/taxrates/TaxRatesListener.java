package taxrates;

/**
 * Trigger for host activity
 *
 */
public interface TaxRatesListener {

    /**
     * Triggered after the task fething tax rate definitions finishes
     *
     * @param error Resulting status
     */
    void onTaxRatesFetched(String error);
}
