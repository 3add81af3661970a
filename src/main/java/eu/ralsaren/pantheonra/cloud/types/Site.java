/*
 * Holds a site's company details and copies them into ConfigStore with saveAsConfig, each write
 * passing false as its last argument; site_uid and site_ref are not stored.
 */
package eu.ralsaren.pantheonra.cloud.types;

import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.enums.ReliefCode;

public class Site {

    public String site_uid;
    public String site_ref;

    public String identifier;
    public String company_name;
    public String company_address;
    public String company_mb;

    public boolean company_vat;
    public String company_r1r2; //string
    public String company_email;
    public String company_town; //string
    public String company_country; //string

    public void saveAsConfig() {
        // The identifier is stored under the company_oib key.
        ConfigStore.setString("company_oib", identifier, false);
        ConfigStore.setString("company_name", company_name, false);
        ConfigStore.setString("company_address", company_address, false);
        ConfigStore.setString("company_mb", company_mb, false);
        ConfigStore.setBoolean("company_vat", company_vat, false);
        // A null or unknown relief code is stored as null; a known one is stored as the code of
        // its matching entry.
        ReliefCode reliefCode = ReliefCode.BY_CODE.get(company_r1r2);
        ConfigStore.setString("company_r1r2", reliefCode == null ? null : reliefCode.code, false);

        ConfigStore.setString("company_email", company_email, false);
        ConfigStore.setString("company_town", company_town, false);

        // Fall back to the configured fiscal country
        String country;
        // Only null triggers the fallback to the fiscal country; an empty string is stored as it
        // is.
        if (company_country == null) {
            country = FiscalConfig.getCountry().code;
        } else {
            country = company_country;
        }
        ConfigStore.setString("company_country", country, false);
    }
}
