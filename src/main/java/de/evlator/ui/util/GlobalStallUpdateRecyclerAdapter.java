/*
 * Marks a RecyclerView as stalled in GlobalStallUpdateService while a fling is settling. The mark
 * is cleared when the scroll state changes or the adapter is detached.
 */
package de.evlator.ui.util;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.evlator.ui.GlobalStallUpdateService;

public abstract class GlobalStallUpdateRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private static ThreadLocal<RecyclerView.OnScrollListener> sOnScrollListener;

    @CallSuper
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        if (sOnScrollListener == null) {
            sOnScrollListener = new ThreadLocal<>();
        }

        RecyclerView.OnScrollListener onScrollListener = sOnScrollListener.get();

        // One listener per thread is created lazily and shared by every RecyclerView attached on
        // that thread, so it keeps no per-view state and takes the view from its callback
        // argument.
        if (onScrollListener == null) {

            sOnScrollListener.set(onScrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {

                    GlobalStallUpdateService.setStall(recyclerView, newState == RecyclerView.SCROLL_STATE_SETTLING);
                }
            });
        }

        recyclerView.addOnScrollListener(onScrollListener);
    }

    @CallSuper
    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        final RecyclerView.OnScrollListener onScrollListener = sOnScrollListener == null ? null : sOnScrollListener.get();

        if (onScrollListener != null) {

            recyclerView.removeOnScrollListener(onScrollListener);

            // Removing the listener mid-fling would leave the stall set, so it is cleared here.
            GlobalStallUpdateService.setStall(recyclerView, false);
        }
    }
}
