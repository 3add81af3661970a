/*
 * Lets the user pick a country from a spinner at startup, and the Next button hands the spinner to
 * a ViewActionListener. The spinner entries come from COUNTRY_CODES. A static block builds it once
 * by upper-casing each supported country's label, so index i in both arrays refers to the same
 * country. On API 35 and above, the first child of the content view also gets a listener that pads
 * it for window insets.
 */
package eu.ralsaren.pantheonra.view.startup;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import app.enums.Country2;
import app.util.WindowInsetsPadding;
import app.home.callbacks.ViewActionListener;

import com.bumptech.glide.AppHelpers;

import si.a1.blagajna.R;

public class CountryChooserActivity extends AppCompatActivity {

    public static final Country2[] SUPPORTED_COUNTRIES = {
            Country2.SLOVENIA,
    };

    /**
     * Sized from SUPPORTED_COUNTRIES and filled in the static block below, so adding a country to
     * that array is enough to list it.
     */
    public static final String[] COUNTRY_CODES = new String[SUPPORTED_COUNTRIES.length];

    static {
        for (int i = 0; i < SUPPORTED_COUNTRIES.length; i++) {
            COUNTRY_CODES[i] = SUPPORTED_COUNTRIES[i].label.toUpperCase();
        }
    }

    @Override
    public final void attachBaseContext(Context newBase) {
        super.attachBaseContext(AppHelpers.T(newBase));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelpers.e(this);
        setContentView(R.layout.activity_country_chooser);

        // On API 35+ the first child of the content view handles the window insets
        final View content = findViewById(android.R.id.content);
        // Each check is a guard: if the content view is not a ViewGroup, has no children, or the
        // device is below API 35, no insets listener is installed.
        if (content instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) content;
            if (group.getChildCount() > 0) {
                final View child = group.getChildAt(0);
                if (child != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    child.setOnApplyWindowInsetsListener(new WindowInsetsPadding());
                    // Requesting insets right away makes the new listener run with the current
                    // insets instead of waiting for the next inset change.
                    child.requestApplyInsets();
                }
            }
        }

        final Spinner selectList = findViewById(R.id.countrySelectList);
        final ArrayAdapter<String> countryListAdapter = new ArrayAdapter<>(this, R.layout.pantheon_spinner_item, COUNTRY_CODES);
        // Specify the layout to use when the list of choices appears
        countryListAdapter.setDropDownViewResource(R.layout.pantheon_spinner_dropdown_item);
        // Apply the adapter to the spinner
        selectList.setAdapter(countryListAdapter);

        final Button nextButton = findViewById(R.id.next_button);
        // The listener receives code 0 and the spinner itself, not a selected value.
        nextButton.setOnClickListener(new ViewActionListener(0, this, selectList));
    }
}
