/*
 * Shows channels in a RecyclerView, with one item_channel_small row per Channel. Each row shows
 * the name, a logo loaded by Glide, and a premium badge. Tapping a row passes that Channel to the
 * listener. The adapter keeps the caller's list by reference, and updateChannels swaps in a new
 * list and redraws every row.
 */
package com.prisavio;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {

    /**
     * Held by reference, so a caller that changes this list directly must notify the adapter
     * itself.
     */
    private List<Channel> channelList;
    private OnChannelClickListener listener;

    public interface OnChannelClickListener {
        void onChannelClick(Channel channel);
    }

    public ChannelAdapter(List<Channel> channelList, OnChannelClickListener listener) {
        this.channelList = channelList;
        this.listener = listener;
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_channel_small, parent, false);
        return new ChannelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int position) {
        Channel channel = channelList.get(position);
        // The holder may be recycled from another position, so bind resets every view it touches,
        // including hiding the badge for non-premium channels.
        holder.bind(channel, listener);
    }

    @Override
    public int getItemCount() {
        return channelList.size();
    }

    public void updateChannels(List<Channel> newChannels) {
        this.channelList = newChannels;
        // Rebinds every visible row without item animations, and is needed because the count and
        // contents may both change.
        notifyDataSetChanged();
    }

    static class ChannelViewHolder extends RecyclerView.ViewHolder {
        private ImageView channelLogo;
        private TextView channelName;
        private View premiumBadge;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            channelLogo = itemView.findViewById(R.id.channelLogo);
            channelName = itemView.findViewById(R.id.channelName);
            premiumBadge = itemView.findViewById(R.id.premiumBadge);
        }

        public void bind(Channel channel, OnChannelClickListener listener) {
            channelName.setText(channel.getName());

            // Load channel logo with Glide
            Glide.with(itemView.getContext())
                    .load(channel.getLogoUrl())
                    .placeholder(R.drawable.placeholder_channel)
                    .error(R.drawable.error_channel)
                    .into(channelLogo);

            // Show/hide premium badge
            premiumBadge.setVisibility(channel.isPremium() ? View.VISIBLE : View.GONE);

            // Set click listener
            itemView.setOnClickListener(v -> {
                // A null listener makes taps do nothing. The lambda captures the channel bound at
                // this moment, and rebinding replaces it.
                if (listener != null) {
                    listener.onChannelClick(channel);
                }
            });
        }
    }
}
