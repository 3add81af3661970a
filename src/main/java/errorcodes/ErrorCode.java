package errorcodes;

/**
 * Constants carry no fields, so a name and its position are all that tell them apart. Inserting or
 * reordering entries shifts every later ordinal(). Some meanings appear twice under different
 * names, such as COMMAND_DOES_NOT_EXIST_1 and _2, or DEVICE_IS_BUSY and
 * DEVICE_IS_BUSY_PLEASE_TRY_LATER. These compare unequal, so a check for one misses the other.
 */
public enum ErrorCode {
    /**
     * Artikel s to sifro in EAN kodo je že določen
     */
    ARTICLE_WITH_GIVEN_CODE_AND_BARCODE_ALREADY_EXIST,
    /**
     * Podana šifra artikla ni veljavna
     */
    GIVEN_ARTICLE_CODE_IS_NOT_VALID,
    /**
     * Podana cena artikla ni veljavna
     */
    GIVEN_ARTICLE_PRICE_IS_NOT_VALID,
    /**
     * Podana skupina artiklov ne obstaja
     */
    GIVEN_ARTICLE_DEPARTMENT_IS_NOT_VALID,
    /**
     * Podana stopnja davka ni veljavna
     */
    GIVEN_VAT_IS_NOT_VALID,
    /**
     * Podana mera artikla ni veljavna
     */
    GIVEN_MEASURE_UNIT_IS_NOT_VALID,
    /**
     * Podana šifra oz EAN koda ni veljavna
     */
    GIVEN_CODE_OR_BARCODE_IS_NOT_VALID,
    /**
     * Podana EAN koda ni veljavna
     */
    GIVEN_BARCODE_IS_NOT_VALID,
    /**
     * Artikel ne obstaja
     */
    ARTICLE_DOES_NOT_EXIST,
    /**
     * Šifrant je poln
     */
    ARTICLE_BASE_IS_FULL,
    /**
     * Ni opisa artikla
     */
    ARTICLE_DESCRIPTION_IS_EMPTY,
    /**
     * Podana vrednost je neprimerna. Napaka unikatnosti pri posiljanju podatkov v tisk
     */
    INADEQUATE_VALUE_UNIQUE_ERROR_WHEN_SENDING_DATA_TO_PRINTER,
    /**
     * Podana vrednost je neprimerna. Napaka unikatnosti pri branju podatkov v tisk
     */
    INADEQUATE_VALUE_UNIQUE_ERROR_WHEN_READING_DATA_TO_PRINTER,
    /**
     * Podana nova vrednost polja je enaka podani prejsni vrednosti polja
     */
    VALUE_IS_THE_SAME,
    /**
     * Zapis z želenim identifikatorjem je že izbrisan/neveljaven
     */
    VALUE_IS_DELETED,
    /**
     * This is a success status among the errors, so holding a value of this type does not by
     * itself mean something failed.
     */
    TEST_IS_SUCCESSFUL,
    VALUE_IS_ALREADY_DEFINED,
    /**
     * This is separate from CODE_ALREADY_EXISTS below and VALUE_IS_ALREADY_DEFINED above. The
     * three never compare equal, so each needs its own handling.
     */
    CODE_EXISTS,
    VALUE_CANNOT_BE_CHANGED,
    /**
     * Tekoči fiskalni račun je že odprt
     */
    FISCAL_BILL_STARTED,
    /**
     * Day-level counterpart of FISCAL_BILL_STARTED; the two are distinct constants.
     */
    FISCAL_DAY_STARTED,
    /**
     * Neprimerna vrednost. Napacni podatki v sprejetem ukazu
     */
    INADEQUATE_VALUE_FOR_ARTICLE_SALE,
    /**
     * Račun je potrebno zaključiti
     */
    FISCAL_BILL_MUST_BE_CLOSED,
    /**
     * Neprimerna vrednost. Ddv ni definiran, artiklu je podana vrednost nedefiniranega ddv
     */
    VAT_IS_NOT_DEFINED_ARTICLE_HAS_UNDEFINED_VAT_VALUE,
    /**
     * Lower and upper range failures are separate constants, so a range check has to handle both.
     */
    FISCAL_VALUE_TOO_SMALL,
    FISCAL_VALUE_TOO_BIG,
    /**
     * Odprt fiskalni račun ni
     */
    FISCAL_BILL_NOT_STARTED,
    DAILY_REPORT_MUST_BE_EXECUTED,
    PICTURE_ALREADY_DEFINED,
    BASE_IS_EMPTY,
    /**
     * Naprava je zasedena. Poskusite ponovno kasneje
     */
    DEVICE_IS_BUSY_PLEASE_TRY_LATER,
    /**
     * Glava blagajniškega tiskalnika je dvignjena
     */
    JOURNAL_PRINTER_HEAD_IS_RISEN,
    /**
     * Stevec ponastavitev je v kritičnem območju
     */
    NUMBER_OF_REMAINING_RESETS_CRITICAL,
    /**
     * Stevec menjav stopenj DDV je v kritičnem območju
     */
    NUMBER_OF_REMAINING_VAT_CHANGES_CRITICAL,
    /**
     * Stevec dnevnih izpisov je v kritičnem območju
     */
    NUMBER_OF_REMAINING_DAILY_REPORTS_CRITICAL,
    /**
     * Potrebna je tehnična intervencija
     */
    EXECUTE_TECHNICAL_INTERVENTION,
    /**
     * Its opposite, JUMPER_IS_PRESENT, is a separate constant further down.
     */
    JUMPER_IS_NOT_PRESENT,
    TIME_CANNOT_BE_ADJUSTED,
    /**
     * Čase v sprejetem ukazu je neveljaven
     */
    WRONG_TIME,
    JUMPER_IS_PRESENT,
    CODE_ALREADY_EXISTS,

    /**
     * Za izvedbo tega ukaza se je potrebno prijaviti
     */
    YOU_MUST_BE_LOGGED_IN,
    /**
     * Nimate dovolj velike pravice za izvedbo tega ukaza
     */
    YOU_DONT_HAVE_PERMISSIONS,
    /**
     * Ukaz ne obstaja v izbrani verziji tiskalnika
     */
    COMMAND_DOES_NOT_EXIST_1,
    /**
     * Podana opcija ke veljavna ali tiskalnik ne podpira te opcije
     */
    OPTION_IS_NOT_SUPPORTED,
    /**
     * Napaka pri prilivu/odlivu denarja v predali
     */
    ERROR_IN_CASH_IN_OUT_FLOW,
    /**
     * Stornidranje računa se še ni zakljucilo
     */
    VOIDING_NOT_FINISHED,
    /**
     * Naprava je zasedena
     */
    DEVICE_IS_BUSY,
    /**
     * Napačna dolžina ukaza
     */
    COMMAND_LENGTH_ERROR,
    /**
     * Ukaz ne obstaja
     */
    COMMAND_DOES_NOT_EXIST_2,
    /**
     * Ukaza ni dovoljeno izvesti
     */
    COMMAND_CANNOT_BE_EXECUTED,
    /**
     * V bazi je le en artikel
     */
    LAST_ARTICAL_IN_BASE,
    /**
     * Termalna glava tiskalnika je pregreta
     */
    THERMAL_PRINTER_OVERHEATED,
    /**
     * Ni papirja za tiskanje
     */
    ERROR_NO_PAPER,
    /**
     * Glava fiskalnega tiskalnika je dvignjena
     */
    FISCAL_RECEIPT_PRINTER_HEAD_IS_RISEN,
    /**
     * Interna napaka pri delu s pomnilnikom
     */
    MEMORY_ERROR,
    /**
     * Fiskalni pomnilnik je poln
     */
    FISCAL_MEMORY_FULL,
    /**
     * Fiskalni pomnilnik je pokvarjen
     */
    FISCAL_MEMORY_ERROR,
    /**
     * Fiskalni pomnilnik je fiskaliziran
     */
    FISCAL_MEMORY_IS_FISCALIZED,
    /**
     * Fiskalni pomnilnik vsebuje neveljavno sifro podjetja
     */
    FISCAL_MEMORY_PIB_ERROR,
    /**
     * Napaka na zaslonu
     */
    DISPLAY_ERROR,
    /**
     * Napaka na tipkovnici
     */
    KEYBOARD_ERROR,
    /**
     * Napaka na GPRS modemu
     */
    GPRS_MODEM_ERROR,
    /**
     * GPRS modem ni prisoten
     */
    GPRS_MODEM_NOT_DETECTED,
    /**
     * GPRS modem je zaseden
     */
    GPRS_MODEM_IS_BUSY,
    /**
     * GPRS modem deluje
     */
    GPRS_MODEM_IS_WORKING,
    /**
     * Potreben je reset fiskalnega tiskalnika
     */
    RESET_MUST_BE_EXECUTED
}
