package app.protocol;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.adapters.DiffCallback;
import app.adapters.ItemComparator;

import app.config.ConfigStore;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;


public final class DiffHelper {

    /** Parses JSON text into its tree. */
    public static JsonElement parse(String json) {
        return JsonParser.parseString(json);
    }

    /** Sync turned off by the user (Montenegro) and not yet back on. */
    public static boolean isSyncTurnedOff() {
        return ConfigStore.getBooleanOrDefault("is_sync_turn_off", false);
    }

    /** Sync has been turned off for the hour it is turned off for. */
    public static boolean isSyncTurnOffDue() {
        Date turnedOff = ConfigStore.getDate("time_off_turn_off_sync");
        return isSyncTurnedOff() && (turnedOff == null || System.currentTimeMillis() - turnedOff.getTime() >= 60L * 60L * 1000L);
    }

    /** Turns sync back on (Montenegro) once the hour that it was turned off for is over. */
    public static void refreshProtocol() {
        if (isSyncTurnOffDue()) {
            ConfigStore.setBoolean("is_sync_turn_off", false, true);
            ConfigStore.setDate("time_off_turn_off_sync", new Date());
            ConfigStore.setLong(0L, "time_elapsed_since_sync_was_turned_off", true);
        }
    }

    /**
     * Brings a list adapter from oldList to newList: the rows that the comparator (an
     * ItemComparator, else a ContentComparator) finds changed are updated, inserted or removed,
     * and oldList then holds what newList holds.
     */
    @SuppressWarnings("unchecked")
    public static void applyDiff(RecyclerView.Adapter<?> adapter, List oldList, List newList, Object comparator) {
        ArrayList latest = new ArrayList(newList);
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffCallback(new ArrayList(oldList), latest, comparator, comparator instanceof ItemComparator ? 0 : 1));
        oldList.clear();
        oldList.addAll(latest);
        diff.dispatchUpdatesTo(adapter);
    }

    public static void dispatchDiff(RecyclerView.Adapter<?> adapter, List oldList, List newList, Object comparator) {
        applyDiff(adapter, oldList, newList, comparator);
    }

    public static void dispatchUpdates(RecyclerView.Adapter<?> adapter, List oldList, List newList, Object comparator) {
        applyDiff(adapter, oldList, newList, comparator);
    }

    public static void updateItems(RecyclerView.Adapter<?> adapter, List oldList, List newList, Object comparator) {
        applyDiff(adapter, oldList, newList, comparator);
    }

    public static void updateData(RecyclerView.Adapter<?> adapter, List oldList, List newList, Object comparator) {
        applyDiff(adapter, oldList, newList, comparator);
    }

    public static void dispatchChanges(RecyclerView.Adapter<?> adapter, List oldList, Object newList, Object comparator) {
        applyDiff(adapter, oldList, (List) newList, comparator);
    }

    public static ColorStateList getColorStateList(Context context, int resId) {
        return AppCompatResources.getColorStateList(context, resId);
    }

    public static Drawable getDrawable(Context context, int resId) {
        return AppCompatResources.getDrawable(context, resId);
    }
}
