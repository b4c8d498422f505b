/*
 * Stand-in for the HorizontalWheel library (com.techdew.lib.HorizontalWheel), which no registry
 * here serves: the items of a wheel, each inflated from one layout with its text in one TextView.
 */
package com.techdew.lib.HorizontalWheel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ArrayWheelAdapter<T> {
    private final Context mContext;
    private final T[] mItems;
    private int mItemResource;
    private int mItemTextResource;

    public ArrayWheelAdapter(Context context, T[] items) {
        mContext = context;
        mItems = items;
    }

    public void setItemResource(int itemResource) {
        mItemResource = itemResource;
    }

    public void setItemTextResource(int itemTextResource) {
        mItemTextResource = itemTextResource;
    }

    int getItemsCount() {
        return mItems.length;
    }

    View getItem(int index, ViewGroup parent) {
        View item = LayoutInflater.from(mContext).inflate(mItemResource, parent, false);
        ((TextView) item.findViewById(mItemTextResource)).setText(String.valueOf(mItems[index]));
        return item;
    }
}
