/*
 * Builds and refreshes the list card views for stream items. getCardView inflates a tablet or
 * phone layout, then chooses between an image and a text layout. It colours the card for theme and
 * read state, sizes and places the title and description, calls updateCard for the age label and
 * tags the view with item id, read state and update time. cardNeedsRedraw compares that stored
 * read flag with the item's current state. loadCardImage runs after getCardView and starts the
 * card image and favicon downloads, skipping the card image when the view already shows it.
 * getDetailsView hands off to the Provider for the item's stream type.
 */
package com.fendelix.streams.providers;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendelix.downloadlib.DataRequest;
import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.URLBuilder;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.adapters.DetailsAdapterCallbackInterface;
import com.fendelix.streams.caches.CardCache;
import com.fendelix.streams.model.ImageInfo;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.util.DateUtils;
import com.fendelix.streams.widgets.UrlImageView;

import java.util.HashMap;
import java.util.Map;

public class ViewsProvider {

    /**
     * These are keys for View.setTag(int, Object), which needs application resource ids, so R.id
     * values are used. The item id, read flag and update time are stored under them.
     */
    public static final int TAG_ITEM_ID = R.id.tag_card_itemid;

    public static final int TAG_ITEM_POSITION = R.id.tag_card_position;

    public static final int TAG_ITEM_READ = R.id.tag_card_read;

    public static final int TAG_ITEM_UPDATE_TIMESTAMP = R.id.tag_card_updatetimestamp;

    private String theme = null;

    /**
     * Shared across every getCardView call on this provider, so each drawable resource is loaded
     * only once per card size.
     */
    private Map<String, Drawable> drawableCache;

    public ViewsProvider() {
        this.drawableCache = new HashMap<String, Drawable>(8);
    }

    /**
     * The key joins card size and resource id, for example "200/" followed by the id. A miss loads
     * the drawable through the given view's Resources and keeps it, and a hit returns the same
     * Drawable instance.
     */
    private Drawable getDrawableFromCache(int cardSize, int resource, View view) {
        String ident = new StringBuilder(String.valueOf(cardSize)).append("/").append(resource).toString();
        Drawable drawable = null;

        if (drawableCache.containsKey(ident)) {
            drawable = drawableCache.get(ident);
        } else {
            Resources resources = view.getResources();
            drawable = resources.getDrawable(resource);
            drawableCache.put(ident, drawable);
        }

        return drawable;
    }

    /**
     * Above density 1.4 the 16-unit base grows at half the rate of density: at 2.0 this gives
     * 16*1.5 = 24, and at 1.5 it gives 20. At 1.4 and below it scales fully, for example 16*1.0 =
     * 16.
     */
    private int getFavImageSize() {
        return (Settings.resDensity > 1.4 ? (int) (16 * (1.0 + (Settings.resDensity - 1.0) * .5)) : (int) (16 * Settings.resDensity));
    }

    /**
     * The returned view always comes from a fresh inflate, with its tags set for cardNeedsRedraw.
     * The card image tag is cleared so that a later loadCardImage fetches the image.
     */
    public View getCardView(AbstractBaseActivity activity, Stream stream, StreamItem streamItem,
            ViewGroup parent, boolean hideReadArticles) {
        View view = null;
        String cardImageURL = null;

        int cardSize = stream.getPrefsCardSize();
        View cardView = CardCache.getDeadCard(cardSize);

        // Reusing dead cards is disabled, a new card is always inflated
        if (false && cardView != null && cardView.getParent() == null) {
            view = cardView;
        } else {
            if (Settings.tablet)
                view = activity.getLayoutInflater().inflate(R.layout.card_tablet, parent, false);
            else
                view = activity.getLayoutInflater().inflate(R.layout.card_phone, parent, false);

            // Compact cards hide the favicon row
            if (cardSize == 100) {
                view.findViewById(R.id.card_faviconrow).setVisibility(View.GONE);
                if (!Settings.tablet) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) (view
                            .findViewById(R.id.card_summary).getLayoutParams());
                    layoutParams.bottomMargin = (int) (3 * Settings.resDensity);
                }
            }

            UrlImageView favImageView = (UrlImageView) view.findViewById(R.id.card_fav);
            // Only at densities above 1.4 is the favicon given an explicit square size. Otherwise
            // the layout's own size stays.
            if (Settings.resDensity > 1.4) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(getFavImageSize(), getFavImageSize());
                favImageView.setLayoutParams(layoutParams);
            }
        }

        // card UI elements
        View card = view.findViewById(R.id.card);
        ImageView topfilter = (ImageView) view.findViewById(R.id.card_topfilter);
        TextView summary = (TextView) view.findViewById(R.id.card_summary);
        TextView summary2 = (TextView) view.findViewById(R.id.card_summary2);
        LinearLayout summaryWrapper = (LinearLayout) view.findViewById(R.id.card_summary_wrapper);
        ImageView cardImageView = (ImageView) view.findViewById(R.id.card_image);

        // can this card show an image
        if (stream.getPrefsShowCardImages()) {
            // For social streams, if cards are 100px high or less, we always show the fav image
            // To normal cards, we don't pass through fav images
            if (stream.isSocial() && stream.getPrefsCardSize() <= 100 && streamItem.favImageUrl != null &&
                    !streamItem.favImageUrl.equals("")) {
                cardImageURL = streamItem.favImageUrl;
            } else {
                cardImageURL = streamItem.cardImageUrl;
            }
        }

        // is the item read

        boolean read = streamItem.isRead(stream);

        // On dark tablets, read cards with an image get a half-transparent black filter over the
        // top. Read cards without an image instead get grey text.
        if (Settings.tablet) {
            // theme switching for tablets
            if (Settings.getTheme().equals("dark")) {
                card.setBackgroundColor(0xff333333);
                if (read) {
                    if (cardImageURL == null) {
                        topfilter.setBackgroundDrawable(null);
                        summary.setTextColor(0xff888888);
                    } else {
                        topfilter.setBackgroundColor(0x88000000);
                        summary.setTextColor(0xffdddddd);
                    }
                } else {
                    topfilter.setBackgroundDrawable(null);
                    summary.setTextColor(0xffdddddd);
                }
            } else {
                if (read) {
                    topfilter.setBackgroundResource(R.drawable.card_filter_tablet_bright_read);
                } else {
                    topfilter.setBackgroundResource(R.drawable.card_filter_tablet_bright);
                }
            }
        } else {
            // card background (read/unread for dark/light)
            Drawable cardDrawable = null;
            Drawable cardDrawableRead = null;
            if (Settings.getTheme().equals("dark")) {
                cardDrawable = getDrawableFromCache(cardSize, R.drawable.card_dark, card);
                cardDrawableRead = getDrawableFromCache(cardSize, R.drawable.card_read_dark, card);
            } else {
                cardDrawable = getDrawableFromCache(cardSize, R.drawable.card, card);
                cardDrawableRead = getDrawableFromCache(cardSize, R.drawable.card_read, card);
            }

            theme = Settings.getTheme();
            if (!read) {
                card.setBackgroundDrawable(cardDrawable);
                if (Settings.getTheme().equals("dark"))
                    summary.setTextColor(0xffffffff);
                else
                    summary.setTextColor(0xff000000);
            } else {
                card.setBackgroundDrawable(cardDrawableRead);
                if (Settings.getTheme().equals("dark"))
                    summary.setTextColor(0xffdddddd);
                else
                    summary.setTextColor(0xff777777);
            }
        }

        // set text size

        int textSize = activity.getStreamsApplication().getSettings().getCardTextSize();

        if (Settings.tablet) {
            textSize *= 1.3;
        } else if (Settings.lightTablet) {
            // For light tablets....
            textSize *= 1.08;
        }

        // Slightly larger text for big cards, smaller for compact ones

        textSize += (cardSize == 300 ? 1 : (cardSize == 100 ? -1 : 0));

        // Tablet cards cap the summary at 3 lines for size 100, 10 for size 300 and 4 otherwise.
        if (Settings.tablet) {
            if (cardSize == 100)
                summary.setMaxLines(3);
            else if (cardSize == 300) {
                // really tall
                summary.setMaxLines(10);
            }
            else
                summary.setMaxLines(4);
        }

        // set main text
        TextView miniSubTitle = (TextView) view.findViewById(R.id.card_minisubtitle);
        miniSubTitle.setVisibility(View.GONE);

        // Twitter and Facebook items always use the text layout, even when an image URL is set.
        if (cardImageURL == null || streamItem.streamType.equals("twitter")
                || streamItem.streamType.equals("facebook")) {

            String description = null;
            String title = null;

            if (streamItem.title != null && !streamItem.title.equals("")) {

                // On larger phone cards, the title of twitter/facebook
                // items goes into the mini subtitle instead

                if (streamItem.streamType.equals("twitter") || streamItem.streamType.equals("facebook")) {
                    // On larger phone cards the title goes to miniSubTitle and title stays null.
                    // In that case the summary area falls back to showing only the description.
                    if (cardSize <= 100 || Settings.tablet) {
                        title = streamItem.title;
                    } else {
                        miniSubTitle.setVisibility(View.VISIBLE);
                        miniSubTitle.setText(streamItem.title);
                        if (Settings.tablet && Settings.getTheme().equals("dark")) {
                            miniSubTitle.setTextColor(0xffdddddd);
                        }
                    }
                } else
                    title = streamItem.title;
            }

            description = streamItem.shortSummary;

            // trim title and description
            if (description != null) {
                // Phones collapse runs of newlines into one, and every device collapses runs of
                // spaces.
                if (!Settings.tablet) description = description.replaceAll("\\n+", "\n");
                description = description.replaceAll(" +", " ");
            }

            // summary2 is null-checked because not every layout provides it. Without it, the title
            // and description share one TextView, as handled in the else branch.
            if (summary2 != null) {

                // If we could show it on two lines if we want it to
                // large
                // enough
                // Then we should. Otherwise, don't show summary2 and
                // show
                // summary accross two lines below

                if (title != null) {
                    // If a title is available, then we show ONLY THE
                    // TITLE
                    // (no description) on the line one, and the
                    // description on the second line
                    summary.setTextSize(textSize);
                    summary.setText(title);

                    // The description takes the second line only when there is no image. For
                    // Twitter or Facebook items with an image, that line is hidden.
                    if (description != null && cardImageURL == null) {
                        summary2.setText(description);
                        // artificial color
                        if (Settings.getTheme().equals("dark")) {
                            if (streamItem.read) {
                                summary2.setTextColor(0xff888888);
                            } else {
                                summary2.setTextColor(0xffdddddd);
                            }
                        }
                    } else {
                        summary2.setVisibility(View.GONE);
                    }

                } else {
                    // If no title is available, we show the
                    // description
                    // on line 1 and leave line two blank

                    summary2.setText(description);
                    summary2.setVisibility(View.VISIBLE);
                    summary.setVisibility(View.GONE);
                }

                // The second line is always one size smaller than textSize.
                summary2.setTextSize(textSize - 1);
            } else {
                // If summary2 is not available though, concatenate and
                // share

                summary.setTextSize(textSize);
                summary.setLineSpacing(0, .95f);
                // For title "Hi", description "text" and card size 200, this builds
                // "<b>Hi</b><br/><br/>text". Compact cards of size 100 get a single break.
                String html = new StringBuilder(
                        (title != null ? "<b>" + title + "</b>" + (cardSize > 100 ? "<br/>" : "") + "<br/>" : ""))
                        .append(description != null ? description : "").toString();
                summary.setText(Html.fromHtml(html));
            }

        }
        else {
            // In the image layout, the text wrapper is pinned to the bottom of its RelativeLayout
            // parent, so the title sits at the bottom edge of the card.
            if (summaryWrapper != null) {
                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) summaryWrapper
                        .getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            }
            summary.setTextSize(textSize);
            summary.setLineSpacing(0, .95f);
            summary.setText(streamItem.title);

            if (summary2 != null) {
                summary2.setVisibility(View.GONE);
            }
        }

        // set the rest of the card

        updateCard(view, activity, stream, streamItem);

        // clear the image tag so the card image gets loaded again

        if (cardImageView != null) {
            cardImageView.setTag(null);
        }

        // loadCardImage skips views that are GONE, so this visibility also decides whether the
        // image is ever fetched.
        if (cardImageURL == null) {
            cardImageView.setVisibility(View.GONE);
        } else {
            cardImageView.setVisibility(View.VISIBLE);
        }

        // Set tag data on the view

        view.setTag(TAG_ITEM_ID, streamItem.id);
        // cardNeedsRedraw later reads this flag to see whether the item's read state has changed
        // since the card was drawn.
        view.setTag(TAG_ITEM_READ, read);
        view.setTag(TAG_ITEM_UPDATE_TIMESTAMP, System.currentTimeMillis());

        return view;

    }

    /**
     * streamItem.timestamp is in seconds and is multiplied to milliseconds for DateUtils. The
     * label is only reset when the text actually changes, and the refresh time is recorded on each
     * call.
     */
    public void updateCard(View view, AbstractBaseActivity activity, Stream stream, StreamItem streamItem) {

        // set the date and recency
        TextView time = (TextView) view.findViewById(R.id.card_time);
        final String timeString = DateUtils.intervalToString(activity, streamItem.timestamp * 1000L,
                System.currentTimeMillis()).toUpperCase();
        if (!time.getText().equals(timeString)) {
            time.setText(timeString);
            if (Settings.tablet && Settings.getTheme().equals("dark")) {
                time.setTextColor(0xffdddddd);
            }
        }
        view.setTag(TAG_ITEM_UPDATE_TIMESTAMP, System.currentTimeMillis());
    }

    /**
     * Returns false for views that never got a read tag. Otherwise it returns true only when the
     * stored flag differs from the item's current isRead(stream).
     */
    public boolean cardNeedsRedraw(View card, Stream stream, StreamItem streamItem) {
        boolean result = false;
        if (card.getTag(TAG_ITEM_READ) != null
                && ((Boolean) card.getTag(TAG_ITEM_READ)) != streamItem.isRead(stream)) {
            result = true;
        }
        return result;
    }

    public void loadCardImage(AbstractBaseActivity activity, View cardHolder, Stream stream, StreamItem streamItem, boolean instantImageLoading) {

        // load the image if it's a new one

        UrlImageView cardImageView = (UrlImageView) cardHolder.findViewById(R.id.card_image);

        // Decide on the right image, depending on the stream type
        ImageInfo cardImage = null;
        // This uses the same choice as getCardView: compact social cards with a favicon URL show
        // the favicon as their image.
        if (stream.isSocial() && stream.getPrefsCardSize() <= 100 && streamItem.favImageUrl != null &&
                !streamItem.favImageUrl.equals("")) {
            cardImage = new ImageInfo(streamItem.favImageUrl);
        } else {
            cardImage = streamItem.getCardImage();
        }

        // Load it unless it's the current image that's being shown

        if (cardImageView != null) {
            // The tag holds the unresized URL that was last requested. A repeat call for the same
            // image does nothing, and the tag that getCardView cleared forces a fresh load.
            if (cardImageView.getVisibility() != View.GONE) {
                if (cardImage != null
                        && !(cardImageView.getTag() != null && cardImageView.getTag().equals(cardImage.url))) {
                    cardImageView.setVisibility(View.VISIBLE);
                    cardImageView.setTag(cardImage.url);

                    // Resize it (Although cardImageView should be
                    // cardImageWidth
                    // wide, it might be smaller if there are margins around
                    // it.
                    // Either way, we set it to the exact right width)

                    int width = stream.getCardImageWidth(true);
                    int height = stream.getCardImageHeight(true);
                    final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) cardImageView
                            .getLayoutParams();
                    // The requested width excludes the horizontal margins. For example, an image
                    // width of 320 with 8 and 8 margins gives 304.
                    width = width - layoutParams.leftMargin - layoutParams.rightMargin;
                    layoutParams.width = width;
                    layoutParams.height = height;

                    // only request a resized image when the item's image size is known

                    String cardImageURL = cardImage.url;
                    // A resized URL is built only when the item's own image size is known.
                    // Otherwise the original URL is requested.
                    if (streamItem.cardImageWidth > 0 && streamItem.cardImageHeight > 0) {
                        cardImageURL = URLBuilder.changeResolutionOfFendelixImageUrl(cardImage.url, width, height);
                    }

                    DataRequest dataRequest = new DataRequest(cardImageURL);
                    dataRequest.setGroup(1);
                    dataRequest.setMaxDownloadsInSameGroup(10);
                    dataRequest.setPriority(100);

                    // Only cards smaller than size 300 can load instantly, and only when the
                    // caller asks for it.
                    cardImageView.setImageUrl(activity, dataRequest, (stream.getPrefsCardSize() < 300) && instantImageLoading);

                }
            }
        }

        // Favicon

        UrlImageView favImageView = (UrlImageView) cardHolder.findViewById(R.id.card_fav);
        String favImageURL = streamItem.favImageUrl;
        if (favImageURL != null) {
            // The favicon is requested as a square at getFavImageSize for both sides, matching the
            // size that getCardView gave its view at high densities.
            favImageURL = URLBuilder.changeResolutionOfFendelixImageUrl(streamItem.favImageUrl, getFavImageSize(),
                    getFavImageSize());
        }
        if (favImageView != null)
            if (favImageURL != null) {
                favImageView.setImageUrl(activity, favImageURL, true);
                if (Settings.tablet && Settings.getTheme().equals("dark")) {
                    favImageView.setBackgroundColor(0xffaaaaaa);
                }
            } else {
                // With no favicon URL, any image already in the view is cleared.
                favImageView.setImageDrawable(null);
            }

    }

    public View getDetailsView(AbstractBaseActivity activity, DetailsAdapterCallbackInterface callback,
            Stream stream, StreamItem streamItem, ViewGroup parent) {
        // The details view is built entirely by the Provider registered for the item's stream
        // type.
        Provider provider = Providers.getProvider(streamItem.streamType);
        return provider.getDetailsView(activity, callback, stream, streamItem, parent);
    }

}
