/*
 * Screen with a single delete button whose clicks go to a ClickDispatcher bound to this fragment
 * with code 25; nothing else is wired here.
 */
package app.background;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.dialog.ClickDispatcher;
import app.navigation.HeaderHelpFragment;

import si.a1.blagajna.R;

public class DemoLicensesDetailFragment extends HeaderHelpFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View currentView = inflater.inflate(R.layout.fragment_config_demo_licenses_detail,
                container, false);
        Button buttonDelete =
                (Button) currentView.findViewById(R.id.buttonDelete);
        // The number selects which action the shared dispatcher runs for this button.
        buttonDelete.setOnClickListener(new ClickDispatcher(this, 25));
        return currentView;
    }
}
