/*
 * Implements ContactAdapterFactory on the ContactsContract phone data table, querying through the
 * content resolver of AppSettings.context.
 */
package com.evvirel.core;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.ContactsContract;

import com.evvirel.model.Contact;

public class ContactBook20 implements ContactAdapterFactory {
		/**
		 * getContactByName reads values by position, index 1 for the number and index 2 for the
		 * display name, so this order must be kept.
		 */
		private static final String PEOPLE_PROJECTION[] =
		     new String[] {
				 ContactsContract.CommonDataKinds.Phone._ID,
				 ContactsContract.CommonDataKinds.Phone.NUMBER,
		         ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
		     };
		
		/**
		 * Matches display names with SQL LIKE on the escaped name. No wildcards are added, so the
		 * name must match a whole display name, and SQLite compares ASCII letters without regard
		 * to case. Only the first matching row is used, and the result is null when nothing
		 * matches or that row has no number.
		 */
		public Contact getContactByName( String name ) {
			Contact ret = null;
			final StringBuilder buffer = new StringBuilder();
    		buffer.append(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME).append(" LIKE ");
    		DatabaseUtils.appendEscapedSQLString(buffer, name );

    		Cursor c = AppSettings.context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PEOPLE_PROJECTION, buffer.toString(), null, null );
    		if( c != null && c.getCount() > 0 ) {
    			c.moveToFirst();
    			ret = new Contact();
    			ret.name = c.getString(2);
    			ret.number = c.getString(1);    			
    			
    			if( ret.number == null ) ret = null;
    		}
			return ret;
		}
		
		public String getNumber( Cursor c ) {
			String number = null;
			// The cursor passed in must be positioned on a row that has the phone _ID column, such
			// as a row from the picker result. That id is then used to query the number again.
			String contactId = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
			Cursor phones = AppSettings.context.getContentResolver().query( 
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
					null, 
					ContactsContract.CommonDataKinds.Phone._ID + " = " + contactId, 
					null, 
					null);
			// When no phone row has that id, the method returns null.
			if( phones.moveToFirst() ) {
				number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			}
			return number;
		}

		public Intent getPickIntent() {
			Intent pick = new Intent(Intent.ACTION_PICK);
			// Restricting the type to phone entries makes the picker return phone rows, which is
			// what getNumber expects.
			pick.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
			return pick;
		}
		
		public Intent getCreateIntent( String name ) {
			Intent intent = new Intent(Intent.ACTION_INSERT);
			intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
			intent.putExtra(ContactsContract.Intents.Insert.NAME, name ); 
			return intent;
		}
	}
