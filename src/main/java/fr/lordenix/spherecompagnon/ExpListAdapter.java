package fr.lordenix.spherecompagnon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import fr.lordenix.spherecompagnon.core.CompagnonRuntime;
import fr.lordenix.spherecompagnon.core.components.ExpSyncState;
import fr.lordenix.spherecompagnon.core.components.ExperienceReference;
import fr.lordenix.spherecompagnon.core.utils.FileUtil;
import fr.lordenix.spherecompagnon.core.utils.ResUtil;

import java.io.File;
import java.io.IOException;

/**
 * Manages the Experience Recycler View.
 */
public class ExpListAdapter extends RecyclerView.Adapter<ExpListAdapter.ExpListViewHolder> {

    private static final String TAG = "ExpListAdapter";

    ExpListAdapter() {}

    // Creates the viewHolder from the xml file explist_viewholder.xml
    @NonNull
    @Override
    public ExpListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        /*
        Creates a new view holder from the given parent (the explisted container).
         */
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.explist_viewholder, parent, false);
        // The position is looked up when the click happens, not when the view is created, so the
        // listener stays correct after the view is recycled for another item.
        itemView.setOnClickListener((v) -> {
            int pos = MainActivity.currentInstance().mRecView.getChildLayoutPosition(v);
            try {
                CompagnonRuntime.getInstance().getExperienceActionHandler().onPlay(pos);
            } catch (IOException e) {
                // onPlay declares IOException, which a click lambda cannot throw, so it is
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
        });

        return new ExpListViewHolder(itemView);
    }

    /**
     * Returns a new mutable ARGB_8888 copy in greyscale; the bitmap passed in is left as it was.
     */
    private Bitmap convertColorIntoBlackAndWhiteImage(Bitmap colorBitmap) {
        ColorMatrix colorMatrix = new ColorMatrix();
        // Saturation 0 turns every pixel into its grey level.
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(colorMatrix);
        Bitmap blackAndWhiteBitmap =
                colorBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setColorFilter(colorMatrixColorFilter);
        Canvas canvas = new Canvas(blackAndWhiteBitmap);
        Rect rect = new Rect(0, 0, colorBitmap.getWidth(), colorBitmap.getHeight());
        RectF rectF = new RectF(rect);
        // The 18dp corner radius is converted to pixels, e.g. density 2.0 gives 36px.
        float rx = 18 * MainActivity.currentInstance().getResources().getDisplayMetrics().density;
        canvas.drawRoundRect(rectF, rx, rx, paint);
        // The colour bitmap is drawn onto the copy through paint, which applies the greyscale
        // filter to it.
        canvas.drawBitmap(colorBitmap, 0, 0, paint);
        return blackAndWhiteBitmap;
    }

    // Modifies the view at the given position to change the text, url and so on.
    @Override
    public void onBindViewHolder(@NonNull ExpListViewHolder holder, int position) {
        // The listeners below capture this position and expRef, so they act on the item bound here
        // until the next bind.
        ExperienceReference expRef = CompagnonRuntime.getInstance().getRefContentProvider().get(position);
        holder.titleView.setText(expRef.getTitle());
        holder.url = expRef.getUrl();
        // Replaced on every bind, so a recycled view never keeps the previous item's menu.
        holder.itemView.setOnLongClickListener(unused -> {
            // Create the context menu and set the callbacks.
            int popupMenuLayout = expRef.getState().SHOULD_KEEP ? R.menu.explist_viewholder_menu_sync : R.menu.explist_viewholder_menu;

            MainActivity.currentInstance().showPopupMenu(holder.itemView, popupMenuLayout, item -> {
                int id = item.getItemId();
                if (id == R.id.menu_action_details) {
                    MainActivity.currentInstance().onDetails(position);
                    return false;
                } else if (id == R.id.menu_action_rename) {
                    MainActivity.currentInstance().onRename(position);
                } else if (id == R.id.menu_action_update) {
                    MainActivity.currentInstance().onUpdate(position);
                } else if (id == R.id.menu_action_delete) {
                    MainActivity.currentInstance().onDelete(position);
                } else {
                    return false;
                }
                return true;
            });

            // Consuming the long click keeps the plain click (play) from also firing.
            return true;
        });

        int stateDrawable;
        // In-progress states are tested before BLOCKING, so they always get the progress icon.
        if (expRef.getState() == ExpSyncState.DOWNLOADING || expRef.getState() == ExpSyncState.UPDATING || expRef.getState() == ExpSyncState.DL_AWAIT) {
            // If the state is in an action, then our state will be a clickable "cancel" button.
            stateDrawable = R.drawable.bookmark_progress;
        } else if (!expRef.getState().BLOCKING) {
            // Already synced: it is just an information icon that is clicked to get the menu.
            stateDrawable = R.drawable.bookmark_added;
        } else {
            // Else we can use this button to add the exp to the synced list.
            stateDrawable = R.drawable.bookmark_add;
        }

        holder.stateView.setBackground(ResUtil.getDrawable(stateDrawable));
        holder.stateView.setOnClickListener(v -> syncStateOnClick(v, expRef, position));

        if (expRef.getState() == ExpSyncState.DOWNLOADING) {
            holder.progressView.setVisibility(View.VISIBLE);
            // A negative progress means the amount done is unknown.
            holder.progressView.setIndeterminate(expRef.getProgress() < 0);
            // Progress counts finished files, e.g. 3 of 12 files gives 25 percent.
            holder.progressView.setProgress((int) ((float) expRef.getProgress() / expRef.getFiles().length * 100f), false);
        } else if (expRef.getState() == ExpSyncState.UPDATING || expRef.getState() == ExpSyncState.DL_AWAIT) {
            holder.progressView.setVisibility(View.VISIBLE);
            holder.progressView.setIndeterminate(true);
        } else {
            // INVISIBLE keeps the bar's layout space, unlike GONE.
            holder.progressView.setVisibility(View.INVISIBLE);
        }

        File thumbFile = FileUtil.getThumbnailPath(expRef.url);

        if (thumbFile.isFile()) {
            // The colour thumbnail is shown first and stays if the greyscale conversion below
            // fails.
            holder.thumbView.setImageURI(Uri.fromFile(thumbFile));
            // Clips the image to the view's outline.
            holder.thumbView.setClipToOutline(true);
            try {
                Bitmap colorBitmap = MediaStore.Images.Media.getBitmap(holder.itemView.getContext().getContentResolver(), Uri.fromFile(thumbFile));
                holder.thumbView.setImageBitmap(convertColorIntoBlackAndWhiteImage(colorBitmap));
            } catch (IOException ioException) {
                // Keep the colored thumbnail if it cannot be converted.
            }
            // Thumbnail, gradient and mask are always shown or hidden together.
            holder.thumbView.setVisibility(View.VISIBLE);
            holder.gradient.setVisibility(View.VISIBLE);
            holder.mask.setVisibility(View.VISIBLE);

        } else {
            holder.thumbView.setVisibility(View.GONE);
            holder.gradient.setVisibility(View.GONE);
            holder.mask.setVisibility(View.GONE);

        }
    }


    /**
     * Manages the press of the sync indicator at index [index].
     * Buttons can be different depending on the state of the experience.
     */
    private void syncStateOnClick(View button, ExperienceReference expRef, int index) {
        // Downloading or waiting items get a cancel popup, synced items a play/desync popup, and
        // the rest start a sync.
        if (expRef.getState() == ExpSyncState.DOWNLOADING || expRef.getState() == ExpSyncState.DL_AWAIT) {
            PopupMenu popup = new PopupMenu(MainActivity.currentInstance(), button);
            popup.setOnMenuItemClickListener((item) -> popupOnClick(item, index));
            popup.getMenuInflater().inflate(R.menu.explist_viewholder_popup_sync, popup.getMenu());
            popup.show();
        } else if (!expRef.getState().BLOCKING) {
            PopupMenu popup = new PopupMenu(MainActivity.currentInstance(), button);
            popup.setOnMenuItemClickListener((item) -> popupOnClick(item, index));
            popup.getMenuInflater().inflate(R.menu.explist_viewholder_popup, popup.getMenu());
            popup.show();
        } else {
            // Checks to see if we are in a non-updating state, this should have been prevented by the style.
            if (expRef.getState() != ExpSyncState.UPDATING) {
                CompagnonRuntime.getInstance().getExperienceActionHandler().onSync(index);
            } else {
                Log.w(TAG, "onBindViewHolder: tried to click on the state button but it is not allowed!");
            }
        }
    }

    /**
     * Returns true only for a known menu id; unknown ids are logged and left unhandled.
     */
    private boolean popupOnClick(MenuItem item, int index) {

        int id = item.getItemId();
        if (id == R.id.menu_action_play) {
            try {
                CompagnonRuntime.getInstance().getExperienceActionHandler().onPlay(index);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else if (id == R.id.menu_action_desync) {
            CompagnonRuntime.getInstance().getExperienceActionHandler().onDesync(index);
        } else if (id == R.id.menu_action_cancel) {
            CompagnonRuntime.getInstance().getExperienceActionHandler().onCancel(index);
        } else {
            Log.w(TAG, "popupOnClick: the ID of the menu do not correspond to something known: [" + item.getItemId() + "]");
            return false;
        }

        return true;
    }

    // Gets the length of the list
    @Override
    public int getItemCount() {
        // Must read the same provider as onBindViewHolder so positions stay within range.
        return CompagnonRuntime.getInstance().getRefContentProvider().length();
    }


    /* <Scroll view holder class>
    Describes each element that will be in the recycler view.

    Has a constructor that will init the objects.
     */
    public static class ExpListViewHolder extends RecyclerView.ViewHolder {

        /**
         * Set on each bind and read through getUrl.
         */
        private String url;

        public View itemView;
        private final TextView titleView;
        private final ImageView thumbView;

        private final View gradient;
        private final View mask;

        // Layers used for swipe delete
        public View foreground, background, trashButton;

        // Here we can change the ui elements, like change image colors, or change text.
        private final ImageButton stateView;
        private final ProgressBar progressView;

        ExpListViewHolder(View expViewHolder) {
            super(expViewHolder);
            // This field shadows the ViewHolder's own itemView; both hold the same view.
            this.itemView = expViewHolder;
            this.titleView = itemView.findViewById(R.id.explist_viewholder_title);
            this.thumbView = itemView.findViewById(R.id.explist_viewholder_thumbnail);

            this.gradient = itemView.findViewById(R.id.top_gradient_background_removable);
            this.mask = itemView.findViewById(R.id.top_background_removable);

            this.stateView = itemView.findViewById(R.id.explist_viewholder_state);
            this.progressView = itemView.findViewById(R.id.explist_viewholder_progress);
            this.background = itemView.findViewById(R.id.backgroundLayout);
            this.foreground = itemView.findViewById(R.id.swappableLayout);
            this.trashButton = itemView.findViewById(R.id.trash_button);
        }

        public String getUrl() {
            return url;
        }
    }
}
