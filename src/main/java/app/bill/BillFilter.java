package app.bill;

import java.util.Date;

/**
 * One page request of the invoice list: the page window, and the filters that apply while the
 * search bar is open (filtersEnabled). Codes are those of the filter enums; null means no filter.
 */
public final class BillFilter {
    public long offset;
    public long limit;
    public boolean filtersEnabled;
    public Date dateFrom;
    public Date dateTo;
    public String rangeFrom;
    public String rangeTo;
    public String cancelledCode;
    public String statusCode;
    public String fiscalCode;
    public String partner;
}
