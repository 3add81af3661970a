/*
 * Drives the fiscal settings screen. bind stores the host fragment, its activity and the root
 * view, and fills the controls from ConfigStore and FiscalConfig. It then attaches listeners that
 * carry mode numbers and starts background loads through the shared UiTaskRunner. showLoading and
 * loadLogPurgeSummary each take a fresh id before queuing their task: requestId for the
 * configuration load and purgeRequestCounter for the log purge summary. The Montenegro log purge
 * section and the Serbian PAC field are shown or hidden by country. The certificate helpers read a
 * PKCS12 file from app-private storage to find its expiry and format how many days remain.
 */
package app.lanbevel.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import app.asynctask.UiTaskRunner;
import app.background.FiscalSwitchListener;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.config.printer.SeekBarListener;
import app.syratra.AppUtils;
import app.document.scan.BackgroundTask;
import app.enums.Country2;
import app.fiscal2.FiscalCounts;
import app.navigation.FiscalCallback;
import app.util.ViewUtil;
import registry.WizardLoader;
import si.a1.blagajna.R;

/**
 * Settings panel for obvimex. Call bind before anything else: the other methods read the
 * views, activity and host that bind stores.
 */
public final class FiscalSettingsPanel {
    /**
     * bind sets this to the latest bound panel, and the weak reference does not keep that panel
     * alive.
     */
    public static WeakReference panelRef;
    public final SimpleDateFormat timeFormat;
    public final UiTaskRunner executor;
    /**
     * Atomic counter that gives each log purge summary load its own id.
     */
    public final AtomicInteger purgeRequestCounter;
    public View rootView;
    public FiscalConfigBaseFragment host;
    public FiscalCallback callback;
    public TextView echoStatus;
    public Button testButton;
    public ProgressBar progressBar;
    public View connectionSpinner;
    public FragmentActivity activity;
    public FiscalCounts fiscalService;
    public String certificateFile;
    public String certificatePassword;
    public Date expiryDate;
    public boolean loading;
    public long lastUpdateTime;
    /**
     * Raised by one on each showLoading call, and the new value goes to the queued
     * FiscalConfigTask.
     */
    public int requestId;
    public int pendingCount;

    public FiscalSettingsPanel() {
        this.loading = false;
        // Fixed to a 24-hour pattern in the US locale. It formats the automatic background time.
        this.timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
        this.executor = UiTaskRunner.INSTANCE;
        this.requestId = 0;
        this.pendingCount = 0;
        this.purgeRequestCounter = new AtomicInteger();
    }

    /**
     * Returns null for a null argument, for an empty password, and for any failure to open the
     * file, load the store or read the certificate. Otherwise it returns the certificate's
     * notAfter date.
     */
    public static Date loadCertificateExpiry(final Context ctx, final String filename, final String pass) {
        if (ctx == null || filename == null || pass == null) return null;
        if (pass.isEmpty()) return null;
        try (final InputStream in = ctx.openFileInput(filename)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, pass.toCharArray());
            String alias = null;
            // stops at the first key entry, otherwise keeps the last alias
            for (Enumeration e = keyStore.aliases(); e.hasMoreElements(); ) {
                alias = (String)e.nextElement();
                if (keyStore.isKeyEntry(alias)) break;
            }
            // alias stays null only when the key store has no entries.
            if (alias == null) return null;
            X509Certificate cert = (X509Certificate)keyStore.getCertificate(alias);
            if (cert == null) return null;
            return cert.getNotAfter();
        } catch (Exception e3) {
            return null;
        }
    }

    public final String formatExpiry(Date expiryDate) {
        long now = System.currentTimeMillis();
        long expires = expiryDate.getTime();
        // Integer division truncates toward zero. A date 36 hours ahead gives 1, and one 36 hours
        // past gives -1.
        long days = (expires - now) / (60L * 60L * 24L * 1000L);
        // Uses the device's default locale, unlike timeFormat. expiryDate must not be null,
        // because getTime above is called on it.
        String timestamp = new SimpleDateFormat("dd.MM.yyyy.", Locale.getDefault()).format(expiryDate);
        return activity.getString(R.string.label_certificate_expires) + ": " + timestamp + "\n" + activity.getString(R.string.label_days_to_expire) + " " + days;
    }

    public final void showLoading(final boolean api) {
        final View root = rootView;
        if (root == null) return;
        // The progress bar is looked up again on every call, and the field is replaced with what
        // is found.
        progressBar = (ProgressBar)root.findViewById(R.id.progressBar);
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        final TextView cert = (TextView)root.findViewById(R.id.certificate_status);
        final TextView pwd = (TextView)root.findViewById(R.id.password_status);
        if (cert != null) cert.setText(activity.getString(R.string.label_please_wait));
        if (pwd != null) pwd.setText(activity.getString(R.string.label_please_wait));
        final int id = ++requestId;
        // The api flag is passed through to FiscalConfigTask unchanged.
        executor.executeIo(new FiscalConfigTask(this, api, id, 0));
    }

    public final void bind(final FiscalConfigBaseFragment host, final View view) {
        rootView = view;
        this.host = host;
        activity = host.getActivity();
        panelRef = new WeakReference(this);
        // The host's activity must implement FiscalCallback, or this cast throws
        // ClassCastException.
        callback = (FiscalCallback)activity;

        ViewUtil.setViewText(view, R.id.password, ConfigStore.getString("fiskal_password"));
        // the seek bar starts at a timeout of 5
        int progress = FiscalConfig.getFiskalTimeout() - 5;
        if (progress < 0) progress = 0;
        ViewUtil.setSeekBarProgress(view, R.id.timeout_seekbar, progress);
        updateTimeoutLabel(view);
        // Veto shows as checked only while obvimex is enabled, whatever is stored.
        ViewUtil.setCheckedState(view, R.id.veto, ConfigStore.getBoolean("fiskal_veto") && FiscalConfig.isFiscalEnabled());
        ViewUtil.setCheckedState(view, R.id.autoCashRegisterClose, ConfigStore.getBoolean("auto_cash_reg_close"));
        ViewUtil.setCheckedState(view, R.id.cbObvimexEnable, FiscalConfig.isFiscalEnabled());
        // 8 is View.GONE, so the enable checkbox is hidden even though its state and listener are
        // still set.
        ViewUtil.setViewVisibility(view, R.id.cbObvimexEnable, 8);
        ViewUtil.setViewText(view, R.id.demoCertificateVAT, ConfigStore.getString("fiskal_alternate_vat"));
        // Runs after host, activity and rootView have been stored, because showLoading reads them.
        showLoading(false);

        echoStatus = (TextView)rootView.findViewById(R.id.echo_status);
        connectionSpinner = rootView.findViewById(R.id.connection_testing_spinner);
        connectionSpinner.setVisibility(View.GONE);

        ((Button)rootView.findViewById(R.id.install_certificate_button)).setOnClickListener((View.OnClickListener)new FiscalConfigClickListener(this, 2));
        ((TextView)rootView.findViewById(R.id.password)).setOnClickListener((View.OnClickListener)new FiscalConfigClickListener(this, 3));
        final TextView pac = (TextView)rootView.findViewById(R.id.pac);
        // Outside Serbia the PAC title and field become invisible but keep their space. The click
        // listener is attached in every case.
        if (FiscalConfig.getCountry() != Country2.SERBIA) {
            rootView.findViewById(R.id.pac_title).setVisibility(View.INVISIBLE);
            pac.setVisibility(View.INVISIBLE);
        }
        pac.setOnClickListener((View.OnClickListener)new FiscalConfigClickListener(this, 4));

        testButton = (Button)rootView.findViewById(R.id.button_test_fiskal);
        testButton.setOnClickListener((View.OnClickListener)new FiscalConfigClickListener(this, 5));


        final SeekBar seek = (SeekBar)rootView.findViewById(R.id.timeout_seekbar);
        seek.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener)new SeekBarListener(this, 2));
        final CompoundButton veto = (CompoundButton)rootView.findViewById(R.id.veto);
        veto.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener)new FiscalSwitchListener(1));
        ((CompoundButton)rootView.findViewById(R.id.autoCashRegisterClose)).setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener)new FiscalSwitchListener(2));
        ((CompoundButton)rootView.findViewById(R.id.cbObvimexEnable)).setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener)new FiscalSwitchListener(3));
        final CompoundButton auto = (CompoundButton)rootView.findViewById(R.id.autoObvimex);
        if (auto != null) {
            auto.setChecked(FiscalConfig.isFiscalAutoBackground());
            auto.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener)new FiscalSwitchListener(4));
        }
        final TextView autoFiscalBackgroundTime = (TextView)rootView.findViewById(R.id.autoFiscalBackgroundTime);
        if (autoFiscalBackgroundTime != null) {
            final Date date = ConfigStore.getDate("fiskal_background_auto_time");
            autoFiscalBackgroundTime.setText(timeFormat.format((date != null) ? date : new Date()));
            // Each FiscalConfigClickListener mode maps to a control: 0 the background time, 1 log
            // purge, 2 certificate install, 3 password, 4 PAC and 5 the connection test.
            autoFiscalBackgroundTime.setOnClickListener((View.OnClickListener)new FiscalConfigClickListener(this, 0));
        }
        setupMontenegroLogPurge(rootView);
    }

    private void setupMontenegroLogPurge(final View view) {
        // 8 and 0 are View.GONE and View.VISIBLE, so only Montenegro shows the purge section.
        if (!AppUtils.isMontenegro()) {
            ViewUtil.setViewVisibility(view, R.id.layout_me_fiskal_log_purge, 8);
            return;
        }
        ViewUtil.setViewVisibility(view, R.id.layout_me_fiskal_log_purge, 0);
        final Button purgeButton = (Button)view.findViewById(R.id.button_me_fiskal_log_purge);
        if (purgeButton == null) return;
        purgeButton.setText(getLocalizedString(R.string.label_me_fiskal_log_purge_button, "31.12.2025"));
        purgeButton.setOnClickListener((View.OnClickListener)new FiscalConfigClickListener(this, 1));
        loadLogPurgeSummary(view);
    }

    /**
     * Looks up the string through host first, then through the root view's resources, then through
     * activity. With no arguments the raw text is returned without String.format, so any % in it
     * stays as written.
     */
    public final String getLocalizedString(final int id, final Object... args) {
        String format;
        if (host != null) {
            format = host.getString(id);
        } else if (rootView != null) {
            format = rootView.getResources().getString(id);
        } else {
            format = activity.getString(id);
        }
        if (args.length == 0) return format;
        return String.format(format, args);
    }

    public final void loadLogPurgeSummary(final View view) {
        if (view == null || !AppUtils.isMontenegro()) return;
        // If the layout has no summary view, no load is queued and the counter stays the same.
        if (view.findViewById(R.id.me_fiskal_log_purge_summary) == null) return;
        ViewUtil.setViewVisibility(view, R.id.layout_me_fiskal_log_purge, 0);
        ViewUtil.setViewText(view, R.id.me_fiskal_log_purge_summary, getLocalizedString(R.string.label_me_fiskal_log_purge_loading));
        final int requestId = purgeRequestCounter.incrementAndGet();
        // The task gets the panel, the new id, the view and the value 15.
        executor.executeIo(new BackgroundTask(this, requestId, view, 15));
    }

    /**
     * Needs bind to have run first, because it uses the spinner, test button and status view
     * stored there. The spinner replaces the button and status while WizardLoader runs.
     */
    public final void startConnectionTest() {
        connectionSpinner.setVisibility(View.VISIBLE);
        testButton.setVisibility(View.GONE);
        echoStatus.setVisibility(View.GONE);
        new WizardLoader(this, activity, 10).execute(new Void[0]);
    }

    public final void updateTimeoutLabel(final View v) {
        if (v == null) return;
        // Shows the stored timeout, not the bar position. A timeout of 12 reads "(12)" while the
        // bar sits at 7.
        final String label = activity.getString(R.string.label_timeout) + " (" + FiscalConfig.getFiskalTimeout() + ")";
        ViewUtil.setViewText(v, R.id.timeout_label, label);
    }

}
