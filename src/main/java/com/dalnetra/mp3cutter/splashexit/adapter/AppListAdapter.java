/*
 * Grid adapter that shows each AppItem as a card holding its name and an icon loaded by Glide;
 * tapping a card opens the item's link with ACTION_VIEW. The list is kept by reference, so
 * ExitActivity refills it and then sets a new adapter. Each cell is sized to a third of the screen
 * width.
 */
package com.dalnetra.mp3cutter.splashexit.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dalnetra.mp3cutter.R;
import com.dalnetra.mp3cutter.splashexit.model.AppItem;

import java.util.ArrayList;

public class AppListAdapter extends BaseAdapter {

	private Activity activity;
	private static LayoutInflater inflater = null;
	ArrayList<AppItem> items = new ArrayList<AppItem>();
	int width;

	static class ListItemHolder {
		public CardView card;
		ImageView logo;
		TextView name;
	}

	public AppListAdapter(Activity a, ArrayList<AppItem> items) {
		this.activity = a;
		this.items = items;
		inflater = (LayoutInflater) activity
				.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		// Returns the position as an Integer, not the AppItem, so callers of getItem get back an
		// index.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ListItemHolder holder = null;
		width = activity.getResources().getDisplayMetrics().widthPixels;
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.list_appstore_back, parent, false);
			// A third of the screen width per cell, e.g. 1080 px gives 360 px, set only when the
			// view is first inflated.
			convertView.setLayoutParams(new ViewGroup.LayoutParams(width / 3,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			holder = new ListItemHolder();
			holder.card = convertView.findViewById(R.id.card_view1);
			holder.logo = convertView.findViewById(R.id.imgLogo);
			holder.name = convertView.findViewById(R.id.txtName);

			// The holder is stored as the view's tag, so recycled views skip the findViewById
			// lookups.
			convertView.setTag(holder);
		} else {
			// the getTag returns the viewHolder object set as a tag to the view
			holder = (ListItemHolder) convertView.getTag();
		}

		// Name, icon and listener are all set on every call, because a recycled view still shows
		// the previous item.
		holder.name.setText(items.get(position).getName());
		
		Glide.with(activity)
				.load(items.get(position).getIconLink()).placeholder(R.mipmap.ic_launcher)
				.into(holder.logo);

		// The listener is replaced on each bind, so it always uses this call's position.
		holder.card.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					activity.startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse(items.get(position).getLink())));
				} catch (ActivityNotFoundException anfe) {
					// ActivityNotFoundException means no app can handle the link's Uri, and a
					// toast is shown instead of crashing.
					Toast.makeText(activity, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
				}
			}
		});
		System.gc();

		return convertView;
	}
}
