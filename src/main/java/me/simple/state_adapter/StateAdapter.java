/*
 * Wraps another RecyclerView adapter and forwards count, view types, holder creation and binding
 * to it while mState is STATE_NONE. showEmpty or showError switch it to one item of type
 * TYPE_STATE. That item's holder is a FrameLayout given to a DefaultStateView, which inflates the
 * matching layout on bind.
 */
package me.simple.state_adapter;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Shows the wrapped adapter's items until a state is shown; from then on a single item holds the
 * state view. While no state is shown, the wrapped adapter's data changes are passed on.
 */
public class StateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int STATE_NONE = 0;
    private static final int STATE_EMPTY = 1;
    private static final int STATE_ERROR = 2;
    /**
     * View type of the state item; chosen to stay clear of the wrapped adapter's types.
     */
    private static final int TYPE_STATE = Integer.MIN_VALUE;

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter;
    private final IStateView mStateView = new DefaultStateView();
    private int mState = STATE_NONE;

    @SuppressWarnings("unchecked")
    private StateAdapter(RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {
        // The cast is unchecked; it holds because every holder handed back to mAdapter was created
        // by mAdapter itself.
        mAdapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) adapter;
        // Only onChanged is overridden, so of the wrapped adapter's notifications only
        // notifyDataSetChanged is passed on, and only while no state is shown.
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (mState == STATE_NONE) notifyDataSetChanged();
            }
        });
    }

    public static StateAdapter wrap(RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {
        return new StateAdapter(adapter);
    }

    public void showEmpty() {
        mState = STATE_EMPTY;
        notifyDataSetChanged();
    }

    public void showError() {
        mState = STATE_ERROR;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mState == STATE_NONE ? mAdapter.getItemCount() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        return mState == STATE_NONE ? mAdapter.getItemViewType(position) : TYPE_STATE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType != TYPE_STATE) return mAdapter.onCreateViewHolder(parent, viewType);
        // The state item fills the list's width, across every column of a grid.
        FrameLayout frame = new FrameLayout(parent.getContext());
        // The parent given to onCreateViewHolder is the RecyclerView, and its layout manager makes
        // params of its own kind, which is what lets a staggered grid's item be marked full span.
        RecyclerView.LayoutParams params = ((RecyclerView) parent).getLayoutManager().generateLayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (params instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) params).setFullSpan(true);
        }
        frame.setLayoutParams(params);
        // The single DefaultStateView is pointed at the newest state frame, so the show calls made
        // on bind fill that frame.
        mStateView.onCreate(frame);
        return new RecyclerView.ViewHolder(frame) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() != TYPE_STATE) {
            mAdapter.onBindViewHolder(holder, position);
        } else if (mState == STATE_EMPTY) {
            mStateView.showEmpty();
        } else {
            mStateView.showError();
        }
    }
}
