/*
 * Lists the contacts held in AudioRepository.contacts and lets the user give one of them a
 * ringtone. Tapping a row records its index, opens the system ringtone picker with request code 1,
 * and shows an interstitial ad if one is loaded. When the picker returns OK, the picked URI goes
 * to AudioRepository.loadRingtoneInfo. The contact is then found by phone number, and its custom
 * ringtone column is written from AudioRepository.ringtoneName. The shared contact list is
 * reloaded afterwards so the rows show the new value.
 */
package com.dalnetra.mp3cutter.mp3cutter.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.dalnetra.mp3cutter.R;
import com.dalnetra.mp3cutter.mp3cutter.adapter.ContactAdapter;
import com.dalnetra.mp3cutter.mp3cutter.util.AudioRepository;

public class ContactSelectionActivity extends AppCompatActivity implements ContactAdapter.ContactClickListener {
    RecyclerView contactList;
    TextView noContactsView;
    ContactAdapter adapter;
    /**
     * Adapter position of the tapped row, read in onActivityResult to choose the contact to
     * update.
     */
    private int selectedIndex;

    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_selection);
        initAds(this);
        requestAd();
        TextView title = findViewById(R.id.actionbar_title);
        title.setText(getString(R.string.contactselection));

        contactList = findViewById(R.id.rvContactList);
        noContactsView = findViewById(R.id.noContactfound);
        contactList.setHasFixedSize(true);
        contactList.setLayoutManager(new LinearLayoutManager(this));
        // An empty list shows the "no contacts" view. The adapter is created only in the other
        // branch, and contact clicks can come only from its rows.
        if (AudioRepository.contacts.size() <= 0 && AudioRepository.contacts != null) {
            noContactsView.setVisibility(View.VISIBLE);
            contactList.setVisibility(View.GONE);
        } else {
            noContactsView.setVisibility(View.GONE);
            contactList.setVisibility(View.VISIBLE);
            // The adapter keeps a reference to AudioRepository.contacts rather than a copy, so
            // notifyDataSetChanged after the list is reloaded shows the new data.
            adapter = new ContactAdapter(this, this, AudioRepository.contacts);
            contactList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            contactList.invalidate();
        }


    }


    public void actionbarBack(View view) {
        // Closes this screen and returns to the previous one.
        finish();
    }

    @Override
    public void onContactClick(int position) {
     selectedIndex = position;
        // The picker shows the default entry, hides "silent" and lists ringtones only. Request
        // code 1 is what onActivityResult checks for.
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        startActivityForResult(intent, 1);
        // Called after the picker has been launched; it shows an ad only if one has already
        // loaded.
        showAd();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled picker or any other request code changes nothing and skips the reload below.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Uri pickedUri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // With no picked URI, no contact is updated, but the list is still reloaded.
            if (pickedUri != null) {
                AudioRepository.loadRingtoneInfo(this, pickedUri);
                Log.e("chmge R", " " + AudioRepository.ringtoneName);

                // PhoneLookup matches the stored number; its _ID and LOOKUP_KEY are combined by
                // getLookupUri into the URI that gets updated.
                Uri contactURI = Uri.withAppendedPath(
                        ContactsContract.PhoneLookup.CONTENT_FILTER_URI, AudioRepository.contacts.get(selectedIndex).getNumber());
                String[] projection = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY};
                Cursor cursor = getContentResolver().query(contactURI, projection, null, null, null);
                // The cursor is closed on both paths: by the finally block when a row matched, and
                // in the else branch when none did.
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        cursor.moveToFirst();
                        try {
                            final long id = cursor.getLong(0);
                            final String key = cursor.getString(1);

                            final Uri uri = ContactsContract.Contacts.getLookupUri(id, key);
                            if (uri == null) {
                                // Returning here also skips the list reload at the end of the
                                // method.
                                return;
                            } else {
                                final ContentValues values = new ContentValues(1);
                                // AudioRepository.ringtoneName is the value loadRingtoneInfo set
                                // from the picked URI.
                                values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, AudioRepository.ringtoneName);
                                getContentResolver().update(uri, values, null, null);
                            }
                        } finally {
                            cursor.close();
                        }
                    } else {
                        cursor.close();
                    }
                }
            }
            // The shared list is cleared and loaded again so the contact's new ringtone appears in
            // its row.
            AudioRepository.contacts.clear();
            AudioRepository.loadContacts(this);
            adapter.notifyDataSetChanged();

        }
    }


    @Override
    protected void onResume() {
        super.onResume();

    }


    /**
     * Only onAdClosed does work: it requests another ad so a later tap has one to show.
     */
    private void initAds(Context context) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getResources().getString(R.string.admob_inter));

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                requestAd();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }
        });

    }

    private void requestAd() {
        if (interstitialAd != null) {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }

    }

    /**
     * Shows the interstitial only when one has finished loading; otherwise the tap continues
     * without an ad.
     */
    private void showAd() {
        if (interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }

    }


}
