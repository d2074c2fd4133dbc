/*
 * Binds each MusicTrack to a music_list_item row: album art or a default image, title, artist,
 * duration as mm:ss and file size in MB. A tap on a row is forwarded to OnSongClickListener with
 * its adapter position. The list passed to the constructor is read directly, with no copy.
 */
package com.dalnetra.mp3cutter.mp3cutter.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnetra.mp3cutter.R;
import com.dalnetra.mp3cutter.mp3cutter.util.AudioRepository;
import com.dalnetra.mp3cutter.mp3cutter.model.MusicTrack;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class MusicAdapter extends RecyclerView.Adapter {
    ArrayList<MusicTrack> songs = new ArrayList<>();
    Context context;
    /**
     * Receives taps with the row's adapter position.
     */
    OnSongClickListener listener;

   

    @SuppressLint("DefaultLocale")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SongViewHolder songViewHolder = (SongViewHolder) holder;
        bindHolder(songViewHolder, position);

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SongViewHolder songViewHolder = createHolder(parent, viewType);
        return songViewHolder;

    }

    public MusicAdapter(Context context, OnSongClickListener listener, ArrayList<MusicTrack> musicList) {
        this.context = context;
        songs = musicList;
        this.listener = listener;
    }

    public SongViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.music_list_item, parent, false);
        return new SongViewHolder(view);
    }

    @SuppressLint("DefaultLocale")
    public void bindHolder(SongViewHolder holder, int position) {
        if (songs!=null || songs.get(position).getAlbumId()!=0) {
            String artPath = AudioRepository.getAlbumArt(context, songs.get(position).getAlbumId());
            // A null art path, or a path whose file does not exist, falls back to the music1
            // drawable.
            if (artPath != null && new File(artPath).exists()) {
                holder.albumArt.setImageBitmap(BitmapFactory.decodeFile(artPath));
            } else {
                holder.albumArt.setImageResource(R.drawable.music1);
            }
        }
        holder.title.setText(songs.get(position).getTitle());
        holder.artist.setText(songs.get(position).getArtist());
        if (songs.get(position).getDuration() != null) {
            if (!songs.get(position).getDuration().isEmpty()) {
                // The duration string is taken as milliseconds. Example: 215000 gives 3 minutes
                // and 215 - 180 = 35 seconds, so "03:35". Minutes are not wrapped into hours, so
                // 3900000 gives "65:00". A null or empty duration leaves the view's text as it
                // was.
                long duration = Long.parseLong(songs.get(position).getDuration());
                holder.duration.setText(String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(duration),
                        TimeUnit.MILLISECONDS.toSeconds(duration) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
                ));
            }
        }

        // The size is read from the file at the track's path; a file that does not exist has
        // length 0 and shows "0.0 MB".
        String fileSize = formatSize(new File(songs.get(position).getPath()));
        holder.size.setText(fileSize);
    }



    @Override
    public int getItemCount() {
        return songs.size();
    }


    class SongViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        CircleImageView albumArt;
        TextView title, artist, duration, size;

        SongViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.music);
            albumArt = itemView.findViewById(R.id.ablumart);
            title = itemView.findViewById(R.id.musicname);
            artist = itemView.findViewById(R.id.singer);
            duration = itemView.findViewById(R.id.musictime);
            size = itemView.findViewById(R.id.musicsize);

            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the holder's current adapter position, which is -1 while the row has
                    // no position.
                    listener.onSongClick(getAdapterPosition());
                }
            });

        }
    }

    public interface OnSongClickListener {
        void onSongClick(int position);
    }

    private String formatSize(File file) {
        // Bytes are divided by 1024 twice, then rounded to two decimals. Example: 3456789 bytes is
        // 3.2966, times 100 is 329.66, rounded to 330, divided by 100 is 3.3. Printing the double
        // drops trailing zeros, so the result is "3.3 MB", not "3.30 MB".
        double byteToMb = (double) file.length() / 1024 / 1024;

        byteToMb = (double) Math.round(byteToMb * 100) / 100;

        return byteToMb + " MB";


    }
}
