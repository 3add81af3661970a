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
	 * Selects the work. 0 and 6 download the certificate, 1 to 8 and the default load lists, 9
	 * saves a company unit, and 10 tests the connection. The owner must have the type that kind
	 * casts to, or a ClassCastException follows.
	 */
	public final int kind;
	public final Object owner;

	/**
	 * Shared tone generator for scan beeps, created on first use and reused afterwards.
	 */
	private static ToneGenerator scanTone;

	/**
	 * Certificate constructor. The context becomes the owner, and the activity goes to the base
	 * task.
	 */
	public WizardLoader(final AppCompatActivity context, final AppCompatActivity activity, final int kind)
	{
		super(activity, "cert_async");
		this.kind = kind;
		this.owner = context;
	}

	public WizardLoader(final Object owner, final FragmentActivity c, final int kind)
	{
		super(c, null);
		this.kind = kind;
		this.owner = owner;
	}

	/**
	 * The product browser always runs as kind 3.
	 */
	public WizardLoader(final ProductBrowseFragment fragment, final FragmentActivity f)
	{
		super(f, "getFragments");
		this.kind = 3;
		this.owner = fragment;
	}

	@Override
	public void onPreExecute()
	{

		// Only the certificate kinds show a progress dialog. onPostExecute finds it again through
		// the same fragment manager and the "cert_work" tag, so both must stay in step.
		switch (kind)
		{
			case 0:
				final FenleFenActivity a = ((FenleFenActivity) owner);
				final ProgressDialogFragment pd = ProgressDialogFragment.newInstance(null,
						a.getString(R.string.label_downloading_certificate), false);
				pd.show(a.getSupportFragmentManager(), "cert_work");
				break;
			case 6:
				final ConfigActivity a1 = ((ConfigActivity) owner);
				final ProgressDialogFragment pd1 = ProgressDialogFragment.newInstance(null,
						a1.getString(R.string.label_downloading_certificate), false);
				pd1.show(a1.getSupportFragmentManager(), "cert_work");
				break;
		}
	}

	@Override
	public final Object doInBackground(final Object... params)
	{
		switch (kind)
		{
			case 0:
				// A null result means success. Any non-null string is the error message.
				String error = null;
				try
				{
					if (!com.bumptech.glide.c_2.q())
						error = "Certificate failed to download";
				}
				catch (final AppException e)
				{
					Log.d("FenleFenActivity", "Error installing certificate from cloud", e);
					error = e.toString();
				}
				return error;
			case 1:
				// List kinds expect a String[] whose first element is search text. Null or empty
				// lists every row.
				return params[0] == null || ((String[]) params)[0].isEmpty() ? Tax.query() : Tax
						.querySearch(((String[]) params)[0]);
			case 2:
				return params[0] == null || ((String[]) params)[0].isEmpty() ? TaxGroup.query() : TaxGroup
						.querySearch(((String[]) params)[0]);
			case 3:
				final ProductBrowseFragment f = (ProductBrowseFragment) owner;
				// Long.parseLong throws NumberFormatException on null or non-numeric text, so id
				// stays -1. Both 0 and -1 mean no category.
				long id = -1;
				try
				{
					id = Long.parseLong(((String[]) params)[0]);
				}
				catch (NumberFormatException nfe)
				{
				}
				ArrayList<Product> lp;
				if (id == 0 || id == -1)
				{
					// Search text in the second element wins over the full list. It is used only
					// when productType is 1 (sale) or 0 (purchase).
					if (((String[]) params).length > 1 && ((String[]) params)[1] != null
							&& !((String[]) params)[1].isEmpty() && f.productType == 1)
						return Product.queryProductsForSaleSearch(((String[]) params)[1]);
					if (((String[]) params).length > 1 && ((String[]) params)[1] != null
							&& !((String[]) params)[1].isEmpty() && f.productType == 0)
						return Product.queryProductsForPurchaseSearch(((String[]) params)[1]);
					// Any productType other than 1 falls back to purchase products.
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

				return lp;
			case 4:
				return params[0] == null || ((String[]) params)[0].isEmpty() ? User.query() : User
						.querySearch(((String[]) params)[0]);
			case 5:
				return params[0] == null || ((String[]) params)[0].isEmpty() ? Measure.query() : Measure
						.querySearch(((String[]) params)[0]);
			case 6:
				String error1 = null;
				try
				{
					if (!com.bumptech.glide.c_2.q())
						error1 = "Certificate failed to download";
				}
				catch (final AppException e)
				{
					Log.d("ConfigActivity", "Error installing certificate from cloud", e);
					error1 = e.toString();
				}
				return error1;
			case 7:
				// params[1] is read unconditionally, so callers must pass two elements.
				// "tag_only_active" limits both the full list and the search to active partners.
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
				// params must be a SaveRequest[]. The request is always returned, with any failure
				// stored in request.response rather than thrown.
				final SaveRequest request = ((SaveRequest[]) params)[0];
				try
				{
					// Montenegro never takes the FiscalManager path. It saves locally and forces
					// the unit active. Other countries without Croatian fiscalisation save locally
					// without touching is_active.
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
				// Null means the echo succeeded. Otherwise the caught exception is returned for
				// display.
				AppException error2 = null;
				try
				{
					new FiscalManager().echo();
				}
				catch (AppException e)
				{
					error2 = e;
					e.printStackTrace();
				}
				return error2;
			default:
				return params[0] == null || ((String[]) params)[0].isEmpty() ? ProductCategory.query()
						: ProductCategory.querySearch(((String[]) params)[0]);
		}
	}

	@Override
	public final void onPostExecute(final Object obj)
	{
		FiscalSettingsPanel panel;
		switch (kind)
		{
			case 0:
				final String error = (String) obj;
				final FenleFenActivity a = ((FenleFenActivity) owner);
				// Dismisses the dialog shown in onPreExecute. The state-loss variant avoids an
				// IllegalStateException when the task ends after the activity saved its state.
				final DialogFragment d = (DialogFragment) a.getSupportFragmentManager()
						.findFragmentByTag("cert_work");
				if (d != null)
					d.dismissAllowingStateLoss();
				if (error == null)
				{
					ViewUtil.showShortToast(R.string.toast_certificate_downloaded);
					// The settings panel may not exist. Its fields are updated only when panelRef
					// still yields one.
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
					// A failed download falls back to letting the user pick a PKCS#12 file.
					// Several MIME types are offered because files may be labelled any of these.
					AppUtils.openDocumentPicker(a.exitLauncher, "application/x-pkcs12", "application/pkcs12",
							"application/octet-stream");
				}
				break;
			case 1:
				ArrayList<Tax> tlist = (ArrayList<Tax>) obj;
				TaxActivity t = (TaxActivity) owner;
				// Each list kind follows the same pattern. Replace the items, append the
				// remembered selection once if keepSelected is set, then refresh.
				t.entities.clear();
				if (tlist != null)
					t.entities.addAll(tlist);
				if (t.keepSelected)
				{
					t.entities.add((Tax) t.currentEntity);
					t.keepSelected = false;
				}
				// With an adapter, the refresh is posted through it. Without one, the adapter is
				// created first and the refresh runs at once.
				TaskRunner tuner = new TaskRunner(this, 6);
				if (t.adapter != null)
					t.adapter.postAction(tuner);
				else
				{
					t.initAdapter();
					tuner.run();
				}
				break;
			case 2:
				ArrayList<TaxGroup> tlist1 = (ArrayList<TaxGroup>) obj;
				TaxGroupActivity t1 = (TaxGroupActivity) owner;
				t1.entities.clear();
				if (tlist1 != null)
					t1.entities.addAll(tlist1);
				if (t1.keepSelected)
				{
					t1.entities.add((TaxGroup) t1.currentEntity);
					t1.keepSelected = false;
				}
				TaskRunner tuner1 = new TaskRunner(this, 7);
				if (t1.adapter != null)
					t1.adapter.postAction(tuner1);
				else
				{
					t1.initAdapter();
					tuner1.run();
				}
				break;
			case 3:
				ArrayList<Product> plist = (ArrayList<Product>) obj;
				ProductBrowseFragment f = (ProductBrowseFragment) owner;
				// A single hit whose UPC equals the trimmed search text is treated as a scan. The
				// product is posted with its default quantity, the search box is cleared, and the
				// list is left unchanged.
				if (plist != null && plist.size() == 1 && f.searchField != null
						&& f.searchField.getText() != null
						&& !FormatUtils.isBlank(f.searchField.getText().toString()))
				{
					String scanCode = f.searchField.getText().toString().trim();
					if (plist.get(0) != null && plist.get(0).upc_code != null
							&& plist.get(0).upc_code.trim().equals(scanCode))
					{

						Product p = plist.get(0);
						ProductPartner pp = new ProductPartner(p, p.default_quantity);
						EventBus.getDefault().post(pp);

						// Tone failures are swallowed so that missing audio cannot block the
						// scanned product.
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

						f.searchField.setText("");
						f.searchField.requestFocus();
						f.updateClearButton();
						return;
					}
				}

				f.products.clear();
				f.products.addAll(ProductListAdapter.wrapProducts(plist));
				f.productAdapter.refreshList();

				f.searchField.requestFocus();
				break;
			case 4:
				ArrayList<User> ulist = (ArrayList<User>) obj;
				UserActivity u = (UserActivity) owner;
				u.entities.clear();
				if (ulist != null)
					u.entities.addAll(ulist);
				if (u.keepSelected)
				{
					u.entities.add((User) u.currentEntity);
					u.keepSelected = false;
				}
				TaskRunner uuner = new TaskRunner(this, 8);
				if (u.adapter != null)
					u.adapter.postAction(uuner);
				else
				{
					u.initAdapter();
					uuner.run();
				}
				break;
			case 5:
				ArrayList<Measure> mlist = (ArrayList<Measure>) obj;
				MeasureActivity m = (MeasureActivity) owner;
				m.entities.clear();
				if (mlist != null)
					m.entities.addAll(mlist);
				if (m.keepSelected)
				{
					m.entities.add((Measure) m.currentEntity);
					m.keepSelected = false;
				}
				final TaskRunner muner = new TaskRunner(this, 13);
				if (m.adapter != null)
					m.adapter.postAction(muner);
				else
				{
					m.initAdapter();
					muner.run();
				}
				break;
			case 6:
				final String error1 = (String) obj;
				final ConfigActivity a1 = ((ConfigActivity) owner);
				final DialogFragment d1 = (DialogFragment) a1.getSupportFragmentManager()
						.findFragmentByTag("cert_work");
				if (d1 != null)
					d1.dismissAllowingStateLoss();
				if (error1 == null)
				{
					ViewUtil.showShortToast(R.string.toast_certificate_downloaded);

					panel = FiscalSettingsPanel.panelRef == null ? null
							: (FiscalSettingsPanel) FiscalSettingsPanel.panelRef.get();
					// Unlike kind 0, this shows the panel's loading state and reloads page 1 of
					// the config screen.
					if (panel != null)
						panel.showLoading(true);
					a1.selectSection(1);
				}
				else
				{
					ViewUtil.showShortToast(R.string.toast_certificate_download_failed);
					AppUtils.openDocumentPicker(a1.resultLauncher, "application/x-pkcs12",
							"application/pkcs12", "application/octet-stream");
				}
				break;
			case 7:
				ArrayList<Partner> plist0 = (ArrayList<Partner>) obj;
				PartnerActivity pa = (PartnerActivity) owner;
				pa.entities.clear();
				if (plist0 != null)
					pa.entities.addAll(plist0);
				if (pa.keepSelected)
				{
					pa.entities.add((Partner) pa.currentEntity);
					pa.keepSelected = false;
				}
				final TaskRunner puner0 = new TaskRunner(this, 20);
				if (pa.adapter != null)
					pa.adapter.postAction(puner0);
				else
				{
					pa.initAdapter();
					puner0.run();
				}
				break;
			case 8:
				ArrayList<PaymentType> ptlist = (ArrayList<PaymentType>) obj;
				PaymentTypeActivity pt = (PaymentTypeActivity) owner;
				pt.entities.clear();
				if (ptlist != null)
					pt.entities.addAll(ptlist);
				if (pt.keepSelected)
				{
					pt.entities.add((PaymentType) pt.currentEntity);
					pt.keepSelected = false;
				}
				TaskRunner ptuner = new TaskRunner(this, 21);
				if (pt.adapter != null)
					pt.adapter.postAction(ptuner);
				else
				{
					pt.initAdapter();
					ptuner.run();
				}
				break;
			case 9:
				SaveRequest sr = (SaveRequest) obj;
				CompanyUnitForm cuf = (CompanyUnitForm) owner;

				// Null response means the save went through. confirmed picks the stored or
				// activated message.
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
					ViewUtil.showLongToastMessage(cuf.lifecycleActivity
							.getString(FiscalConfig.getCountry() != Country2.MONTENEGRO ? R.string.toast_location_store_error
									: R.string.toast_location_store_error2) + sr.response.getMessage());
				}
				cuf.updateMenu();
				cuf.updateHeader();
				// Exceptions from dismissing the progress dialog are ignored, because the result
				// has already been shown.
				try {
					if (cuf.progressDialog != null && cuf.progressDialog.isShowing())
						cuf.progressDialog.dismiss();
				} catch (Exception e) {

				}
				break;
			case 10:
				AppException result = (AppException) obj;
				panel = (FiscalSettingsPanel) owner;
				// Without a root view the panel is not shown, so nothing is updated.
				if (panel.rootView != null)
				{
					panel.testButton.setVisibility(View.VISIBLE);
					panel.connectionSpinner.setVisibility(View.GONE);
					panel.echoStatus.setVisibility(View.VISIBLE);
					if (panel.echoStatus != null)
					{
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
			// Any unlisted kind loads product categories.
			default:
				ArrayList<ProductCategory> clist = (ArrayList<ProductCategory>) obj;
				ProductCategoryActivity c = (ProductCategoryActivity) owner;
				c.entities.clear();
				if (clist != null)
					c.entities.addAll(clist);
				if (c.keepSelected)
				{
					c.entities.add((ProductCategory) c.currentEntity);
					c.keepSelected = false;
				}
				TaskRunner cuner = new TaskRunner(this, 23);
				if (c.adapter != null)
					c.adapter.postAction(cuner);
				else
				{
					c.initAdapter();
					cuner.run();
				}
				break;
		}
	}
}
