/*
 * Runs one background job chosen by kind, then writes the result into the owner, which each kind
 * casts to its own screen type. Kinds 0 and 6 download a certificate behind a progress dialog and
 * return an error string or null. Kinds 1, 2, 4, 5, 7, 8 and the default load a search-filtered
 * entity list into a list activity. Kind 3 fills the product browser or takes an exact UPC match
 * directly. Kind 9 saves a company unit, and kind 10 tests the fiscal connection. All three
 * callbacks switch on the same kind, so owner and params must match it.
 */
package registry;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.DialogFragment;

import app.asynctask.AsyncTask;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.config.companyunit.CompanyUnitForm;
import app.config.companyunit.SaveRequest;
import app.core.AppException;
import app.dialog.ProgressDialogFragment;
import app.enums.Country2;
import app.fiscal2.FiscalManager;
import app.fragments.ProductBrowseFragment;
import app.product.ProductListAdapter;
import app.product2.ProductPartner;
import app.task.TaskRunner;
import app.util.AppUtils;
import app.util.FormatUtils;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.entity.Measure;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.ProductCategory;
import eu.ralsaren.pantheonra.entity.Tax;
import eu.ralsaren.pantheonra.entity.TaxGroup;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.config.ConfigActivity;
import eu.ralsaren.pantheonra.view.fenleFen.FenleFenActivity;
import eu.ralsaren.pantheonra.view.measure.MeasureActivity;
import eu.ralsaren.pantheonra.view.partner.PartnerActivity;
import eu.ralsaren.pantheonra.view.paymenttype.PaymentTypeActivity;
import eu.ralsaren.pantheonra.view.product.ProductCategoryActivity;
import eu.ralsaren.pantheonra.view.tax.TaxActivity;
import eu.ralsaren.pantheonra.view.tax.TaxGroupActivity;
import eu.ralsaren.pantheonra.view.user.UserActivity;

import androidx.appcompat.app.AppCompatActivity;

import app.lanbevel.ui.FiscalSettingsPanel;

import org.greenrobot.eventbus.EventBus;

import si.a1.blagajna.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * Background loading for the list activities, the product browser, the certificate download and
 * the fiscal settings; the kind selects the work.
 */
public final class WizardLoader extends AsyncTask
{

	/**
	 * Selects the job in every callback. Any value outside 0 to 10 falls to the product-category
	 * default.
	 */
	public final int kind;
	/**
	 * Cast per kind to FenleFenActivity for 0, ProductBrowseFragment for 3, ConfigActivity for 6,
	 * CompanyUnitForm for 9 and FiscalSettingsPanel for 10, otherwise to the matching list
	 * activity. A mismatch throws ClassCastException.
	 */
	public final Object owner;

	/**
	 * Shared tone generator for scan beeps, created on first use and reused afterwards.
	 */
	private static ToneGenerator scanTone;

	/**
	 * Stores the first activity as owner and hands the second to the base task with the name
	 * "cert_async". The two arguments may be the same activity.
	 */
	public WizardLoader(final AppCompatActivity context, final AppCompatActivity activity, final int kind)
	{
		super(activity, "cert_async");
		this.kind = kind;
		this.owner = context;
	}

	/**
	 * General form: any owner object, with no name passed to the base task.
	 */
	public WizardLoader(final Object owner, final FragmentActivity activity, final int kind)
	{
		super(activity, null);
		this.kind = kind;
		this.owner = owner;
	}

	/**
	 * Fixes kind to 3, so this form always runs the product query for the given fragment.
	 */
	public WizardLoader(final ProductBrowseFragment fragment, final FragmentActivity activity)
	{
		super(activity, "getFragments");
		this.kind = 3;
		this.owner = fragment;
	}

	@Override
	public void onPreExecute()
	{

		// Only kinds 0 and 6 do anything here. Each shows a progress dialog under the tag
		// "cert_work", which onPostExecute looks up again to dismiss it.
		switch (kind)
		{
			case 0:
				final FenleFenActivity certificateActivity = ((FenleFenActivity) owner);
				final ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(null,
						certificateActivity.getString(R.string.label_downloading_certificate), false);
				progressDialog.show(certificateActivity.getSupportFragmentManager(), "cert_work");
				break;
			case 6:
				final ConfigActivity configActivity = ((ConfigActivity) owner);
				final ProgressDialogFragment configProgressDialog = ProgressDialogFragment.newInstance(null,
						configActivity.getString(R.string.label_downloading_certificate), false);
				configProgressDialog.show(configActivity.getSupportFragmentManager(), "cert_work");
				break;
		}
	}

	/**
	 * Runs off the main thread. Each kind returns a plain Object that onPostExecute casts back, so
	 * the type returned here must match that cast.
	 */
	@Override
	public final Object doInBackground(final Object... params)
	{
		switch (kind)
		{
			case 0:
				// Null means success. A false download result or an AppException becomes a message
				// string, which onPostExecute treats as failure.
				String error = null;
				try
				{
					if (!com.bumptech.glide.AppHelpers.downloadCertificate())
						error = "Certificate failed to download";
				}
				catch (final AppException e)
				{
					Log.d("FenleFenActivity", "Error installing certificate from cloud", e);
					error = e.toString();
				}
				return error;
			case 1:
				// A null or empty first parameter loads all rows; otherwise it is used as search
				// text. The array must be a String[] or the cast throws. Kinds 2, 4, 5, 8 and the
				// default use the same rule.
				return params[0] == null || ((String[]) params)[0].isEmpty() ? Tax.query() : Tax
						.querySearch(((String[]) params)[0]);
			case 2:
				return params[0] == null || ((String[]) params)[0].isEmpty() ? TaxGroup.query() : TaxGroup
						.querySearch(((String[]) params)[0]);
			case 3:
				final ProductBrowseFragment f = (ProductBrowseFragment) owner;
				// Stays -1 when the first parameter does not parse: Long.parseLong of null or
				// "abc" throws NumberFormatException, which is swallowed here.
				long id = -1;
				try
				{
					id = Long.parseLong(((String[]) params)[0]);
				}
				catch (NumberFormatException nfe)
				{
				}
				ArrayList<Product> lp;
				// Ids 0 and -1 mean no category. Non-empty second-parameter text searches sale
				// products when productType is 1 and purchase products when it is 0; otherwise the
				// full list for the type is loaded. With any productType other than 1, the
				// purchase list is used.
				if (id == 0 || id == -1)
				{
					if (((String[]) params).length > 1 && ((String[]) params)[1] != null
							&& !((String[]) params)[1].isEmpty() && f.productType == 1)
						return Product.queryProductsForSaleSearch(((String[]) params)[1]);
					if (((String[]) params).length > 1 && ((String[]) params)[1] != null
							&& !((String[]) params)[1].isEmpty() && f.productType == 0)
						return Product.queryProductsForPurchaseSearch(((String[]) params)[1]);
					if (f.productType == 1)
						lp = Product.queryProductsForSale();
					else
						lp = Product.queryProductsForPurchase();
				}
				else if (id == -2)
					lp = f.frequentProducts;
				else if (f.productType == 1)
					lp = Product.queryProductsForSaleFromCategory(id);
				else
					lp = Product.queryProductsForPurchaseFromCategory(id);

				// Id -2 returns the fragment's own frequentProducts list object. Any other id is
				// treated as a category, so "7" loads category 7 for sale or purchase.
				return lp;
			case 4:
				return params[0] == null || ((String[]) params)[0].isEmpty() ? User.query() : User
						.querySearch(((String[]) params)[0]);
			case 5:
				return params[0] == null || ((String[]) params)[0].isEmpty() ? Measure.query() : Measure
						.querySearch(((String[]) params)[0]);
			case 6:
				// Same download as kind 0, logged under the configuration screen's tag.
				String downloadError = null;
				try
				{
					if (!com.bumptech.glide.AppHelpers.downloadCertificate())
						downloadError = "Certificate failed to download";
				}
				catch (final AppException e)
				{
					Log.d("ConfigActivity", "Error installing certificate from cloud", e);
					downloadError = e.toString();
				}
				return downloadError;
			case 7:
				// A second parameter equal to "tag_only_active" limits both the full list and the
				// search to active partners. Any other value or null uses the unrestricted
				// queries.
				return params[0] == null || ((String[]) params)[0].isEmpty() ? (ArrayList<Partner>) (params[1] != null
						&& ((String[]) params)[1].equals("tag_only_active") ? Partner.queryActivePartner()
						: Partner.queryPartner())
						: (ArrayList<Partner>) (params[1] != null && ((String[]) params)[1].equals("tag_only_active") ? Partner
								.querySearchPartner(((String[]) params)[0], true) : Partner
								.querySearchPartner(((String[]) params)[0]));
			case 8:
				return params[0] == null || ((String[]) params)[0].isEmpty() ? PaymentType.query() : PaymentType
						.querySearch(((String[]) params)[0]);
			case 9:
				// Takes a SaveRequest[] instead of strings. A failure is stored in
				// request.response rather than thrown, and the same request object is returned for
				// onPostExecute.
				final SaveRequest request = ((SaveRequest[]) params)[0];
				try
				{
					// Three branches. With Croatian fiscalisation enabled and the country not
					// Montenegro, FiscalManager applies the change. For Montenegro the updated
					// values are copied, the unit is marked active and committed. Any other case
					// copies and commits without changing is_active.
					if (FiscalConfig.isCroatiaFiscalEnabled() && FiscalConfig.getCountry() != Country2.MONTENEGRO)
					{
						FiscalManager fs = new FiscalManager();
						fs.updateCompanyUnit(request.current, request.updated, request.confirmed, request.deactivating);
					}
					else if (FiscalConfig.getCountry() == Country2.MONTENEGRO)
					{
						request.current.copyFrom(request.updated, false);
						request.current.is_active = true;
						request.current.saveAndCommit();
					}
					else
					{
						request.current.copyFrom(request.updated, false);
						request.current.saveAndCommit();
					}
				}
				catch (final AppException e)
				{
					Log.d("Config", "Cannot handle company unit change", e);
					request.response = e;
				}
				return request;
			case 10:
				// Null means the echo call succeeded. An AppException is returned rather than
				// thrown, so the UI thread can show its message.
				AppException echoError = null;
				try
				{
					new FiscalManager().echo();
				}
				catch (AppException e)
				{
					echoError = e;
					e.printStackTrace();
				}
				return echoError;
			default:
				// Default kind: product categories, filtered by the same null-or-empty rule.
				return params[0] == null || ((String[]) params)[0].isEmpty() ? ProductCategory.query()
						: ProductCategory.querySearch(((String[]) params)[0]);
		}
	}

	/**
	 * Runs on the main thread with doInBackground's result. Each case casts both the result and
	 * the owner back to its kind's types.
	 */
	@Override
	public final void onPostExecute(final Object loadResult)
	{
		FiscalSettingsPanel panel;
		switch (kind)
		{
			case 0:
				final String error = (String) loadResult;
				final FenleFenActivity certificateActivity = ((FenleFenActivity) owner);
				final DialogFragment progressDialog = (DialogFragment) certificateActivity.getSupportFragmentManager()
						.findFragmentByTag("cert_work");
				// Dismissing with state loss allowed avoids an exception if the activity has
				// already saved its state. A dialog that is no longer found is skipped.
				if (progressDialog != null)
					progressDialog.dismissAllowingStateLoss();
				if (error == null)
				{
					ViewUtil.showShortToast(R.string.toast_certificate_downloaded);
					// The settings panel is reached through a static reference that may be null or
					// empty, so both are checked. When the panel exists, the stored password is
					// copied into its password field and loading is set to false.
					panel = FiscalSettingsPanel.panelRef == null ? null
							: (FiscalSettingsPanel) FiscalSettingsPanel.panelRef.get();
					if (panel != null)
					{
						final Date deadline = FiscalConfig.croatiaDeadline;
						final String pass = ConfigStore.getString("fiskal_password");
						ViewUtil.setViewText(panel.rootView, R.id.password, pass);
						panel.showLoading(false);
					}
				}
				else
				{
					ViewUtil.showShortToast(R.string.toast_certificate_download_failed);
					// On failure a file picker is opened for PKCS#12 and generic binary types, so
					// a certificate can be chosen by hand. The result goes to exitLauncher.
					AppUtils.openDocumentPicker(certificateActivity.exitLauncher, "application/x-pkcs12", "application/pkcs12",
							"application/octet-stream");
				}
				break;
			case 1:
				ArrayList<Tax> taxes = (ArrayList<Tax>) loadResult;
				TaxActivity taxActivity = (TaxActivity) owner;
				// The list kinds share one pattern. The activity's entities are replaced with the
				// result, the current entity is re-added once if keepSelected is set, and then a
				// TaskRunner with the screen's code runs.
				taxActivity.entities.clear();
				if (taxes != null)
					taxActivity.entities.addAll(taxes);
				if (taxActivity.keepSelected)
				{
					// keepSelected is cleared here, so the current entity is appended to this
					// result only. It is added without checking whether the result already
					// contains it.
					taxActivity.entities.add((Tax) taxActivity.currentEntity);
					taxActivity.keepSelected = false;
				}
				// Code 6 goes with this screen; the other list kinds pass 7, 8, 13, 20, 21 and 23.
				TaskRunner taxRunner = new TaskRunner(this, 6);
				// With an adapter, the runner is handed to postAction. Without one, initAdapter is
				// called first and the runner then runs at once on this thread.
				if (taxActivity.adapter != null)
					taxActivity.adapter.postAction(taxRunner);
				else
				{
					taxActivity.initAdapter();
					taxRunner.run();
				}
				break;
			case 2:
				ArrayList<TaxGroup> taxGroups = (ArrayList<TaxGroup>) loadResult;
				TaxGroupActivity taxGroupActivity = (TaxGroupActivity) owner;
				taxGroupActivity.entities.clear();
				if (taxGroups != null)
					taxGroupActivity.entities.addAll(taxGroups);
				if (taxGroupActivity.keepSelected)
				{
					taxGroupActivity.entities.add((TaxGroup) taxGroupActivity.currentEntity);
					taxGroupActivity.keepSelected = false;
				}
				TaskRunner taxGroupRunner = new TaskRunner(this, 7);
				if (taxGroupActivity.adapter != null)
					taxGroupActivity.adapter.postAction(taxGroupRunner);
				else
				{
					taxGroupActivity.initAdapter();
					taxGroupRunner.run();
				}
				break;
			case 3:
				ArrayList<Product> products = (ArrayList<Product>) loadResult;
				ProductBrowseFragment browseFragment = (ProductBrowseFragment) owner;
				// A single result whose trimmed UPC code equals the trimmed, non-blank search text
				// counts as a scan. For example, search " 123 " and one product with upc_code
				// "123" posts that product and skips the list refresh.
				if (products != null && products.size() == 1 && browseFragment.searchField != null
						&& browseFragment.searchField.getText() != null
						&& !FormatUtils.isBlank(browseFragment.searchField.getText().toString()))
				{
					String scanCode = browseFragment.searchField.getText().toString().trim();
					if (products.get(0) != null && products.get(0).upc_code != null
							&& products.get(0).upc_code.trim().equals(scanCode))
					{

						Product p = products.get(0);
						ProductPartner pp = new ProductPartner(p, p.default_quantity);
						// The matched product is posted on the default EventBus, paired with its
						// default quantity.
						EventBus.getDefault().post(pp);

						// The beep is best effort: any Throwable from creating or playing the tone
						// is swallowed, so the scan still completes. The generator is created once
						// and kept in the static field.
						try
						{
							ToneGenerator toneG;
							if (scanTone == null)
								scanTone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
							toneG = scanTone;
							toneG.startTone(24);
						}
						catch (Throwable e)
						{
						}

						// Clearing the field readies it for the next scan. The return skips the
						// list rebuild below.
						browseFragment.searchField.setText("");
						browseFragment.searchField.requestFocus();
						browseFragment.updateClearButton();
						return;
					}
				}

				// Otherwise the browse list is replaced wholesale and the adapter refreshed. Focus
				// then goes back to the search field so typing or scanning can continue.
				browseFragment.products.clear();
				browseFragment.products.addAll(ProductListAdapter.wrapProducts(products));
				browseFragment.productAdapter.refreshList();

				browseFragment.searchField.requestFocus();
				break;
			case 4:
				ArrayList<User> users = (ArrayList<User>) loadResult;
				UserActivity userActivity = (UserActivity) owner;
				userActivity.entities.clear();
				if (users != null)
					userActivity.entities.addAll(users);
				if (userActivity.keepSelected)
				{
					userActivity.entities.add((User) userActivity.currentEntity);
					userActivity.keepSelected = false;
				}
				TaskRunner userRunner = new TaskRunner(this, 8);
				if (userActivity.adapter != null)
					userActivity.adapter.postAction(userRunner);
				else
				{
					userActivity.initAdapter();
					userRunner.run();
				}
				break;
			case 5:
				ArrayList<Measure> measures = (ArrayList<Measure>) loadResult;
				MeasureActivity measureActivity = (MeasureActivity) owner;
				measureActivity.entities.clear();
				if (measures != null)
					measureActivity.entities.addAll(measures);
				if (measureActivity.keepSelected)
				{
					measureActivity.entities.add((Measure) measureActivity.currentEntity);
					measureActivity.keepSelected = false;
				}
				final TaskRunner measureRunner = new TaskRunner(this, 13);
				if (measureActivity.adapter != null)
					measureActivity.adapter.postAction(measureRunner);
				else
				{
					measureActivity.initAdapter();
					measureRunner.run();
				}
				break;
			case 6:
				final String configError = (String) loadResult;
				final ConfigActivity configActivity = ((ConfigActivity) owner);
				final DialogFragment configProgressDialog = (DialogFragment) configActivity.getSupportFragmentManager()
						.findFragmentByTag("cert_work");
				if (configProgressDialog != null)
					configProgressDialog.dismissAllowingStateLoss();
				if (configError == null)
				{
					ViewUtil.showShortToast(R.string.toast_certificate_downloaded);

					// Unlike kind 0, a successful download here sets the panel's loading state to
					// true and switches the configuration screen to section 1.
					panel = FiscalSettingsPanel.panelRef == null ? null
							: (FiscalSettingsPanel) FiscalSettingsPanel.panelRef.get();
					if (panel != null)
						panel.showLoading(true);
					configActivity.selectSection(1);
				}
				else
				{
					ViewUtil.showShortToast(R.string.toast_certificate_download_failed);
					// Picker results go to this activity's resultLauncher rather than kind 0's
					// exitLauncher.
					AppUtils.openDocumentPicker(configActivity.resultLauncher, "application/x-pkcs12",
							"application/pkcs12", "application/octet-stream");
				}
				break;
			case 7:
				ArrayList<Partner> partners = (ArrayList<Partner>) loadResult;
				PartnerActivity partnerActivity = (PartnerActivity) owner;
				partnerActivity.entities.clear();
				if (partners != null)
					partnerActivity.entities.addAll(partners);
				if (partnerActivity.keepSelected)
				{
					partnerActivity.entities.add((Partner) partnerActivity.currentEntity);
					partnerActivity.keepSelected = false;
				}
				final TaskRunner partnerRunner = new TaskRunner(this, 20);
				if (partnerActivity.adapter != null)
					partnerActivity.adapter.postAction(partnerRunner);
				else
				{
					partnerActivity.initAdapter();
					partnerRunner.run();
				}
				break;
			case 8:
				ArrayList<PaymentType> paymentTypes = (ArrayList<PaymentType>) loadResult;
				PaymentTypeActivity paymentTypeActivity = (PaymentTypeActivity) owner;
				paymentTypeActivity.entities.clear();
				if (paymentTypes != null)
					paymentTypeActivity.entities.addAll(paymentTypes);
				if (paymentTypeActivity.keepSelected)
				{
					paymentTypeActivity.entities.add((PaymentType) paymentTypeActivity.currentEntity);
					paymentTypeActivity.keepSelected = false;
				}
				TaskRunner paymentTypeRunner = new TaskRunner(this, 21);
				if (paymentTypeActivity.adapter != null)
					paymentTypeActivity.adapter.postAction(paymentTypeRunner);
				else
				{
					paymentTypeActivity.initAdapter();
					paymentTypeRunner.run();
				}
				break;
			case 9:
				SaveRequest sr = (SaveRequest) loadResult;
				CompanyUnitForm cuf = (CompanyUnitForm) owner;

				// A null response means the background save succeeded. If confirmed is set, the
				// toast depends on whether the country is Montenegro; otherwise one fixed toast is
				// shown.
				if (sr.response == null)
				{
					if (sr.confirmed)
						ViewUtil.showShortToast(FiscalConfig.getCountry() != Country2.MONTENEGRO ? R.string.toast_location_stored2
								: R.string.toast_location_activated);
					else
						ViewUtil.showShortToast(
								R.string.toast_location_stored);

				}
				else
				{
					// The failure toast joins a country-specific prefix, taken through the form's
					// lifecycleActivity, with the exception message.
					ViewUtil.showLongToastMessage(cuf.lifecycleActivity
							.getString(FiscalConfig.getCountry() != Country2.MONTENEGRO ? R.string.toast_location_store_error
									: R.string.toast_location_store_error2) + sr.response.getMessage());
				}
				// Menu and header are refreshed in both outcomes. The progress dialog is closed
				// last, and any exception from closing it is ignored.
				cuf.updateMenu();
				cuf.updateHeader();
				try {
					if (cuf.progressDialog != null && cuf.progressDialog.isShowing())
						cuf.progressDialog.dismiss();
				} catch (Exception e) {

				}
				break;
			case 10:
				AppException result = (AppException) loadResult;
				panel = (FiscalSettingsPanel) owner;
				// Views are touched only while the panel still has a root view. The test button
				// returns and the spinner hides whatever the outcome.
				if (panel.rootView != null)
				{
					panel.testButton.setVisibility(View.VISIBLE);
					panel.connectionSpinner.setVisibility(View.GONE);
					panel.echoStatus.setVisibility(View.VISIBLE);
					if (panel.echoStatus != null)
					{
						// Success shows the OK label in green with an online icon and sets loading
						// to true. Failure appends the error message to the label and to a toast,
						// colours it red with an alert icon and sets loading to false.
						if (result == null)
						{
							panel.echoStatus.setText(R.string.label_connection_ok);
							panel.echoStatus.setTextColor(panel.activity.getColor(R.color.green));
							panel.echoStatus.setCompoundDrawablesWithIntrinsicBounds(
									android.R.drawable.presence_online, 0, 0, 0);
							panel.loading = true;
						}
						else
						{
							panel.echoStatus.setText(getActivity().getString(R.string.label_connection_not_ok)
									+ result.getMessage());
							panel.echoStatus.setTextColor(panel.activity.getColor(R.color.pantheon_red));
							panel.echoStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alert_red, 0, 0,
									0);

							ViewUtil.showShortToastMessage(getActivity().getString(R.string.label_connection_not_available)
									+ result.getMessage());

							panel.loading = false;
						}
					}
				}
				break;
			default:
				// Default kind fills the product-category screen in the same way, with TaskRunner
				// code 23.
				ArrayList<ProductCategory> categories = (ArrayList<ProductCategory>) loadResult;
				ProductCategoryActivity categoryActivity = (ProductCategoryActivity) owner;
				categoryActivity.entities.clear();
				if (categories != null)
					categoryActivity.entities.addAll(categories);
				if (categoryActivity.keepSelected)
				{
					categoryActivity.entities.add((ProductCategory) categoryActivity.currentEntity);
					categoryActivity.keepSelected = false;
				}
				TaskRunner categoryRunner = new TaskRunner(this, 23);
				if (categoryActivity.adapter != null)
					categoryActivity.adapter.postAction(categoryRunner);
				else
				{
					categoryActivity.initAdapter();
					categoryRunner.run();
				}
				break;
		}
	}
}
