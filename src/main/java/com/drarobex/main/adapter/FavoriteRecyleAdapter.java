/*
 * Shows favourite sites followed by one extra "add" cell: getItemCount is the list size plus one,
 * and the position past the end binds that cell. In normal mode a tap opens the site's URL in the
 * app. In edit mode delete icons show, and a tap removes the entry through FavoriteManager and
 * redraws the list. The add cell opens a dialog whose callback reloads the list from
 * FavoriteManager.
 */
package com.drarobex.main.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.abclvcha.main.R;
import com.drarobex.main.adapter.holder.FavoriteViewHolder;

import java.util.List;

import unnamed.VpnController;
import unnamed.AppUtils;
import unnamed.FavoriteManager;
import unnamed.FavoriteSite;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

public class FavoriteRecyleAdapter extends RecyclerView.Adapter<FavoriteViewHolder> {

    public Context context;

    /**
     * Each element is cast to FavoriteSite. Edit-mode removal goes through FavoriteManager and
     * does not touch this list, so a removed row disappears only if this list reflects the
     * manager's.
     */
    public List items;

    public boolean editMode = false;

    public FavoriteRecyleAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public void onBindViewHolder(@NonNull FavoriteViewHolder holder, final int position) {
        // Example: with 3 favourites the count is 4, positions 0 to 2 are sites and position 3 is
        // the add cell.
        if (position < items.size()) {
            final FavoriteSite item = (FavoriteSite) items.get(position);
            holder.titleText.setVisibility(View.VISIBLE);
            if (editMode) {
                holder.deleteIcon.setVisibility(View.VISIBLE);
            } else {
                holder.deleteIcon.setVisibility(View.INVISIBLE);
            }
            holder.titleText.setText(item.getTitle());
            // A blank icon URL uses the default image directly instead of starting a load; loaded
            // icons get 10dp rounded corners.
            if(!AppUtils.isBlank(item.getIconUrl())) {
                Glide.with(context)
                        .load(item.getIconUrl())
                        .placeholder(R.drawable.circle_default)
                        .apply(RequestOptions.bitmapTransform(new RoundedCorners(AppUtils.dpToPx(10))))
                        .into(holder.iconImage);
            } else {
                holder.iconImage.setImageResource(R.drawable.circle_default);
            }
            // The site is stored as the view's tag and read back from the clicked view.
            holder.itemView.setTag(item);
            holder.itemView.setOnClickListener(v -> {
                final FavoriteSite clicked = (FavoriteSite) v.getTag();
                if (!editMode) {
                    AppUtils.openUriInApp((Activity) context, clicked.getUrl(), null);
                } else {
                    // Removal uses the position captured at bind time; notifyDataSetChanged
                    // rebinds every row so the captured positions match the new list.
                    FavoriteManager.getInstance().remove(position);
                    notifyDataSetChanged();
                }
            });
        } else {
            // The add cell hides the title and delete icon in either mode and sets an
            // accessibility description in place of a title.
            holder.titleText.setVisibility(View.INVISIBLE);
            holder.deleteIcon.setVisibility(View.INVISIBLE);
            holder.iconImage.setImageResource(R.drawable.favorite_add_icon);
            holder.itemView.setContentDescription(VpnController.getString(R.string.app_add));
            holder.itemView.setOnClickListener(v -> VpnController.showFavoriteDialog(null, null, () -> {
                setItems(FavoriteManager.getInstance().getFavorites());
                notifyDataSetChanged();
            }));
        }
    }

    @NonNull
    @Override
    public FavoriteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FavoriteViewHolder(LayoutInflater.from(context).inflate(R.layout.favorite_website_list_item, parent, false));
    }

    @Override
    public int getItemCount() {
        // The extra 1 is the trailing add cell, so an empty list still shows one row.
        return items.size() + 1;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setItems(List items) {
        this.items = items;
    }

    /**
     * No notify call is made here, so the delete icons change only when rows are rebound.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }


}
