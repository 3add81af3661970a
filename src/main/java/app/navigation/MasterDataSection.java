/*
 * Lists the master data screens, each with a fallback label, an icon, the activity to open and a
 * help string resource. toString looks up a localized label at run time from a string resource
 * named after the constant. When no such resource exists, it falls back to the built-in label, so
 * anything displaying the enum shows translated text where available.
 */
package app.navigation;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.view.measure.MeasureActivity;
import eu.ralsaren.pantheonra.view.partner.PartnerActivity;
import eu.ralsaren.pantheonra.view.paymenttype.PaymentTypeActivity;
import eu.ralsaren.pantheonra.view.product.ProductActivity;
import eu.ralsaren.pantheonra.view.product.ProductCategoryActivity;
import eu.ralsaren.pantheonra.view.tax.TaxActivity;
import eu.ralsaren.pantheonra.view.tax.TaxGroupActivity;
import eu.ralsaren.pantheonra.view.user.UserActivity;

import java.util.Locale;

import si.a1.blagajna.R;

/**
 * Master data list entries with labels, icons and activity classes.
 */
public enum MasterDataSection {
	/**
	 * Constant names feed the resource key built in toString, so renaming a constant changes which
	 * string resource it looks up.
	 */
	PARTNERS("Partneri", R.drawable.ic_partnerji_blue, PartnerActivity.class, R.string.help_masterdata_subjects), PRODUCTS("Artikli", R.drawable.ic_artikli_blue, ProductActivity.class, R.string.help_masterdata_dataitems), PRODUCT_CATEGORIES("Kategorije artikala",
			R.drawable.ic_kategorije_artiklov_blue, ProductCategoryActivity.class, R.string.help_masterdata_item_categories), MEASURES("Mjere", R.drawable.ic_enote_mere, MeasureActivity.class, R.string.help_masterdata_unit_of_measures), PAMENT_TYPES(
			"Sredstva pla\u0107anja", R.drawable.ic_nacini_placila_blue, PaymentTypeActivity.class, R.string.help_masterdata_payment_methods), TAX_GROUPS("Porezne skupine", R.drawable.ic_davcne_skupine_blue, TaxGroupActivity.class,
			R.string.help_masterdata_tax_groups), TAX("Porezi", R.drawable.ic_davcne_stopnje_blue, TaxActivity.class, R.string.help_masterdata_tax), USERS("Korisnici", R.drawable.ic_users_blue, UserActivity.class,
			R.string.help_masterdata_users);

	/** Fallback display label. */
	public final String label;
	/** Icon resource. */
	public final int iconRes;
	/** Activity to open. */
	public final Class activityClass;
	/** Help string resource. */
	public final int helpStringRes;

	private MasterDataSection(String label1, int iconRes1, Class activityClass1, int helpStringRes1) {
		label = label1;
		iconRes = iconRes1;
		activityClass = activityClass1;
		helpStringRes = helpStringRes1;
	}

	@Override
	public final String toString() {
		// The application instance must be set before any constant is displayed.
		Resources resources = PantheonRAApplication.instance.getResources();
		// Example: PARTNERS becomes "enum_partners" and PAMENT_TYPES becomes "enum_pament_types".
		// Locale.US keeps the lowercasing independent of the device language.
		String key = "enum_" + super.toString().toLowerCase(Locale.US);
		int resId = resources.getIdentifier(key, "string", PantheonRAApplication.instance.getPackageName());

		// getIdentifier returns 0 when no resource matches, which selects the fallback label.
		return resId != 0 ? resources.getString(resId) : label;
	}
	
}
