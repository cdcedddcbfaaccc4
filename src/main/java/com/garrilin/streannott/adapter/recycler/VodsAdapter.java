/*
 * Shows a row of VOD posters in a RecyclerView, with titles when the reseller allows them. Tapping
 * a poster checks access on the server for the VOD at that position in similarVods, then opens its
 * details in a way that depends on the host activity. In VodActivityPager the details fragment
 * replaces the list, from MainLayoutActivity a VodDetailsActivity is started, and inside
 * VodDetailsActivity the fragment is replaced with a de-duplicated, re-sorted similar list. D-pad
 * left and right on the RecyclerView move a tracked selection index and scroll to it.
 */
package com.garrilin.streannott.adapter.recycler;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.garrilin.streannott.R;
import com.garrilin.streannott.activity.MainLayoutActivity;
import com.garrilin.streannott.activity.VodActivityPager;
import com.garrilin.streannott.activity.VodDetailsActivity;
import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.fragment.VodDetailsFragment;
import com.garrilin.streannott.model.content.VideoOnDemand;
import com.garrilin.streannott.util.Logger;
import com.garrilin.streannott.util.SharedPreferencesHelper;
import com.garrilin.streannott.util.VodUitls;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class VodsAdapter extends RecyclerView.Adapter<VodsAdapter.ViewHolder> {

    /**
     * The list that taps index into; the second constructor lets it differ from vods.
     */
    private List<VideoOnDemand> similarVods;
    private List<VideoOnDemand> vods;
    private Context context;
    /**
     * The value "tvnews" opens details in the news frame of VodActivityPager; any other value uses
     * the VOD frame.
     */
    private String tag;
    /**
     * Read once, at construction, from the stored reseller.
     */
    private boolean showTitles;


    /**
     * Fetched lazily on the first bind.
     */
    Picasso picasso;
    /**
     * Index moved by the D-pad keys; it starts at 0 and is kept within 0 to getItemCount() minus
     * 1.
     */
    private int selectedItem;

    public VodsAdapter(Context context, List<VideoOnDemand> vods, String tag) {
        this.context = context;
        this.vods = vods;
        this.tag = tag;
        // The stored full reseller is dereferenced directly, so it must be present when the
        // adapter is built.
        showTitles = SharedPreferencesHelper.getFullReseller().isShowVodTitle();
        // A tap indexes similarVods with the row's position, so the row's own list serves as both.
        similarVods = vods;
    }

    public VodsAdapter(Context context, List<VideoOnDemand> vods, String tag, List<VideoOnDemand> similarVods) {
        this.context = context;
        this.vods = vods;
        this.tag = tag;
        showTitles = SharedPreferencesHelper.getFullReseller().isShowVodTitle();
        // The caller's similar list is used both for taps and for the next details screen inside
        // VodDetailsActivity.
        this.similarVods = similarVods;

    }

    @Override
    public VodsAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_vod, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        if (picasso == null) {
            picasso = Picasso.get();
        }

        // A recycled holder is cleared: a blank poster shows the placeholder colour, and a VOD
        // without info hides the title.
        final VideoOnDemand vod = vods.get(position);
        // A poster URL made only of whitespace counts as missing.
        if (vod.getPosterImage() != null && !vod.getPosterImage().trim().equals("")) {
            picasso.load(vod.getPosterImage()).error(R.color.transparent_black).placeholder(R.color.transparent_black).into(holder.item_vod_image);
        } else {
            // Cancelling the request keeps a load still pending from this holder's previous VOD
            // from landing in the recycled image.
            picasso.cancelRequest(holder.item_vod_image);
            holder.item_vod_image.setImageResource(R.color.transparent_black);
        }

        if (vod.getVideoOnDemandInfo() != null) {
            if (showTitles) {
                holder.item_vod_title.setText(vod.getVideoOnDemandInfo().getTitle());
                holder.item_vod_title.setVisibility(View.VISIBLE);
            }
        } else {
            holder.item_vod_title.setVisibility(View.GONE);
        }
    }

    /**
     * Indexes similarVods, not vods, with the clicked adapter position. Both lists must line up.
     */
    public void itemClick(int position) {
        VideoOnDemand vod = similarVods.get(position);

        // Sends the last logged-in profile id, or "" when there is none. The call runs on the io
        // scheduler and delivers on the main thread, because the result drives fragment
        // transactions and activity starts.
        AppController.getInstance().getApiInterface()
                .checkAccess(SharedPreferencesHelper.getFullAccessToken(), vod.getId(), "vod", SharedPreferencesHelper.getLastLoggedInAccountProfile() != null ? SharedPreferencesHelper.getLastLoggedInAccountProfile().getId() : "")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object -> {
                    if (object != null) {
                        // Only the "content" field of the response is parsed; a null response or
                        // null content leads to no navigation.
                        VideoOnDemand vodDetails = new Gson().fromJson(object.get("content"), VideoOnDemand.class);
                        if (vodDetails != null) {
                            try {
                                // Navigation depends on the context's type; a context that is none
                                // of these three activities does nothing.
                                if (context instanceof VodActivityPager) {
                                    FragmentTransaction transaction = ((VodActivityPager) context).getSupportFragmentManager().beginTransaction();
                                    if (tag.equals("tvnews")) {
                                        transaction.replace(R.id.news_root_frame, VodDetailsFragment.newInstance(vodDetails));
                                    } else {
                                        transaction.replace(R.id.vod_root_frame, VodDetailsFragment.newInstance(vodDetails));
                                    }
                                    // Apply the transaction
                                    transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                                    // The back stack entry lets Back return to the list the tap
                                    // came from.
                                    transaction.addToBackStack(null);
                                    transaction.commit();
                                } else if (context instanceof MainLayoutActivity) {
                                    Intent intent = new Intent(context, VodDetailsActivity.class);
                                    intent.putExtra("intentVod", vodDetails);
                                    context.startActivity(intent);
                                } else if (context instanceof VodDetailsActivity) {
                                    FragmentTransaction transaction = ((VodDetailsActivity) context).getSupportFragmentManager().beginTransaction();
                                    // similarVods itself is replaced with the de-duplicated,
                                    // re-sorted list, so later taps on this adapter index the new
                                    // order.
                                    similarVods = VodUitls.sortVods(VodUitls.uniqueList(similarVods), vodDetails);
                                    transaction.replace(R.id.activity_vod_details_fragment_wrapper, VodDetailsFragment.newInstance(vodDetails, similarVods));
                                    transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                                    transaction.addToBackStack(null);
                                    transaction.commit();
                                }
                            } catch (Exception e) {
                                // Any exception thrown while navigating is logged and does not
                                // reach the subscriber's error path.
                                Logger.logError("", e);
                            }
                        }
                    }
                }, throwable -> Toast.makeText(context, R.string.server_error_try_again, Toast.LENGTH_SHORT).show());
    }

    @Override
    public int getItemCount() {
        return vods.size();
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Only ACTION_DOWN events for the left and right D-pad keys are handled; other keys return
        // false and pass on.
        recyclerView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_RIGHT: {
                            return tryMoveSelection(layoutManager, recyclerView, 1);
                        }
                        case KeyEvent.KEYCODE_DPAD_LEFT: {
                            return tryMoveSelection(layoutManager, recyclerView, -1);
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * With selectedItem 0 and 5 items, a right press gives 1, redraws that row and scrolls to it.
     * A left press at 0 gives -1, which is out of range, so it returns false and the key goes on
     * to default handling.
     */
    private boolean tryMoveSelection(RecyclerView.LayoutManager lm, RecyclerView recyclerView, int direction) {
        int tryFocusItem = selectedItem + direction;

        // If still within valid bounds, move the selection, notify to redraw, and scroll
        if (tryFocusItem >= 0 && tryFocusItem < getItemCount()) {
            selectedItem = tryFocusItem;
            notifyItemChanged(selectedItem);
            lm.scrollToPosition(selectedItem);
            return true;
        }
        return false;
    }


    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView item_vod_image;
        private final TextView item_vod_title;

        public ViewHolder(View itemView) {
            super(itemView);

            item_vod_image = itemView.findViewById(R.id.item_vod_image);
            item_vod_title = itemView.findViewById(R.id.item_vod_title);

            // The poster, not the whole item, takes focus and clicks, so D-pad focus lands on the
            // image.
            item_vod_image.setFocusable(true);
            item_vod_image.setOnClickListener(this);
            item_vod_image.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // A 2-pixel padding on focus shows as a frame around the focused poster, and
                    // it is removed when focus leaves.
                    if (hasFocus)
                        item_vod_image.setPadding(2, 2, 2, 2);
                    else
                        item_vod_image.setPadding(0, 0, 0, 0);
                }
            });
        }

        @Override
        public void onClick(View v) {
            // getPosition() is the older RecyclerView position accessor. It is NO_POSITION while
            // the holder is being removed, and such a click is ignored.
            if (getPosition() != RecyclerView.NO_POSITION) {
                itemClick(getPosition());
            }
        }
    }
}
