/*
 * Binds each ContactItem to a contact_list_item row that shows the first character of the name,
 * the full name, the number and the ringtone. A tap on a row's container is reported to the
 * ContactClickListener with the row's adapter position. The adapter reads the list passed to its
 * constructor directly, so the owner refreshes it by changing that list and calling
 * notifyDataSetChanged.
 */
package com.dalnetra.mp3cutter.mp3cutter.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnetra.mp3cutter.R;
import com.dalnetra.mp3cutter.mp3cutter.model.ContactItem;

import java.util.ArrayList;

public class ContactAdapter extends RecyclerView.Adapter {
    /**
     * The constructor replaces this initial empty list with the caller's list.
     */
    ArrayList<ContactItem> contacts = new ArrayList<>();
    Context context;
    ContactClickListener listener;

  

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every row comes from createHolder, so the cast to ContactViewHolder holds.
        ContactViewHolder contactViewHolder = (ContactViewHolder) holder;
        bindHolder(contactViewHolder, position);

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ContactViewHolder contactViewHolder = createHolder(parent, viewType);
        return contactViewHolder;

    }

    public ContactAdapter(Context context, ContactClickListener listener, ArrayList<ContactItem> contactList) {
        this.context = context;
        contacts = contactList;
        this.listener = listener;
    }

    public ContactViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_list_item, parent, false);
        return new ContactViewHolder(view);
    }

    public void bindHolder(ContactViewHolder holder, int position) {
        // The first character of the name is the row's initial; an empty name makes substring(0,
        // 1) throw.
        holder.initial.setText(contacts.get(position).getName().substring(0, 1));
        holder.contactName.setText(contacts.get(position).getName());
        holder.contactNumber.setText(contacts.get(position).getNumber());
        holder.contactRingtone.setText(contacts.get(position).getRingtone());
    }



    @Override
    public int getItemCount() {
        return contacts.size();
    }


    /**
     * Looks up the row views once when created; a click on the container reports the holder's
     * current adapter position.
     */
    class ContactViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        TextView initial, contactName, contactNumber, contactRingtone;

        ContactViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.contact);
            initial = itemView.findViewById(R.id.firstlatter);
            contactName = itemView.findViewById(R.id.contactname);
            contactNumber = itemView.findViewById(R.id.contactnumber);
            contactRingtone = itemView.findViewById(R.id.contactringtone);

            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition reflects any moves since binding; it returns -1 while the
                    // row has no position.
                    listener.onContactClick(getAdapterPosition());
                }
            });

        }
    }

    public interface ContactClickListener {
        void onContactClick(int position);

    }
}
