/*
 * Inflates a fixed layout for the finished screen, passing false for attachToRoot because the
 * fragment manager adds the returned view to the container itself.
 */
package app.syronex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import si.a1.blagajna.R;

public class FenleFenFinishedFragment extends Fragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fenlefen_finished, container, false);
    }

}
