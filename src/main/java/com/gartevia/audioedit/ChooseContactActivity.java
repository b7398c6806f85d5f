/*
 * Shows every contact's display name, sorted by name, in a plain list. Tapping one writes the
 * Intent's data uri, as a string, into that contact's custom ringtone column, shows a confirmation
 * toast and closes. The caller must put the uri to assign in the Intent's data before starting
 * this screen.
 */
package com.gartevia.audioedit;

import android.app.ListActivity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.ubgwl.waqfu195.R;

/**
 * Lists the contacts by name; the one tapped gets the Intent's uri as its custom ringtone.
 */
public class ChooseContactActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The _ID column is needed as well as the name: the cursor adapter requires an _id column
        // and hands its value to clicks as the row's item id.
        Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                null, null, ContactsContract.Contacts.DISPLAY_NAME);
        setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, new int[]{android.R.id.text1}, 0));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Cursor c = (Cursor) getListAdapter().getItem(position);
        String name = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, getIntent().getData().toString());
        // The id passed to the click is that _ID value, so only the tapped contact's row is
        // updated.
        getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values,
                ContactsContract.Contacts._ID + "=?", new String[]{String.valueOf(id)});
        Toast.makeText(this, getString(R.string.contact_ringtone_set, name), Toast.LENGTH_SHORT).show();
        finish();
    }
}
