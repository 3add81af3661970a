package app.util;

import android.view.View;
import android.widget.AdapterView;

/**
 * Forwards item selections only when the selected position changes
 */
public final class DeduplicatingItemSelectedListener implements AdapterView.OnItemSelectedListener {

    public final AdapterView.OnItemSelectedListener delegate;
    public int selectedPosition;

    /**
     * Wraps a listener so it is notified only of changed positions
     *
     * @param delegate         selected listener to use
     * @param selectedPosition selected position of original list
     */
    public DeduplicatingItemSelectedListener(AdapterView.OnItemSelectedListener delegate, int selectedPosition) {
        // Passing the initial position suppresses the first callback for that position.
        this.selectedPosition = selectedPosition;
        this.delegate = delegate;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // A repeated selection of the same position is dropped, but the position is recorded
        // either way.
        if (selectedPosition != position) {
            delegate.onItemSelected(adapterView, view, position, id);
        }
        selectedPosition = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // This does not reset selectedPosition, so selecting the same position again afterwards is
        // not forwarded.
        delegate.onNothingSelected(adapterView);
    }
}
