// Stand-in for the support library's android.support.v7.util.ListUpdateCallback: receives list changes.
package android.support.v7.util;

public interface ListUpdateCallback {

    void onInserted(int position, int count);

    void onRemoved(int position, int count);

    void onMoved(int fromPosition, int toPosition);

    void onChanged(int position, int count, Object payload);
}
