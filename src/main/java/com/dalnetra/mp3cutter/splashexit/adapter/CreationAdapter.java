/*
 * RecyclerView adapter over audio file paths, where each row shows the file name, cover art,
 * duration and size and has play, share and delete actions. The path list is held by reference,
 * and its owner edits it and calls notifyDataSetChanged. Metadata is read at bind time through a
 * MediaMetadataRetriever, and each action reports the row's bound position back through
 * CreationListener.
 */
package com.dalnetra.mp3cutter.splashexit.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnetra.mp3cutter.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class CreationAdapter extends RecyclerView.Adapter {

    /**
     * Each callback gets the row position captured at bind time, which indexes into the paths
     * list.
     */
    public interface CreationListener {
        void onItemClick(int pos);

        void onShareClick(int pos);

        void onDeleteClick(int pos);
    }

    CreationListener listener;
    ArrayList<String> paths;

    Context context;

    public CreationAdapter(Context context, CreationListener listener, ArrayList<String> paths) {
        this.context = context;
        this.listener = listener;
        this.paths = paths;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createHolder(parent, viewType);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder is the only source of holders for this adapter.
        bindViewHolder((CreationHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    class CreationHolder extends RecyclerView.ViewHolder {
        RelativeLayout row;
        CircleImageView image;
        TextView title, size, time;
        ImageView share, delete;

        CreationHolder(View view) {
            super(view);

            row = view.findViewById(R.id.rlright);

            image = view.findViewById(R.id.item_success_image);
            title = view.findViewById(R.id.item_success_title);
            size = view.findViewById(R.id.item_success_size);
            time = view.findViewById(R.id.item_success_time);

            share = view.findViewById(R.id.item_success_share);
            delete = view.findViewById(R.id.item_success_delete);

        }
    }

    public CreationHolder createHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_mycreation, parent, false);

        CreationHolder holder = new CreationHolder(view);

        return holder;
    }

    /**
     * Overwritten on every bind, so it refers only to the most recently bound file's retriever.
     */
    MediaMetadataRetriever retriever;

    @SuppressLint("DefaultLocale")
    public void bindViewHolder(CreationHolder holder, final int position) {
        // Every bind opens a new MediaMetadataRetriever on the file and reads its metadata on the
        // calling thread. The retriever is released once the embedded picture is read.
        File file = new File(paths.get(position));
        Uri uri = Uri.parse(String.valueOf(file));

        retriever = new MediaMetadataRetriever();
        if (uri != null) {
            retriever.setDataSource(context, uri);
        }

        String duration = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // The duration tag is a string of milliseconds. When present it must be numeric for
        // parseInt to succeed. A file without one shows "00:00".
        int timeInMillisec = duration == null ? 0 : Integer.parseInt(duration);

        Bitmap bmp = null;

        // The embedded picture (cover art) is decoded as image bytes. A file without one gives
        // null, the decode line throws, and the catch shows the default music drawable instead.
        try {
            byte[] encodeByte = retriever.getEmbeddedPicture();
            retriever.release();
            bmp = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
            holder.image.setImageBitmap(bmp);
            Log.e("imgbitmap", " " + bmp);
        } catch (Exception e) {
            Log.e("imgbitmap null", " " + e.getMessage());
            holder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.music));
        }

        holder.title.setText(file.getName());
        // Minutes, then the seconds left over, e.g. 125000 ms gives 2 minutes and 125 - 120 = 5
        // seconds, shown as "02:05". Durations of 100 minutes or more print three minute digits.
        holder.time.setText(String.format(
                "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(timeInMillisec),
                TimeUnit.MILLISECONDS.toSeconds(timeInMillisec)
                        - TimeUnit.MINUTES
                        .toSeconds(TimeUnit.MILLISECONDS
                                .toMinutes(timeInMillisec))));

        holder.size.setText(formatSize(file));

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The captured position stays correct only until the list changes, which is why
                // deletion is followed by a full rebind.
                listener.onItemClick(position);
            }
        });

        holder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onShareClick(position);
            }
        });

        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDeleteClick(position);
            }
        });
    }

    // size in MB, rounded to two decimals
    private String formatSize(File f) {
        // Bytes are divided by 1024 twice and rounded to hundredths, e.g. 1,234,567 bytes is
        // 1.1774 MB, then 117.74 rounds to 118, giving "1.18 MB". Trailing zeros drop, so
        // 3,670,016 bytes shows "3.5 MB".
        double mbsize = f.length() / 1024.0 / 1024.0;
        return Math.round(mbsize * 100.0) / 100.0 + " MB";
    }
}
