/*
 * Feeds the merge panel's drag-and-drop list. Each Pair holds a caller-chosen Long key, used as
 * the stable item id the drag library tracks, and the SimpleAudioObject shown by its name. The
 * list lives in the base class's mItemList, which the library reorders as items are dragged, so
 * getAllAudioData read after a drag yields the files in the order shown.
 */
package com.gartevia.audioedit.adapter;

import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartevia.audioedit.model.SimpleAudioObject;
import com.ubgwl.waqfu195.R;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

/**
 * The merge panel's list: each item is a key and a file, in the order the user dragged them to.
 */
public class ItemAdapter extends DragItemAdapter<Pair<Long, SimpleAudioObject>, ItemAdapter.ViewHolder> {
    private final int mLayoutId;
    private final int mGrabHandleId;
    private final boolean mDragOnLongPress;

    public ItemAdapter(ArrayList<Pair<Long, SimpleAudioObject>> list, int layoutId, int grabHandleId,
                       boolean dragOnLongPress) {
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;
        setItemList(list);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The base call comes first so the library's own binding of the item is kept.
        super.onBindViewHolder(holder, position);
        holder.mName.setText(mItemList.get(position).second.getAudioName());
    }

    @Override
    public long getUniqueItemId(int position) {
        // Keys must differ between items; two equal keys would give two rows the same id.
        return mItemList.get(position).first;
    }

    /**
     * The files in the list's current order.
     */
    public ArrayList<SimpleAudioObject> getAllAudioData() {
        ArrayList<SimpleAudioObject> data = new ArrayList<>();
        for (Pair<Long, SimpleAudioObject> item : mItemList) {
            data.add(item.second);
        }
        return data;
    }

    /**
     * Not static: it reads the adapter's grab handle id and long-press setting to pass them to the
     * base holder.
     */
    class ViewHolder extends DragItemAdapter.ViewHolder {
        final TextView mName;

        ViewHolder(View itemView) {
            super(itemView, mGrabHandleId, mDragOnLongPress);
            mName = itemView.findViewById(R.id.audio_name);
        }
    }
}
