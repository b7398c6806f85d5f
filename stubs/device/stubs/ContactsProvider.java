/*
 * Stand-in (stubs/) for the device's Contacts provider (authority "com.android.contacts"):
 * contacts with a display name and a custom ringtone.
 */
package stubs;

public class ContactsProvider extends TableProvider {

    @Override
    protected String[] schema() {
        // Only a contacts table exists here; the device's provider has many more.
        return new String[]{
                "CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, custom_ringtone TEXT)",
        };
    }
}
