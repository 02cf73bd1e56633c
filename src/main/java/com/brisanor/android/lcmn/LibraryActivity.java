package com.brisanor.android.lcmn;

import android.content.Intent;

/**
 * The launcher. The new-issue notifications open it with "new_publication_available" and the
 * issue's "product-identifier", and the list then shows that issue.
 */
public class LibraryActivity extends AbstractLibraryActivity {

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);
        focusNewPublication();
    }

    @Override
    public void startupUI() {
        super.startupUI();

        focusNewPublication();
    }

    private void focusNewPublication() {
        if (getIntent().getBooleanExtra("new_publication_available", false)) {
            focusPublication(getIntent().getStringExtra("product-identifier"));
        }
    }
}
