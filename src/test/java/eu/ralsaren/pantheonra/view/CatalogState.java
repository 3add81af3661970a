/*
 * Builds the state that the register tests expect from saved entities and ConfigStore values.
 * signedInAdmin writes the site settings, marks this device as master with device number 1,
 * creates a company unit and caches an admin user. masterData saves a 22 % tax, its group, a piece
 * measure and a goods item type. Callers that pick the first Measure or ItemType row, as
 * ScaleServiceTest.product does, need masterData to have run first.
 */
package eu.ralsaren.pantheonra.view;

import app.config.ConfigStore;
import app.core.Site;
import app.enums.TaxType;
import app.enums.UnitOfMeasure;
import app.fiscal2.MoneyAmount;
import app.print.PrinterSession;
import eu.ralsaren.pantheonra.entity.CompanyUnit;
import eu.ralsaren.pantheonra.entity.ItemType;
import eu.ralsaren.pantheonra.entity.Measure;
import eu.ralsaren.pantheonra.entity.PosDevice;
import eu.ralsaren.pantheonra.entity.Tax;
import eu.ralsaren.pantheonra.entity.TaxGroup;
import java.util.Collections;
import java.util.HashSet;
import eu.ralsaren.pantheonra.entity.User;
import java.io.FileOutputStream;
import org.robolectric.RuntimeEnvironment;

/** The register's state after the licence check and the sign-in: one site, its company unit and master device, an admin signed in. */
public final class CatalogState {
  private CatalogState() {}

  public static void signedInAdmin() throws Exception {
    // Mode 0 is Context.MODE_PRIVATE, so the file goes into the app's private files directory,
    // where Site.loadSites then reads it.
    try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("settings.json", 0)) {
      out.write("{\"site_ref\":\"shop.test\"}".getBytes("UTF-8"));
    }
    Site.loadSites();
    ConfigStore.setBoolean("is_master_device", true, true);
    PosDevice device = new PosDevice();
    device.device_number = 1;
    device.saveAndCommit();
    // The ids are stored as strings, so the device and the unit are saved first to give them ids.
    ConfigStore.setString("pos_device_id", String.valueOf(device.id), true);
    CompanyUnit unit = new CompanyUnit();
    unit.saveAndCommit();
    ConfigStore.setString("company_unit_id", String.valueOf(unit.id), true);
    User admin = new User();
    admin.setUserName("admin");
    admin.is_active = true;
    // The admin is not saved here; it is only cached in PrinterSession as the signed-in user.
    PrinterSession.setCachedUser(admin);
  }

  /** The master data that the cloud sync brings: a 22 % tax in its group, a measure, an item type. */
  /** A card payment type, as the sync brings it (the wallet and card sections offer card types). */
  public static eu.ralsaren.pantheonra.entity.PaymentType cardPaymentType(String code, String name) {
    return paymentType(code, name, app.enums.PaymentMethod3.CARD);
  }

  /**
   * Saves and returns a payment type with the given method; cardPaymentType is the CARD case of
   * it.
   */
  public static eu.ralsaren.pantheonra.entity.PaymentType paymentType(String code, String name, app.enums.PaymentMethod3 method) {
    eu.ralsaren.pantheonra.entity.PaymentType type = new eu.ralsaren.pantheonra.entity.PaymentType();
    type.code = code;
    type.name = name;
    type.payment_method = method;
    type.saveAndCommit();
    return type;
  }

  public static TaxGroup masterData() {
    Tax tax = new Tax();
    tax.code = "V22";
    tax.tax_ref = "VAT 22%";
    // A factor of 0.22 is the 22 % rate.
    tax.factor = new MoneyAmount(0.22);
    tax.tax_type = TaxType.PDV;
    tax.saveAndCommit();
    TaxGroup group = new TaxGroup();
    group.code = "G1";
    group.tax_group_ref = "Standard";
    group.is_active = true;
    // The group links to the tax only by id, so the tax is committed first.
    group.setTaxIds(new HashSet<>(Collections.singleton(tax.id)));
    group.saveAndCommit();
    Measure measure = new Measure();
    measure.code = "kom";
    measure.name = "piece";
    measure.unit = UnitOfMeasure.KOM;
    // Quantity 1: one piece per unit.
    measure.quantity = new MoneyAmount(1);
    measure.saveAndCommit();
    ItemType goods = new ItemType();
    goods.acSetOfItem = "B";
    goods.acType = "B";
    goods.acName = "Goods";
    goods.saveAndCommit();
    return group;
  }
}
