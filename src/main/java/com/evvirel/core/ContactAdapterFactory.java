/*
 * Abstracts contact lookups, phone number reads and the contact picking and creating intents.
 */
package com.evvirel.core;

import android.content.Intent;
import android.database.Cursor;

import com.evvirel.model.Contact;

public interface ContactAdapterFactory {
		Contact getContactByName( String name );
		String getNumber( Cursor cursor );
		Intent getPickIntent();
		Intent getCreateIntent( String name );
	}
