// Stand-in for BaseRecyclerViewAdapterHelper 2.x's com.chad.library.adapter.base.BaseQuickAdapter,
// written from this app's callers.
package com.chad.library.adapter.base;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A RecyclerView adapter over a list: each row is inflated from one layout and filled by
 * convert(). The adapter keeps the list it is given (not a copy), so addData and remove change the
 * caller's list too.
 *
 * Load more: once a listener is set, a footer row follows a non-empty list. When the footer comes
 * into view the listener is asked for more, once, until the caller answers with
 * loadMoreComplete (the footer may ask again), loadMoreFail (a tap on the footer asks again) or
 * loadMoreEnd (nothing more to load).
 */
public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {
	private static final int LOAD_MORE_VIEW = 0x00000222;
	private static final int STATUS_DEFAULT = 1;
	private static final int STATUS_LOADING = 2;
	private static final int STATUS_FAIL = 3;
	private static final int STATUS_END = 4;

	private final int mLayoutResId;
	protected List<T> mData;
	private OnItemClickListener mOnItemClickListener;
	private OnItemChildClickListener mOnItemChildClickListener;
	private RequestLoadMoreListener mRequestLoadMoreListener;
	private RecyclerView mRecyclerView;
	private int mLoadMoreStatus = STATUS_DEFAULT;

	public BaseQuickAdapter(int layoutResId, List<T> data) {
		mLayoutResId = layoutResId;
		mData = data == null ? new ArrayList<T>() : data;
	}

	protected abstract void convert(K helper, T item);

	@SuppressWarnings("unchecked")
	protected K createBaseViewHolder(View view) {
		return (K) new BaseViewHolder(view);
	}

	@Override
	public int getItemCount() {
		return mData.size() + (hasLoadMoreView() ? 1 : 0);
	}

	@Override
	public int getItemViewType(int position) {
		return position < mData.size() ? 0 : LOAD_MORE_VIEW;
	}

	@Override
	public K onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == LOAD_MORE_VIEW) {
			TextView footer = new TextView(parent.getContext());
			int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
			footer.setPadding(padding, padding, padding, padding);
			footer.setGravity(Gravity.CENTER);
			footer.setTextColor(Color.GRAY);
			footer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			footer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mLoadMoreStatus == STATUS_FAIL) {
						mLoadMoreStatus = STATUS_DEFAULT;
						notifyItemChanged(mData.size());
					}
				}
			});
			return createBaseViewHolder(footer);
		}
		View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutResId, parent, false);
		final K holder = createBaseViewHolder(view);
		holder.mAdapter = this;
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = holder.getAdapterPosition();
				if (mOnItemClickListener != null && position != RecyclerView.NO_POSITION) {
					mOnItemClickListener.onItemClick(BaseQuickAdapter.this, v, position);
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(K holder, int position) {
		if (getItemViewType(position) != LOAD_MORE_VIEW) {
			convert(holder, mData.get(position));
			return;
		}
		if (mLoadMoreStatus == STATUS_DEFAULT) {
			mLoadMoreStatus = STATUS_LOADING;
			// Asked after the bind, so the listener may change the adapter at once.
			mRecyclerView.post(new Runnable() {
				@Override
				public void run() {
					mRequestLoadMoreListener.onLoadMoreRequested();
				}
			});
		}
		TextView footer = (TextView) holder.itemView;
		if (mLoadMoreStatus == STATUS_FAIL) {
			footer.setText("加载失败，点击重试");
		} else if (mLoadMoreStatus == STATUS_END) {
			footer.setText("没有更多了");
		} else {
			footer.setText("正在加载...");
		}
	}

	private boolean hasLoadMoreView() {
		return mRequestLoadMoreListener != null && mData.size() > 0;
	}

	public void setOnLoadMoreListener(RequestLoadMoreListener requestLoadMoreListener, RecyclerView recyclerView) {
		boolean had = hasLoadMoreView();
		mRequestLoadMoreListener = requestLoadMoreListener;
		mRecyclerView = recyclerView;
		mLoadMoreStatus = STATUS_DEFAULT;
		if (!had && hasLoadMoreView()) {
			notifyItemInserted(mData.size());
		}
	}

	/** This page has been added; the footer may ask for the next one. */
	public void loadMoreComplete() {
		setLoadMoreStatus(STATUS_DEFAULT);
	}

	/** This page failed; the footer says so and asks again when tapped. */
	public void loadMoreFail() {
		setLoadMoreStatus(STATUS_FAIL);
	}

	/** There is nothing more to load; the footer says so. */
	public void loadMoreEnd() {
		setLoadMoreStatus(STATUS_END);
	}

	private void setLoadMoreStatus(int status) {
		mLoadMoreStatus = status;
		if (hasLoadMoreView()) {
			notifyItemChanged(mData.size());
		}
	}

	public void addData(List<T> newData) {
		int start = mData.size();
		mData.addAll(newData);
		if (start == 0 && hasLoadMoreView()) {
			notifyItemRangeInserted(0, newData.size() + 1);
		} else {
			notifyItemRangeInserted(start, newData.size());
		}
	}

	public void remove(int position) {
		mData.remove(position);
		if (mData.isEmpty() && mRequestLoadMoreListener != null) {
			// The footer goes with the last row.
			notifyItemRangeRemoved(position, 2);
		} else {
			notifyItemRemoved(position);
		}
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public void setOnItemChildClickListener(OnItemChildClickListener listener) {
		mOnItemChildClickListener = listener;
	}

	public OnItemChildClickListener getOnItemChildClickListener() {
		return mOnItemChildClickListener;
	}

	public interface OnItemClickListener {
		void onItemClick(BaseQuickAdapter adapter, View view, int position);
	}

	public interface OnItemChildClickListener {
		void onItemChildClick(BaseQuickAdapter adapter, View view, int position);
	}

	public interface RequestLoadMoreListener {
		void onLoadMoreRequested();
	}
}
