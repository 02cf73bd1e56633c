// Stand-in for the support library's android.support.v7.util.DiffUtil: finds the longest common subsequence of
// the old and new lists (items compared with areItemsTheSame) and dispatches the removals, insertions and content
// changes that turn the old list into the new one. A moved item comes out as a removal and an insertion.
package android.support.v7.util;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class DiffUtil {

    public abstract static class Callback {
        public abstract int getOldListSize();

        public abstract int getNewListSize();

        public abstract boolean areItemsTheSame(int oldItemPosition, int newItemPosition);

        public abstract boolean areContentsTheSame(int oldItemPosition, int newItemPosition);
    }

    private static final int REMOVE = 0;
    private static final int INSERT = 1;
    private static final int CHANGE = 2;

    public static DiffResult calculateDiff(Callback callback) {
        int oldSize = callback.getOldListSize();
        int newSize = callback.getNewListSize();
        // common[i][j]: length of the longest common subsequence of old[i..] and new[j..]
        int[][] common = new int[oldSize + 1][newSize + 1];
        for (int i = oldSize - 1; i >= 0; i--) {
            for (int j = newSize - 1; j >= 0; j--) {
                common[i][j] = callback.areItemsTheSame(i, j)
                        ? common[i + 1][j + 1] + 1 : Math.max(common[i + 1][j], common[i][j + 1]);
            }
        }
        // Walked from the front; dispatched from the back, so the positions of earlier items stay valid.
        List<int[]> updates = new ArrayList<>();
        int i = 0;
        int j = 0;
        while (i < oldSize || j < newSize) {
            if (i < oldSize && j < newSize && callback.areItemsTheSame(i, j)) {
                if (!callback.areContentsTheSame(i, j)) {
                    updates.add(new int[] {CHANGE, i});
                }
                i++;
                j++;
            } else if (j < newSize && (i == oldSize || common[i][j + 1] >= common[i + 1][j])) {
                // inserted before old item i, that is at position i once the items behind it are done
                updates.add(new int[] {INSERT, i});
                j++;
            } else {
                updates.add(new int[] {REMOVE, i});
                i++;
            }
        }
        return new DiffResult(updates);
    }

    public static class DiffResult {
        private final List<int[]> mUpdates;

        DiffResult(List<int[]> updates) {
            mUpdates = updates;
        }

        public void dispatchUpdatesTo(ListUpdateCallback callback) {
            for (int k = mUpdates.size() - 1; k >= 0; k--) {
                int[] update = mUpdates.get(k);
                if (update[0] == REMOVE) {
                    // One call per item with count 1, whereas the library batches neighbouring
                    // items into one range.
                    callback.onRemoved(update[1], 1);
                } else if (update[0] == INSERT) {
                    callback.onInserted(update[1], 1);
                } else {
                    callback.onChanged(update[1], 1, null);
                }
            }
        }

        public void dispatchUpdatesTo(final RecyclerView.Adapter adapter) {
            dispatchUpdatesTo(new ListUpdateCallback() {
                @Override
                public void onInserted(int position, int count) {
                    adapter.notifyItemRangeInserted(position, count);
                }

                @Override
                public void onRemoved(int position, int count) {
                    adapter.notifyItemRangeRemoved(position, count);
                }

                @Override
                public void onMoved(int fromPosition, int toPosition) {
                    adapter.notifyItemMoved(fromPosition, toPosition);
                }

                @Override
                public void onChanged(int position, int count, Object payload) {
                    adapter.notifyItemRangeChanged(position, count, payload);
                }
            });
        }
    }
}
