// Stand-in for the support library's android.support.v7.widget.SearchView: the framework SearchView, whose
// child layout (search bar > edit frame > plate > SearchAutoComplete, close button) is the one the reader styles.
package android.support.v7.widget;

import android.content.Context;

public class SearchView extends android.widget.SearchView {

    public SearchView(Context context) {
        super(context);
    }
}
