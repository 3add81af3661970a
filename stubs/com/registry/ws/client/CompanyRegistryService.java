package com.registry.ws.client;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for the company registry web service client (a generated SOAP client that can't be had). It asks
 * the registry for the company with a VAT number and hands the companies found to the listener, as the
 * generated client does. The system property companyregistry.url, when set, points it at another registry
 * (the local cloud stand-in's /company/vat_check, which answers {found, company, country} as JSON).
 */
public class CompanyRegistryService {
    private final ServiceEvents listener;
    private final String url;
    private final int timeoutSeconds;

    public CompanyRegistryService(ServiceEvents listener, String url, int timeoutSeconds) {
        this.listener = listener;
        this.url = System.getProperty("companyregistry.url", url);
        this.timeoutSeconds = timeoutSeconds;
    }

    /** Only the VAT number narrows this search; the other criteria are not asked for by the app. */
    public void searchCompanies(String name, String vatNumber, String registrationNumber, String street, String town,
            String postCode, String activity, String legalForm, String status, String dateFrom, String dateTo,
            String region, String language, int pageSize, int page, String user, String password, String clientId,
            String mode) {
        listener.onRequestStarted();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url + "?vat=" + URLEncoder.encode(vatNumber == null ? "" : vatNumber, "UTF-8")).openConnection();
            c.setConnectTimeout(timeoutSeconds * 1000);
            c.setReadTimeout(timeoutSeconds * 1000);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            JSONObject answer = new JSONObject(out.toString("UTF-8"));
            CompanyList companies = new CompanyList();
            if (answer.optBoolean("found")) {
                CompanyRecord record = new CompanyRecord();
                record.vatNumber = vatNumber;
                record.name = answer.optString("company");
                record.countryCode = answer.optString("country");
                companies.add(record);
            }
            listener.onRequestFinished("searchCompanies", companies);
        } catch (Exception e) {
            listener.onRequestFailed(e);
        }
        listener.onRequestEnded();
    }
}
