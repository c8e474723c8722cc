/*
 * Keeps a flow layout, one of its child views and that child's item, so that a click on the child
 * is passed, together with the clicked view, to COUIFlowLayout.onItemClick.
 */
package com.garberex.appcompat.searchhistory;

import android.view.View;

public final class FlowItemClickListener implements View.OnClickListener {
    public final COUIFlowLayout flowlayout;
    public final View child;
    public final COUIFlowLayout.Item item;

    public FlowItemClickListener(COUIFlowLayout flowlayout, View child, COUIFlowLayout.Item item) {
        this.flowlayout = flowlayout;
        this.child = child;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        COUIFlowLayout.onItemClick(this.flowlayout, this.child, this.item, view);
    }
}
