/*
 * Shows products, each wrapped as a ProductStock, in a RecyclerView. The caller chooses the item
 * layout and a display mode that decides whether the thumbnail, the icon or neither shows a
 * picture. onCreateViewHolder inflates the layout into a ProductViewHolder. onBindViewHolder
 * colors and fills the row, loads the picture through Glide and, when showStock is set, marks low
 * or missing stock. onViewRecycled clears image requests. The adapter keeps the list it is given
 * rather than a copy, and refreshList passes a snapshot taken at construction, together with that
 * live list, to DiffHelper.applyDiff.
 */
package app.product;

import androidx.recyclerview.widget.RecyclerView;

import app.document.scan.ActionClickListener2;
import app.printer.CommandBuilder;
import app.protocol.DiffHelper;
import app.util.FormatUtils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.enums.ViewMode;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;

import eu.ralsaren.pantheonra.entity.Product;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import si.a1.blagajna.R;

public final class ProductListAdapter extends RecyclerView.Adapter {
    public final int layoutResId;
    public final boolean showStock;
    /**
     * The caller's own list; every element must be a ProductStock, since onBindViewHolder casts
     * it.
     */
    public final List items;
    /**
     * A separate list filled with the constructor's products; within this class only refreshList
     * reads it.
     */
    public final ArrayList selectedItems;
    public final ViewMode displayMode;

    public ProductSelectionListener listener;

    public ProductListAdapter(ArrayList products, int layoutResId, boolean showStock, ViewMode displayMode) {
        this.selectedItems = new ArrayList();
        this.items = products;
        this.layoutResId = layoutResId;
        this.showStock = showStock;
        // A null display mode falls back to LIST.
        this.displayMode = displayMode == null ? ViewMode.LIST : displayMode;
        ArrayList copy = this.selectedItems;
        copy.addAll(products);
    }

    /**
     * With no file, the view's Glide request is cleared before the camera placeholder is set, so
     * an earlier load cannot replace the placeholder later.
     */
    public static void loadPicture(ImageView target, File file, RequestOptions options) {
        if (file == null) {
            Glide.with(target).clear(target);
            target.setImageResource(R.drawable.ic_camera);
            return;
        }
        Glide.with(target).load(file).apply(options).into(target);
    }

    /**
     * Wraps each Product in a new ProductStock, in a list presized to the input; an element that
     * is not a Product makes the cast throw.
     */
    public static ArrayList wrapProducts(ArrayList products) {
        ArrayList result = new ArrayList(products.size());
        for (Object obj : products) {
            Product p = (Product) obj;
            result.add(new ProductStock(p));
        }
        return result;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ProductViewHolder pvh = (ProductViewHolder) holder;
        ProductStock ps = (ProductStock) items.get(position);
        pvh.item = ps;

        View itemView = pvh.itemView;
        View noStockView = pvh.noStockView;
        View lowStockView = pvh.lowStockView;
        ImageView iconView = pvh.iconView;
        ImageView thumbnailView = pvh.thumbnailView;

        Context ctx = itemView.getContext();
        // Every bind first resets the background and text colors, because holders are reused and a
        // row last bound as out of stock would otherwise keep its grey.
        int resId = R.color.telekom_light_blue;
        resId = ctx.getColor(resId);
        itemView.setBackgroundColor(resId);

        TextView nameView = pvh.nameView;
        String colorStr = "#FFFFFF";
        int color = Color.parseColor(colorStr);
        nameView.setTextColor(color);

        TextView priceView = pvh.priceView;
        // priceView is null when the chosen layout has no price_with_tax view.
        if (priceView != null) {
            priceView.setTextColor(Color.parseColor(colorStr));
        }

        String name = pvh.item.product.name;
        nameView.setText(name);

        if (priceView != null) {
            String priceText = FormatUtils.formatMoney(pvh.item.product.price_with_tax);
            priceView.setText(priceText);
        }

        Product p = pvh.item.product;
        File pictureFile = p.getPictureFile();

        // Pictures are sized to 144 by 144 pixels and center-cropped, with no animation.
        RequestOptions finalOptions = new RequestOptions().override(144, 144)
                .transform(new CenterCrop()).dontAnimate();

        ViewMode mode = ViewMode.THUMB;
        ViewMode displayMode = this.displayMode;
        // The thumbnail shows only in THUMB mode; otherwise its request is cleared and the view
        // hidden, so a reused row shows no old image.
        if (displayMode == mode && thumbnailView != null) {
            thumbnailView.setVisibility(View.VISIBLE);
            loadPicture(thumbnailView, pictureFile, finalOptions);
        } else if (thumbnailView != null) {
            Glide.with(thumbnailView).clear(thumbnailView);
            thumbnailView.setVisibility(View.GONE);
        }

        // mode is reassigned to ICONS here, and the grey-out check further down compares against
        // this value.
        mode = ViewMode.ICONS;
        if (displayMode == mode && iconView != null) {
            iconView.setVisibility(View.VISIBLE);
            loadPicture(iconView, pictureFile, finalOptions);
        } else if (iconView != null) {
            Glide.with(iconView).clear(iconView);
            iconView.setVisibility(View.GONE);
        }

        // Both stock markers are hidden first, so a reused row drops the markers of its earlier
        // item.
        if (lowStockView != null) {
            lowStockView.setVisibility(View.GONE);
        }

        if (noStockView != null) {
            noStockView.setVisibility(View.GONE);
        }

        // Out of stock is checked first, so a row that is out of stock never shows the low-stock
        // marker as well.
        if (showStock) {
            if (pvh.item.isOutOfStock()) {
                if (noStockView != null) {
                    noStockView.setVisibility(View.VISIBLE);
                }

                // Out-of-stock items are greyed out except in icon mode
                if (displayMode != mode) {
                    resId = R.color.pantheon_light_grey;
                    resId = itemView.getContext().getColor(resId);
                    itemView.setBackgroundColor(resId);

                    colorStr = "#999999";
                    color = Color.parseColor(colorStr);
                    nameView.setTextColor(color);

                    if (priceView != null) {
                        color = Color.parseColor(colorStr);
                        priceView.setTextColor(color);
                    }
                }
            } else if (pvh.item.isBelowMinStock() && lowStockView != null) {
                lowStockView.setVisibility(View.VISIBLE);
            }
        }

        // A new click listener is set on every bind, replacing the one left by the holder's
        // previous item.
        View.OnClickListener listenerObj = new ActionClickListener2(this, pvh, 2);
        itemView.setOnClickListener(listenerObj);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        int layoutId = layoutResId;
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView adds the item view itself.
        View itemView = inflater.inflate(layoutId, parent, false);
        ProductViewHolder holder = new ProductViewHolder(itemView);
        return holder;
    }

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder holder) {
        ProductViewHolder pvh = (ProductViewHolder) holder;
        ImageView thumbnailView = pvh.thumbnailView;
        ImageView iconView = pvh.iconView;

        RequestManager mgr;
        // Clearing both image views lets no request for an earlier item finish on the reused view.
        if (thumbnailView != null) {
            mgr = Glide.with(thumbnailView);
            thumbnailView = pvh.thumbnailView;
            mgr.clear(thumbnailView);
        }

        if (iconView != null) {
            mgr = Glide.with(iconView);
            mgr.clear(iconView);
        }
    }

    /**
     * Call after the list passed to the constructor has changed so the shown rows follow it.
     */
    public final void refreshList() {
        CommandBuilder builder = new CommandBuilder(26);
        DiffHelper.applyDiff(this, selectedItems, items, builder);
    }
}
