/*
 * Paints a sticky section header over the RecyclerView after its rows are drawn. On each draw it
 * asks the StickyHeaderInterface which header the top visible row belongs to, inflates, binds,
 * measures and lays out a fresh view for it, then finds the row under the header's bottom edge. If
 * that row is itself a header, the canvas is shifted up so the incoming header seems to push the
 * old one out.
 */
package com.dranodex.scosche.rhythmsync;

import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the header of the top item's section over the list, so it sticks at the top; the next
 * section's header pushes it up as it arrives.
 */
public class HeaderItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Supplies the section structure and binds the header views; the decoration keeps no other
     * state between draws.
     */
    private final StickyHeaderInterface listener;

    public HeaderItemDecoration(RecyclerView recyclerView, StickyHeaderInterface listener) {
        this.listener = listener;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        // Child 0 is the top visible row, so an empty list draws no header.
        View topChild = parent.getChildAt(0);
        if (topChild == null) {
            return;
        }
        int topChildPosition = parent.getChildAdapterPosition(topChild);
        // A child with no adapter position, as while the adapter is changing, draws nothing for
        // that frame.
        if (topChildPosition == RecyclerView.NO_POSITION) {
            return;
        }
        View header = getHeaderViewForItem(topChildPosition, parent);
        // The header is laid out at 0, so its bottom equals its height; this finds the row
        // overlapping the header's lower edge.
        View childInContact = getChildInContact(parent, header.getBottom());
        c.save();
        if (childInContact != null && listener.isHeader(parent.getChildAdapterPosition(childInContact))) {
            // Example: a 60 px header with an incoming header row whose top is at 40 px is shifted
            // by -20, so the old header's bottom meets the new one's top.
            c.translate(0, childInContact.getTop() - header.getHeight());
        }
        header.draw(c);
        c.restore();
    }

    View getHeaderViewForItem(int itemPosition, RecyclerView parent) {
        int headerPosition = listener.getHeaderPositionForItem(itemPosition);
        // A new view is inflated on each draw; passing parent without attaching gives it layout
        // params from the list without adding it as a child.
        View header = LayoutInflater.from(parent.getContext()).inflate(listener.getHeaderLayout(headerPosition), parent, false);
        listener.bindHeaderData(header, headerPosition);
        // Width is fixed to the list's width and height left open up to the list's height;
        // getChildMeasureSpec then takes off the padding and applies the header's own layout
        // params.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
        ViewGroup.LayoutParams params = header.getLayoutParams();
        header.measure(ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), params.width),
                ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), params.height));
        // Laying the view out at 0,0 lets onDrawOver draw it at the canvas origin and use
        // getBottom as its height.
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        return header;
    }

    private View getChildInContact(RecyclerView parent, int contactPoint) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // A row matches when the contact point lies in [top, bottom); the first match in child
            // order is returned, or null if none spans it.
            if (child.getBottom() > contactPoint && child.getTop() <= contactPoint) {
                return child;
            }
        }
        return null;
    }

    public interface StickyHeaderInterface {

        /** The position of the header of the item's section. */
        int getHeaderPositionForItem(int itemPosition);

        /** The layout the header at headerPosition is drawn with. */
        int getHeaderLayout(int headerPosition);

        /** Fills the header view with the header at headerPosition. */
        void bindHeaderData(View header, int headerPosition);

        boolean isHeader(int itemPosition);
    }
}
