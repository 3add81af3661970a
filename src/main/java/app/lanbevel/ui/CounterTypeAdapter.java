/*
 * Spinner adapter over LanbeVelType values whose text comes from string resources looked up by
 * name, with the enum's label as the fallback. The closed spinner and its drop-down rows both use
 * localize, and the closed view may wrap to two lines.
 */
package app.lanbevel.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.enums.LanbeVelType;

public final class CounterTypeAdapter extends ArrayAdapter<LanbeVelType> {
    /**
     * Supplies the activity that serves as the context for resource lookups.
     */
    public final LanbeVelRowBinder holder;

    public CounterTypeAdapter(LanbeVelRowBinder rowBinder, Context context, LanbeVelType[] list) {
        super(context, android.R.layout.simple_spinner_item, list);
        holder = rowBinder;
    }

    public final String localize(LanbeVelType type) {
        Context fbase = holder.activity;
        // A null item shows as an empty string.
        if (type == null) return "";
        Resources r = fbase.getResources();
        String resName = null;
        switch (type) {
            case YEARLY:
                resName = "enum_fiscalcountertype_yearly";
                break;
            case CONTINUE:
                resName = "enum_fiscalcountertype_continue";
                break;
            case START_NUMBER:
                resName = "enum_fiscalcountertype_startnumber";
                break;
        }
        // A type outside the three cases leaves resName null and falls through to the label.
        if (resName != null) {
            // getIdentifier returns 0 for a missing name, which also falls back to the label; a
            // failed lookup is logged and does the same.
            int resId = r.getIdentifier(resName, "string", fbase.getPackageName());
            if (resId != 0) try {
                return fbase.getString(resId);
            } catch (Resources.NotFoundException e) {
                Log.w("LanbeVelYears", "getLocalizedString resource not found, using default", e);
            }
        }
        return type.label;
    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = super.getDropDownView(position, convertView, parent);
        TextView tv = v.findViewById(android.R.id.text1);
        if (tv != null) {
            tv.setText(localize(this.getItem(position)));
        }
        return v;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        TextView tv = v.findViewById(android.R.id.text1);
        if (tv != null) {
            tv.setText(localize(this.getItem(position)));
            // A maximum of two lines lets a long localized name wrap in the closed spinner instead
            // of being cut to one line.
            tv.setSingleLine(false);
            tv.setMaxLines(2);
        }
        return v;
    }
}
