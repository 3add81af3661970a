/*
 * Detail screen for a measure entity. showEntity copies the entity into the views and
 * bindMeasureFromView copies the views back. isEditable compares a freshly bound copy with the
 * loaded entity to detect unsaved edits. isValid checks the required fields, the uniqueness of the
 * abbreviation and a numeric quantity, and shows a toast for the first failure. Writing requires
 * the MEASURE permission and the "is_master_device" flag. The code field gets a watcher on resume
 * that is detached on pause, and the selected unit survives recreation under the "unit" key.
 */
package app.measure;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;


import licensing.SecurityArea;

import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.Measure;
import eu.ralsaren.pantheonra.monitor.Log;

import app.util.UppercaseWatcher;
import app.util.FormatUtils;
import app.util.ViewUtil;
import app.detail.DetailFragment;
import app.enums.UnitOfMeasure;
import app.fiscal3.CloudUtil;
import app.print.PrinterSession;

import si.a1.blagajna.R;

public class MeasureDetailFragment extends DetailFragment<Measure> {
    /**
     * Handed to UppercaseWatcher.attach on every resume.
     */
    public final CloudUtil fieldMapper = new CloudUtil(29);
    /**
     * Null until the first onResume. It is replaced on each resume and detached on pause.
     */
    public UppercaseWatcher inputHelper;

    /**
     * A null measure is ignored. Otherwise five fields are overwritten from the views under v, and
     * the unit comes from the spinner's selected enum.
     */
    public static void bindMeasureFromView(final Measure measure, final View v) {
        if (measure == null) {
            return;
        }

        measure.name = ViewUtil.getViewText(v, R.id.name);
        measure.code = ViewUtil.getViewText(v, R.id.measure_code);
        measure.measure_ref = ViewUtil.getViewText(v, R.id.measure_ref);
        measure.quantity = ViewUtil.getDecimal(v, R.id.quantity);
        measure.unit = (UnitOfMeasure) ViewUtil.getViewSelectedEnum(v, R.id.unit, UnitOfMeasure.class);
    }

    @Override
    public final String getIdKey() {
        return "measure_id";
    }

    @Override
    public final boolean isEditable() {
        if (this.entity == null) {
            Log.log(3, "MeasureDetailFragment", "no change");
            return false;
        } else {
            Measure measure = this.entity;
            // A measure without an id has never been stored, so it always counts as changed.
            if (measure.id == null) {
                Log.log(3, "MeasureDetailFragment", "dirty new: " + this.entity);
                return true;
            } else {
                // id and measure_uid are copied from the loaded entity, so equals compares the
                // stored record against the same record carrying the on-screen values.
                Measure updatedMeasure = new Measure();
                bindMeasureFromView(updatedMeasure, this.getView());
                updatedMeasure.id = measure.id;
                updatedMeasure.measure_uid = measure.measure_uid;
                boolean isDirty = !measure.equals(updatedMeasure);
                Log.log(3, "MeasureDetailFragment", "dirty " + isDirty + ": " + this.entity);
                return isDirty;
            }
        }
    }

    @Override
    public final void applyFields(Entity entity, View v) {
        bindMeasureFromView((Measure) entity, v);
    }

    @Override
    public final boolean isValid() {
        if (FormatUtils.isBlank(ViewUtil.getViewText(this.getView(), R.id.name))) {
            ViewUtil.showShortToastResource(R.string.toast_name_required);
            return false;
        }
        String measureRef = ViewUtil.getViewText(this.getView(), R.id.measure_ref);
        if (measureRef == null || measureRef.trim().isEmpty()) {
            ViewUtil.showShortToastResource(R.string.toast_abbreviation_required);
            return false;
        } else {
            // The comparison with this.entity uses reference equality. Another instance that holds
            // the same trimmed abbreviation fails with the already-used toast.
            Measure measure = Measure.getByMeasureRef(measureRef.trim());
            if (measure == null || measure == this.entity) {
                if (FormatUtils.isBlank(ViewUtil.getViewText(this.getView(), R.id.measure_code))) {
                    ViewUtil.showShortToastResource(R.string.toast_code_required);
                    return false;
                } else if (FormatUtils.isBlank(ViewUtil.getViewText(this.getView(), R.id.quantity))) {
                    ViewUtil.showShortToastResource(R.string.toast_quantitiy_required);
                    return false;
                } else {
                    try {
                        // This only checks that the text parses. For example, "1.5" passes, while
                        // "1,5" throws NumberFormatException and shows toast_wrong_quantity.
                        Double.valueOf(ViewUtil.getViewText(this.getView(), R.id.quantity));
                        return true;
                    } catch (Exception ex) {
                        ViewUtil.showShortToastResource(R.string.toast_wrong_quantity);
                        return false;
                    }
                }
            } else {
                ViewUtil.showShortToastResource(R.string.toast_measure_abbreviation_already_used);
                return false;
            }
        }
    }

    @Override
    public final void showEntity(Entity entity, View v) {
        Measure measure = (Measure) entity;
        // Watching is switched off while text is set programmatically. It is turned back on only
        // when a measure was shown.
        if (this.inputHelper != null) {
            this.inputHelper.setWatching(false);
        }

        if (measure != null) {
            ViewUtil.setViewText(v, R.id.name, measure.name);
            ViewUtil.setViewText(v, R.id.measure_code, measure.code);
            ViewUtil.setViewText(v, R.id.measure_ref, measure.measure_ref);
            ViewUtil.setDecimalText(v, R.id.quantity, measure.quantity);
            ViewUtil.populateEnumSpinner(v, R.id.unit, this.getActivity(), UnitOfMeasure.class, measure.unit);
            // The code can be edited only for a new measure, whose id is still null.
            ViewUtil.setViewEnabled(v, R.id.measure_code, measure.id == null);
            if (this.inputHelper != null) {
                this.inputHelper.setWatching(true);
            }

        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.log(3, "MeasureDetailFragment", "onCreateView");
        View v = inflater.inflate(R.layout.fragment_measure_detail, container, false);
        // On a fresh creation the entity is shown. On recreation only the unit spinner is rebuilt,
        // from the code that onSaveInstanceState stored under "unit".
        if (savedInstanceState == null) {
            this.showEntity(this.entity, v);
        } else {
            ViewUtil.populateEnumSpinner(v, R.id.unit, this.getActivity(), (UnitOfMeasure.class), UnitOfMeasure.byCode.get(savedInstanceState.getString("unit")));
        }

        // The same condition as hasWriteRights. Failing either check disables the whole view tree.
        if (!PrinterSession.hasPermission2(SecurityArea.MEASURE) || !com.bumptech.glide.QueryHelpers.H("is_master_device")) {
            ViewUtil.disableViewTree(v, 0);
        }

        // Registered under "unit", the same key that the saved state uses.
        this.registerView(v.findViewById(R.id.unit), "unit");
        ((EditText) v.findViewById(R.id.measure_ref)).setFilters(new InputFilter[]{new LowercaseInputFilter()});
        return v;
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (this.inputHelper != null) {
            this.inputHelper.detach();
        }

    }

    @Override
    public final void onResume() {
        super.onResume();
        // getView is non-null here because onCreateView has already returned the layout.
        this.inputHelper = UppercaseWatcher.attach((EditText) this.getView().findViewById(R.id.measure_code), fieldMapper);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // The code of the selected unit is saved only when a unit is selected.
        UnitOfMeasure unit = (UnitOfMeasure) ViewUtil.getViewSelectedEnum(this.getView(), R.id.unit, UnitOfMeasure.class);
        if (unit != null) {
            outState.putString("unit", unit.code);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public final boolean hasWriteRights() {
        return PrinterSession.hasPermission2(SecurityArea.MEASURE) && com.bumptech.glide.QueryHelpers.H("is_master_device");
    }
}
