package app.crypto;

/**
 * The tax authority's answer to a business premises registration: header and errors.
 */
public final class BusinessPremisesResponse extends FiscalMessage {
    public BusinessPremisesResponse(int kind) {
        super(kind);
    }
}
