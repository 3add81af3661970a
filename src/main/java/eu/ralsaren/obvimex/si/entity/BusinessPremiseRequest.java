/*
 * Wraps one business premise with its header as a request; the no-argument constructor leaves both
 * fields null until they are set.
 */
package eu.ralsaren.obvimex.si.entity;

@SuppressWarnings({"CanBeFinal", "FieldMayBeFinal", "nls"})
public class BusinessPremiseRequest extends ObvimexRequest {
    public BusinessPremise BusinessPremise;

    @SuppressWarnings("JavaDefaultMethodsNotOverriddenByDelegation")
    public BusinessPremiseRequest() {
    }

    public BusinessPremiseRequest(BusinessPremise businessPremise, Header header) {
        this.BusinessPremise = businessPremise;
        this.Header = header;
    }
}
