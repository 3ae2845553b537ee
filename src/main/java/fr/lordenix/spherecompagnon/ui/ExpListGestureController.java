/*
 * Drives swipe-to-delete on the experience list as an ItemTouchHelper callback. Only left swipes
 * are enabled, and a completed one passes the item's adapter position to the runtime's experience
 * action handler. While the item is drawn, only the holder's foreground view is moved, which
 * uncovers the background behind it. The trash button in that background is resized and
 * repositioned on every frame.
 */
package fr.lordenix.spherecompagnon.ui;

import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import fr.lordenix.spherecompagnon.ExpListAdapter;
import fr.lordenix.spherecompagnon.core.CompagnonRuntime;

public class ExpListGestureController extends ItemTouchHelper.Callback {

    private static final String TAG = "ExpListGestureController";

    public ExpListGestureController() {
        // NOOP
    }


    @Override
    public int getMovementFlags (RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag flags are 0, so no drag ever starts, and onMove's return value is never consulted.
        return makeMovementFlags(0, ItemTouchHelper.LEFT);
    }

    @Override
    public boolean onMove (RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return true;
    }


    @Override // ===== SWIPE =====
    public void onSwiped (@NonNull RecyclerView.ViewHolder viewHolder, int dir) {
        // The position can be RecyclerView.NO_POSITION (-1) when the holder's binding is out of
        // date; it is passed on unchanged.
        int pos = viewHolder.getBindingAdapterPosition();

        // LEFT is the only swipe direction enabled in getMovementFlags.
        if (dir == ItemTouchHelper.LEFT) {
            CompagnonRuntime.getInstance().getExperienceActionHandler().onDelete(pos);
        }
    }


    @Override // ===== DRAW =====
    public void clearView (RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The cast assumes every holder in the list is an ExpListViewHolder; resetting only the
        // foreground matches onChildDraw moving only the foreground.
        final View foreground = ((ExpListAdapter.ExpListViewHolder) viewHolder).foreground;

        getDefaultUIUtil().clearView(foreground);
    }


    @Override
    public void onChildDraw (Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                             float dX, float dY, int actionState, boolean isCurrentlyActive) {
        ExpListAdapter.ExpListViewHolder vh = (ExpListAdapter.ExpListViewHolder) viewHolder;
        final View foreground;
        final View background;

        foreground = vh.foreground;
        background = vh.background;


        // ===== COMPUTE FIGURES =====
        final int DP80 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,
                background.getResources().getDisplayMetrics());
        final int DP20 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                background.getResources().getDisplayMetrics());
        // The width in pixels, taken from the laid-out background bounds.
        final int backgroundWidth = background.getRight() - background.getLeft();
        // Lift equals atan(4° in radians) times the width: atan(0.0698) ≈ 0.0697, so a 1080 px
        // wide row gives about 75 px.
        final int offsetY = (int) (Math.atan(Math.toRadians(4)) * backgroundWidth);

        // An 80dp square, vertically centred, 20dp from the right edge and lifted by offsetY. These
        // params are rebuilt on every draw frame.
        final ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(DP80, DP80);
                              lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                              lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                              lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                              // At density 2.75, DP80 is 220 px and DP20 is 55 px; the button then
                              // sits 55 px from the right edge and about 75 px above centre.
                              lp.bottomMargin = offsetY;
                              lp.rightMargin = DP20;
        vh.trashButton.setLayoutParams(lp);

        // ===== DRAW FIGURES =====
        getDefaultUIUtil().onDraw(c, recyclerView, foreground, dX, dY, actionState, isCurrentlyActive);
    }



}
