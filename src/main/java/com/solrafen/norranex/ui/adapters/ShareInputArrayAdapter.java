/*
 * Shows a list of shared values as cards in a RecyclerView, each card carrying a remove button.
 * getItemViewType maps each value's class to a number, and onCreateViewHolder turns that number
 * into a holder subclass. Each subclass inflates its own content into the container of a common
 * card layout. Removal runs from the holder's click handler through a listener set by the adapter,
 * which deletes the entry from the backing list in place and notifies the RecyclerView.
 */
package com.solrafen.norranex.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.common.DrawableUtils;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.AudioPlayer;
import com.solrafen.norranex.config.themes.ControlTheme;
import com.solrafen.norranex.ui.view.SAudioPLayerView;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.values.SAudioValue;
import com.solrafen.norranex.values.SFileValue;
import com.solrafen.norranex.values.SImageValue;
import com.solrafen.norranex.values.SValue;
import com.solrafen.norranex.values.SVideoValue;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ShareInputArrayAdapter extends RecyclerView.Adapter<ShareInputArrayAdapter.ShareItemViewHolder> {

    /**
     * Tag used for log output, including when no app can play a video.
     */
    public static final String TAG = ShareInputArrayAdapter.class.getSimpleName();

    /**
     * Held by reference, so removals made here also change the caller's list, and getItems hands
     * back this same list.
     */
    private List<SValue> shareItemsList;

    public ShareInputArrayAdapter(List<SValue> shareItemsList) {
        this.shareItemsList = shareItemsList;
    }

    @Override
    public ShareItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Every view type starts from the same card layout. The parent is passed only for layout
        // params, and attachToRoot is false because the RecyclerView attaches the view itself.
        final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.share_item_layout, viewGroup, false);
        final ShareItemViewHolder viewHolder;
        // default comes before case 0, so an unknown view type falls through to the text holder.
        switch (i) {
            default:
            case 0:
                viewHolder = new TextItemViewHolder(view);
                break;
            case 1:
                viewHolder = new ImageItemViewHolder(view);
                break;
            case 2:
                viewHolder = new VideoItemViewHolder(view);
                break;
            case 3:
                viewHolder = new AudioItemViewHolder(view);
                break;
        }
        // The position comes from getAdapterPosition at click time, so it indexes the current list
        // even after earlier rows were removed.
        viewHolder.setOnItemRemoveListener(new ShareItemViewHolder.onItemRemoveListener() {
            @Override
            public void onItemRemove(int position) {
                shareItemsList.remove(position);
                notifyItemRemoved(position);
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ShareItemViewHolder shareItemViewHolder, int i) {
        // The holder picked for this row's view type casts the value to the class it expects, so
        // the mapping in getItemViewType must agree with onCreateViewHolder.
        shareItemViewHolder.bind(shareItemsList.get(i));
    }

    @Override
    public int getItemCount() {
        return shareItemsList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Values are checked in the order image, video, audio. For example, an SAudioValue gives 3
        // and an AudioItemViewHolder, and any other SValue gives 0 and is shown as text. A value
        // that is both an SImageValue and an SVideoValue would get 1.
        int value = 0;
        SValue item = shareItemsList.get(position);
        if (item instanceof SImageValue) {
            value = 1;
        } else if (item instanceof SVideoValue) {
            value = 2;
        } else if (item instanceof SAudioValue) {
            value = 3;
        }
        return value;
    }

    public List<SValue> getItems() {
        return shareItemsList;
    }

    /**
     * A null list counts as empty here.
     */
    public boolean isEmpty() {
        return shareItemsList == null || shareItemsList.isEmpty();
    }

    /**
     * Base holder that finds the card, its content container and the remove button. Subclasses add
     * their content through inflateView or getContainer.
     */
    abstract static class ShareItemViewHolder extends RecyclerView.ViewHolder {

        private CardView cardView;
        private ViewGroup container;
        private ImageButton removeItemButton;
        private onItemRemoveListener onItemRemoveListener;

        public ShareItemViewHolder(View view) {
            super(view);
            cardView = (CardView) view.findViewById(R.id.root_card_view);
            container = (ViewGroup) view.findViewById(R.id.item_container);
            removeItemButton = (ImageButton) view.findViewById(R.id.remove_button);

            // The tint is applied once per holder in the constructor, not on each bind. The
            // button's background, when present, gets the same colour.
            removeItemButton.setColorFilter(
                    NorranexApplication.getAppTheme().getListHeaderColor(),
                    PorterDuff.Mode.SRC_IN);
            if (removeItemButton.getBackground() != null) {
                removeItemButton.getBackground().setColorFilter(
                        NorranexApplication.getAppTheme().getListHeaderColor(),
                        PorterDuff.Mode.SRC_IN);
            }
        }

        public void setOnItemRemoveListener(onItemRemoveListener onItemRemoveListener) {
            this.onItemRemoveListener = onItemRemoveListener;
        }

        /**
         * itemView is passed as the parent only so the layout params resolve, but the view is
         * added to the inner container. The root of the inflated layout is returned, and it is
         * appended after any content already there.
         */
        protected View inflateView(int resourceId) {
            final View contentView = LayoutInflater.from(itemView.getContext()).inflate(resourceId, (ViewGroup) itemView, false);
            container.addView(contentView);
            return contentView;
        }

        protected ViewGroup getContainer() {
            return container;
        }

        /**
         * Subclasses must call this first. It resets the card colour and the remove handler on
         * every bind because holders are recycled.
         */
        public void bind(SValue value) {
            final View.OnClickListener onRemoveClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int position = getAdapterPosition();
                    // NO_POSITION is skipped, so a click on a row that is already being removed or
                    // laid out does nothing.
                    if (onItemRemoveListener != null && position != RecyclerView.NO_POSITION) {
                        onItemRemoveListener.onItemRemove(position);
                    }
                }
            };
            final int cardBackgroundColor = NorranexApplication.getAppTheme().getListBackgroundColor();
            cardView.setCardBackgroundColor(cardBackgroundColor);
            removeItemButton.setOnClickListener(onRemoveClickListener);
        }

        interface onItemRemoveListener {
            public void onItemRemove(int position);
        }
    }

    static class TextItemViewHolder extends ShareItemViewHolder {

        private TextView shareItemValue;

        public TextItemViewHolder(View view) {
            super(view);
            // The root of share_text_item is cast straight to a TextView.
            shareItemValue = (TextView) inflateView(R.layout.share_text_item);
            final Config config = NorranexApplication.getConfig();
            final float initTextSize = config.getInitTextSize();
            final Typeface appTypeFace = StylingUtils.getAppTypeFace();
            // The size is in raw pixels: the configured initial size times the scale. For example,
            // 14 × 1.5 gives 21 px.
            shareItemValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (initTextSize * config.getScale()));
            shareItemValue.setTextColor(NorranexApplication.getAppTheme().getListHeaderColor());
            shareItemValue.setTypeface(appTypeFace);
        }

        @Override
        public void bind(SValue value) {
            super.bind(value);
            // The text comes from the value's toString.
            shareItemValue.setText(value.toString());
        }
    }

    static class ImageItemViewHolder extends ShareItemViewHolder {

        /**
         * Built once for the class and shared by every image and video holder.
         */
        private static final DisplayImageOptions nonCacheOptions = DrawableUtils.getDisplayOptions(false);
        protected ImageView shareItemPhoto;

        public ImageItemViewHolder(View view) {
            super(view);
            shareItemPhoto = (ImageView) inflateView(R.layout.share_image_item).findViewById(R.id.share_item_photo);
        }

        /**
         * Hook overridden by the video holder so it shows a thumbnail instead of the file itself.
         */
        protected String getImagePath(SFileValue fileValue) {
            return fileValue.getPath();
        }

        @Override
        public void bind(SValue value) {
            super.bind(value);
            // The value must be an SFileValue. For a video row, getImagePath returns the
            // thumbnail.
            ImageLoader.getInstance().displayImage(getImagePath((SFileValue) value), shareItemPhoto, nonCacheOptions);
        }
    }

    /**
     * Extends the image holder, so its card holds the photo layout followed by the video layout
     * with the play button.
     */
    static class VideoItemViewHolder extends ImageItemViewHolder {

        private ImageButton playButton;

        public VideoItemViewHolder(View view) {
            super(view);
            // This is the second inflateView call, so the video content is placed after the image
            // content in the container.
            playButton = (ImageButton) inflateView(R.layout.share_video_item).findViewById(R.id.play_button);
        }

        @Override
        protected String getImagePath(SFileValue fileValue) {
            return ((SVideoValue) fileValue).getThumbnail();
        }

        @Override
        public void bind(SValue value) {
            super.bind(value);
            // Captured as final for the click handler. The handler is replaced on each bind, so it
            // always plays the value now shown.
            final SVideoValue videoValue = (SVideoValue) value;
            playButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    Context context = itemView.getContext();
                    Intent shareIntent = new Intent(Intent.ACTION_VIEW);

                    Uri fileUri = Uri.parse(videoValue.getPath());
                    if (StringUtils.isEmpty(fileUri.getScheme())) {
                        fileUri = FileUtils.convertUriForFileProvider(context, new File(videoValue.getPath()));
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    shareIntent.setDataAndType(fileUri, "video/*");
                    // Checking resolveActivity first avoids an ActivityNotFoundException. When
                    // nothing can handle the intent, the user sees a toast instead.
                    if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(shareIntent);
                    } else {
                        final String message = "No applications to share a message found on device";
                        Log.e(TAG, message);
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    static class AudioItemViewHolder extends ShareItemViewHolder {

        private SAudioPLayerView playerView;

        public AudioItemViewHolder(View view) {
            super(view);
            // All audio holders share one player control from the app config, looked up by id and
            // cast to AudioPlayer.
            AudioPlayer audioPlayer = (AudioPlayer) NorranexApplication.getConfig().getControlById("audio-player");
            // A colour theme is set only when the control has none, so the first audio holder
            // created sets it and later ones reuse it. It is the app's button theme, made
            // translucent and given the list header text colour.
            if (audioPlayer.getColorTheme() == null) {
                ControlTheme playerTheme = NorranexApplication.getAppTheme().getButtonTheme();
                playerTheme.setTranslucent(true);
                playerTheme.setTextColor(NorranexApplication.getAppTheme().getListHeaderColor());
                audioPlayer.setColorTheme(playerTheme);
            }

            // The player view is built in code rather than inflated, then added full width to the
            // card's container.
            playerView = SAudioPLayerView.createView(view.getContext(), audioPlayer);
            playerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            getContainer().addView(playerView);
        }

        @Override
        public void bind(SValue value) {
            super.bind(value);
            // Tagged with the adapter position at bind time, so the tag changes as the holder is
            // recycled.
            playerView.setTag(getAdapterPosition());
            playerView.setValue((SAudioValue) value);
        }
    }
}
