/*
 * Inflates the welcome layout and wires its help link and close button to FenleFenClickListener.
 * The link uses kind 0 and the close button kind 1, and each listener keeps this fragment so it
 * can reach the activity and strings on click.
 */
package app.syronex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import si.a1.blagajna.R;

public class FenleFenWelcomeFragment extends Fragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_fenlefen_welcome, container, false);

        View helpLink = fragmentView.findViewById(R.id.fiscallwizz_help_link);
        helpLink.setOnClickListener(new FenleFenClickListener(this, 0));

        View closeButton = fragmentView.findViewById(R.id.closeButton);
        // Any kind other than 0 takes the close path, so 1 is simply a non-zero choice.
        closeButton.setOnClickListener(new FenleFenClickListener(this, 1));

        return fragmentView;
    }

}
