/*
 * Carries one save or deactivation from submit to WizardLoader: the stored unit, the edited unit,
 * the flags and the response.
 */
package app.config.companyunit;

import app.core.AppException;

import eu.ralsaren.pantheonra.entity.CompanyUnit;

public final class SaveRequest {
    public CompanyUnit current;
    public CompanyUnit updated;
    public AppException response;
    public boolean deactivating;

    public boolean confirmed;
}
