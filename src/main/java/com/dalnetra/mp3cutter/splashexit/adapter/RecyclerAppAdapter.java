/*
 * RecyclerView version of the app-card list, showing each AppItem's name and a Glide icon loaded
 * as a center-cropped bitmap. Tapping a card opens the item's link with ACTION_VIEW. Holders are
 * created by createHolder and filled by bindViewHolder. The click listener is attached once per
 * holder, and it looks up the item when the card is tapped.
 */
package com.dalnetra.mp3cutter.splashexit.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dalnetra.mp3cutter.R;
import com.dalnetra.mp3cutter.splashexit.model.AppItem;

import java.util.ArrayList;

public class RecyclerAppAdapter extends RecyclerView.Adapter {

    Context context;
    LayoutInflater inflater;
    ArrayList<AppItem> items = new ArrayList<AppItem>();

    /**
     * Reassigned on every createHolder call, so it refers only to the last view inflated.
     */
    View itemView;

    public RecyclerAppAdapter(Context con, ArrayList<AppItem> items) {
        context = con;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The cast holds because createHolder is the only source of holders for this adapter.
        bindViewHolder((AppItemHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public AppItemHolder createHolder(ViewGroup parent, int viewType) {

        itemView = inflater.inflate(R.layout.list_appstore_main, parent, false);

        AppItemHolder holder = new AppItemHolder(itemView);

        return holder;

    }

    public void bindViewHolder(AppItemHolder holder, int position) {

        holder.name.setText(items.get(position).getName());
        // The launcher icon is shown as a placeholder until Glide delivers the bitmap, and the
        // bitmap is then center-cropped into the view.
        Glide.with(context).load(items.get(position).getIconLink()).asBitmap().centerCrop()
                .placeholder(R.mipmap.ic_launcher).into(holder.logo);

    }

    class AppItemHolder extends RecyclerView.ViewHolder {

        TextView name;
        ImageView logo;
        CardView card;

        public AppItemHolder(View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.txtName);
            logo = itemView.findViewById(R.id.imgLogo);
            card = itemView.findViewById(R.id.card_view);

            // The listener is set once per holder and reads getAdapterPosition at click time, so
            // after recycling it opens the row the holder currently shows.
            card.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        context.startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(items.get(getAdapterPosition()).getLink())));

                    } catch (ActivityNotFoundException anfe) {
                        // ActivityNotFoundException means no app can handle the link's Uri, and a
                        // toast is shown instead.
                        Toast.makeText(context, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

}
