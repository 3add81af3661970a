package app.fenrator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertController$RecycleListView;

import app.bytes.ByteArrayResource;
import app.dialog.AppAlertDialog;
import app.dialog.DialogController;
import app.dialog.DialogItemAdapter;
import app.dialog.DialogParams;
import app.dialog.ItemClickListener;
import app.dialog.MultiChoiceAdapter;
import app.dialog.MultiChoiceClickListener;
import app.engine.PooledResource;
import app.holder.HolderItem;
import app.load.EncodeOptions;
import app.menu.MenuDialogListener;
import app.transcode.ResourceConverter;
import app.view.ViewAction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * payload and index mean different things per constructor. The pairs are dialog params with theme,
 * bottom sheet with target state, image format with quality, or holders with an index. Each method
 * casts payload, so call only the method that matches the constructor.
 */
public final class DialogHolder implements ViewAction, ResourceConverter {

    public final Object payload;
    public final int index;

    /**
     * Type 3 gives a one-element list holding null, with index 1. Any other type gives JPEG at
     * quality 100.
     */
    public DialogHolder(int type) {
        switch (type) {
            case 3:
                this.index = 1;
                this.payload = Collections.singletonList(null);
                return;
            default:
                // JPEG encoding at quality 100
                this.payload = Bitmap.CompressFormat.JPEG;
                this.index = 100;
                return;
        }
    }

    public DialogHolder(Object a, int b) {
        this.payload = a;
        this.index = b;
    }

    public DialogHolder(ArrayList a) {
        this.index = 0;
        this.payload = a;
    }

    public DialogHolder(Context context) {
        this(context, AppAlertDialog.resolveDialogTheme(context, 0));
    }

    /**
     * The context is wrapped with the resolved theme, while index keeps the raw b that
     * createDialog hands to AppAlertDialog.
     */
    public DialogHolder(Context context, int b) {
        this.payload = new DialogParams(new ContextThemeWrapper(context, AppAlertDialog.resolveDialogTheme(context, b)));
        this.index = b;
    }

    /**
     * A custom title view replaces both title and icon. Text and icon are also pushed into views
     * that already exist. -1 and -2 are the positive and negative button ids.
     */
    public AppAlertDialog createDialog() {
        DialogParams params = (DialogParams) this.payload;
        ContextThemeWrapper context = params.context;
        AppAlertDialog dialog = new AppAlertDialog(params.context, this.index);
        View view = params.customTitleView;
        DialogController controller = dialog.controller;
        if (view != null) {
            controller.customTitleView = view;
        } else {
            CharSequence title = params.title;
            if (title != null) {
                controller.title = title;
                TextView titleText = controller.titleView;
                if (titleText != null) {
                    titleText.setText(title);
                }
            }
            Drawable icon = params.icon;
            if (icon != null) {
                controller.icon = icon;
                ImageView iconView = controller.iconView;
                if (iconView != null) {
                    // 0 is View.VISIBLE, so a hidden icon view is shown.
                    iconView.setVisibility(0);
                    controller.iconView.setImageDrawable(icon);
                }
            }
        }

        String message = params.message;
        if (message != null) {
            controller.message = message;
            TextView textView = controller.messageView;
            if (textView != null) {
                textView.setText(message);
            }
        }

        CharSequence positiveButtonText = params.positiveButtonText;
        if (positiveButtonText != null) {
            controller.setButton(-1, positiveButtonText, params.positiveButtonListener);
        }
        CharSequence negativeButtonText = params.negativeButtonText;
        if (negativeButtonText != null) {
            controller.setButton(-2, negativeButtonText, params.negativeButtonListener);
        }
        if (params.items != null || params.adapter != null) {
            AlertController$RecycleListView alertController_RecycleListView = (AlertController$RecycleListView) params.inflater.inflate(controller.listLayout, null);
            ListAdapter listAdapter;
            // Multi-choice always builds its own adapter and ignores params.adapter. Otherwise a
            // supplied adapter wins over items.
            if (params.isMultiChoice) {
                listAdapter = new MultiChoiceAdapter(params, context, controller.multiChoiceItemLayout, params.items, alertController_RecycleListView);
            } else {
                int layout2 = params.isSingleChoice ? controller.singleChoiceItemLayout : controller.listItemLayout;
                listAdapter = params.adapter;
                if(listAdapter == null)
                    listAdapter =  new DialogItemAdapter(context, layout2, android.R.id.text1, params.items);
            }
            controller.adapter = listAdapter;
            controller.checkedItem = params.checkedItem;
            // onClickListener takes precedence, so a checkbox listener is used only when no click
            // listener is set.
            if (params.onClickListener != null) {
                alertController_RecycleListView.setOnItemClickListener(new ItemClickListener(params, controller));
            } else if (params.onCheckboxClickListener != null) {
                alertController_RecycleListView.setOnItemClickListener(new MultiChoiceClickListener(params, alertController_RecycleListView, controller));
            }

            if (params.isSingleChoice) {
                // Choice modes: 1 is single, 2 is multiple.
                alertController_RecycleListView.setChoiceMode(1);
            } else if (params.isMultiChoice) {
                alertController_RecycleListView.setChoiceMode(2);
            }
            controller.listView = alertController_RecycleListView;
        }

        // Every dialog built here is cancelable and closes on outside touch. Any cancel or dismiss
        // listener is cleared.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(null);
        dialog.setOnDismissListener(null);
        MenuDialogListener keyListener = params.onKeyListener;
        if (keyListener != null) {
            dialog.setOnKeyListener(keyListener);
        }
        return dialog;
    }

    /**
     * payload must be a BottomSheetBehavior, and index is the state to move to. The click is
     * always reported as handled.
     */
    @Override
    public boolean onClick(View view) {
        ((BottomSheetBehavior) this.payload).setState(this.index);
        return true;
    }

    /**
     * options is not used. The bitmap is compressed before recycling; recycling first would leave
     * nothing to compress.
     */
    @Override
    public PooledResource encodeBitmap(PooledResource resource, EncodeOptions options) {
        ByteArrayOutputStream bstream = new ByteArrayOutputStream();
        ((Bitmap) resource.get()).compress((Bitmap.CompressFormat) this.payload, this.index, bstream);
        resource.recycle();
        return new ByteArrayResource(bstream.toByteArray());
    }

    public DialogHolder(int index, HolderItem... holders) {
        this.index = index;
        this.payload = holders;
    }
}
