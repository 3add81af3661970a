/*
 * Checks that every constant of the listed enums prints, through toString, the app string whose
 * key is built from that constant. For BY_NAME the key is "enum_" plus the lower-cased name, and
 * for BY_LABEL it is "enum_" plus the public label field. Backup statuses use
 * "enum_backup_message_" plus the lower-cased name, and LanbeVelType is only checked to differ
 * from its label.
 */
package app.enums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.res.Resources;
import app.navigation.MasterDataSection;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.cloud.types.BackupStatus;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The lists show each constant by the string that its enum looks up by name, not by its built-in label. */
@RunWith(RobolectricTestRunner.class)
public class EnumLabelsTest {

    /** Enums that look up "enum_" and the constant's name in lower case. */
    private static final Class<?>[] BY_NAME = {PrinterPaper.class, TableManagementModule.class, UnitOfMeasure.class,
            PaymentMethod3.class, ItemState.class, PaymentMethod2.class, DocumentStatus.class, ReliefCode.class,
            PaidBillFilter.class, DocumentType.class, VatCategory.class, OrderType.class, Country2.class, TableStatus.class,
            ScheduleInterval.class, EditionType.class, LicenseType.class, ViewMode.class, PositionRank.class,
            ReportType.class, CategoryCode.class, PrinterType.class, PremiseType.class, TaxType.class,
            DocumentType2.class, ReversalStatus.class, StandardMarker.class, MasterDataSection.class};

    /** Enums that look up "enum_" and the constant's label. */
    private static final Class<?>[] BY_LABEL = {DateRange.class, FiscalizedFilter.class, CancelledFlag.class,
            PaidFilter.class, OpenClosedFilter.class, InvoiceKind.class, ConfirmedFlag.class};

    /**
     * getIdentifier returns 0 when no string has that key, so the assertion fails with the key in
     * its message instead of getString(0) throwing Resources.NotFoundException.
     */
    private static String text(String key) {
        Resources res = PantheonRAApplication.instance.getResources();
        int id = res.getIdentifier(key, "string", PantheonRAApplication.instance.getPackageName());
        assertNotEquals("no string " + key, 0, id);
        return res.getString(id);
    }

    @Test
    public void everyConstantShowsItsString() throws Exception {
        // Locale.US keeps the lower-casing fixed whatever the default locale is; for example
        // PaymentMethod3.CASH always looks up "enum_cash".
        for (Class<?> type : BY_NAME)
            for (Object constant : type.getEnumConstants())
                assertEquals(text("enum_" + ((Enum<?>) constant).name().toLowerCase(Locale.US)), constant.toString());
        // Reflection reads each enum's public "label" field; an enum without one makes getField
        // throw, and the test reports it as an error.
        for (Class<?> type : BY_LABEL)
            for (Object constant : type.getEnumConstants())
                assertEquals(text("enum_" + type.getField("label").get(constant)), constant.toString());
        for (BackupStatus.Status status : BackupStatus.Status.values())
            assertEquals(text("enum_backup_message_" + status.name().toLowerCase(Locale.US)), status.toString());
        // LanbeVelType has no key rule checked here; the test only requires that it does not print
        // its raw label.
        for (LanbeVelType type : LanbeVelType.values())
            assertNotEquals(type.label, type.toString());
    }
}
