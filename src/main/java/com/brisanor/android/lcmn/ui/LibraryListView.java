/*
 * A ListView subclass in which each constructor calls init, and init does nothing, so it behaves
 * like a plain ListView unless a subclass overrides init.
 */
package com.brisanor.android.lcmn.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class LibraryListView extends ListView {
	
	public LibraryListView(Context context) {
		super(context);
		init(null, 0);
	}

	public LibraryListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public LibraryListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, 0);
	}
	
	protected void init(AttributeSet attrs, int defStyle) {
		
	}
	
}
