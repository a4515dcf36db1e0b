/*
 * Builds and refreshes the view for one stream item's card in a list. getCardView gets a view in
 * one of three ways: it reuses the recycled convertView, takes a dead card from the CardCache, or
 * inflates a new one. It redoes size-dependent layout only when the stored size tag changes, picks
 * colours, fonts and text from read state, theme and image presence, and ends by stamping tags on
 * the view. updateCard refreshes only the relative time label and is also called from getCardView,
 * and cardNeedsRedraw compares the stamped read and theme tags with current values. loadCardImage
 * fetches the main image and favicon afterwards, relying on getCardView having set the image's
 * visibility and cleared its tag.
 */
package com.fendelix.streams.providers;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.URLBuilder;
import com.fendelix.streams.UserPrefs;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.caches.CardCache;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.service.ServiceApi;
import com.fendelix.streams.util.DateUtils;
import com.fendelix.streams.util.MiscUtil;
import com.fendelix.streams.widgets.FullLinesTextView;
import com.fendelix.streams.widgets.UrlImageView;

public class CardFactory {

    /**
     * Keys for View.setTag(int, Object) that record on each card view what it currently shows, so
     * later calls can decide whether to reuse, resize or redraw it.
     */
    public static final int TAG_ITEM_ID = R.id.tag_card_itemid;
    public static final int TAG_ITEM_POSITION = R.id.tag_card_position;
    public static final int TAG_ITEM_READ = R.id.tag_card_read;
    public static final int TAG_ITEM_UPDATE_TIMESTAMP = R.id.tag_card_updatetimestamp;
    public static final int TAG_CARD_SIZE = R.id.tag_card_size;
    public static final int TAG_THEME = R.id.tag_theme;

    /**
     * Favicon edge in pixels. Example: density 2.0 gives (1 + 1.0 * 0.5) * 16 = 24 instead of 32,
     * density 1.5 gives 20, and density 1.4 or lower scales linearly, so 1.4 gives 22.
     */
    private static int getFavImageSize() {
        if (Settings.resDensity > 1.4) {
            return (int) (((1 + (Settings.resDensity - 1) * 0.5)) * 16);    // grow less than linearly on hi-dpi displays
        } else {
            return (int) (16 * Settings.resDensity);
        }
    }

    /**
     * This will get a view for the requested card. This may be a cached card View or a new View, depending on whether
     * it is available.
     */
    public static View getCardView(AbstractBaseActivity activity, Stream stream, StreamItem item, CardCache cardCache,
                                   ViewGroup parent, View convertView, boolean hideReadArticles) {

        View card = null;

        boolean dark = UserPrefs.getTheme() == UserPrefs.THEME_DARK;
        boolean imageAd = item.isTileAd();

        int cardSize = stream.getPrefsCardSize();
        // The bumped value is what is passed to the cache and stored in TAG_CARD_SIZE, so ad cards
        // are matched by this value rather than the stream's own size.
        if (imageAd) cardSize += 1;         // bump up the image size a little.


        // Re-use the recycled view only if it has the current theme
        if (convertView != null && ((Integer) convertView.getTag(TAG_THEME)) == UserPrefs.getTheme()) {
            card = convertView;
        }

        // Otherwise try a dead card from the cache
        if (card == null && cardCache != null && ((parent != null && parent.hasWindowFocus()) || !cardCache.wantMore())) {
            card = cardCache.getDeadCard(cardSize);
            if (card != null && ((Integer) card.getTag(TAG_THEME)) != UserPrefs.getTheme()) {
                card = null;        // If we are not the same theme, forget about it.
            }
        }

        // If the card is the wrong size, hand it back to the cache
        if (card != null && ((Integer) card.getTag(TAG_CARD_SIZE)) != cardSize) {
            // A wrong-size view, whether recycled or cached, goes back into the cache under its
            // own size with no item, so a later request of that size can still use it.
            if (cardCache != null) cardCache.addCard((Integer) card.getTag(TAG_CARD_SIZE), null, card);
            card = null;
        }

        boolean fastMode = false;

        // If we could not re-use a card view then create a new one
        if (card == null) {
            // Inflated with attachToRoot false so the list adapter, not this method, attaches it
            // to the parent.
            card = activity.getLayoutInflater().inflate(R.layout.card, parent, false);

            // -1 makes the size-dependent block below run for every newly inflated view.
            card.setTag(TAG_CARD_SIZE, -1);
            ((UrlImageView) card.findViewById(R.id.card_image)).fixedSizeHack = true;
            ((UrlImageView) card.findViewById(R.id.card_fav)).fixedSizeHack = true;

            // These layout changes are made only at inflation and never undone on reuse, which is
            // why reuse is restricted to views carrying the current theme tag.
            if (imageAd) {
                card.findViewById(R.id.card_faviconrow).setVisibility(View.GONE);
                card.findViewById(R.id.card_summary).setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams) card.findViewById(R.id.card_image).getLayoutParams()).addRule(RelativeLayout.ABOVE, 0);
                // The cast applies to the density before multiplying. Example: density 1.5 becomes
                // 1, giving 1 px in dark and 2 px in light; density 2.75 gives 2 and 4.
                int margin = (int) Settings.resDensity * (dark ? 1 : 2);
                ((RelativeLayout.LayoutParams) card.findViewById(R.id.card_image).getLayoutParams()).bottomMargin = margin;
                ((RelativeLayout.LayoutParams) card.findViewById(R.id.card_image).getLayoutParams()).topMargin = margin;
                ((RelativeLayout.LayoutParams) card.findViewById(R.id.card_image).getLayoutParams()).leftMargin = margin;
                ((RelativeLayout.LayoutParams) card.findViewById(R.id.card_image).getLayoutParams()).rightMargin = margin;
                if (dark) {
                    ((ImageView) card.findViewById(R.id.card_image)).setBackgroundColor(0xee000000);
                }
            } else {
                // Tablets get fixed bold 11.6sp time and domain text and a 28dp row here; the size
                // block below skips tablets, so these values hold for every card size.
                if (Settings.tablet) {
                    ((TextView) card.findViewById(R.id.card_time)).setTextSize(11.6f);
                    ((TextView) card.findViewById(R.id.card_domain)).setTextSize(11.6f);
                    ((TextView) card.findViewById(R.id.card_time)).setTypeface(Typeface.DEFAULT_BOLD);
                    ((TextView) card.findViewById(R.id.card_domain)).setTypeface(Typeface.DEFAULT_BOLD);
                    card.findViewById(R.id.card_faviconrow).getLayoutParams().height = (int) (28 * Settings.resDensity);
                }

                if (dark) {
                    ((RelativeLayout.LayoutParams) card.findViewById(R.id.card_image).getLayoutParams()).addRule(RelativeLayout.ABOVE, 0);
                    ((ImageView) card.findViewById(R.id.card_image)).setBackgroundColor(0xee000000);
                    // Only the bottom padding is zeroed; the other three sides keep their inflated
                    // values.
                    card.findViewById(R.id.card_image).setPadding(card.findViewById(R.id.card_image).getPaddingLeft(),
                            card.findViewById(R.id.card_image).getPaddingTop(), card.findViewById(R.id.card_image).getPaddingRight(), 0);
                    card.findViewById(R.id.card_seperator).setBackgroundColor(0x77eeeeee);

                    ((RelativeLayout.LayoutParams) card.findViewById(R.id.card_summary).getLayoutParams()).topMargin = (int) MiscUtil.dipsToPixels(activity, 2);

                    // One dp truncated to whole pixels, for example 1 px at density 1.5 and 2 px
                    // at density 2.0.
                    int margin = (int) Settings.resDensity;
                    ((RelativeLayout.LayoutParams) card.findViewById(R.id.card_image).getLayoutParams()).bottomMargin = 0;
                    ((RelativeLayout.LayoutParams) card.findViewById(R.id.card_image).getLayoutParams()).topMargin = margin;
                    ((RelativeLayout.LayoutParams) card.findViewById(R.id.card_image).getLayoutParams()).leftMargin = margin;
                    ((RelativeLayout.LayoutParams) card.findViewById(R.id.card_image).getLayoutParams()).rightMargin = margin;

                    ((RelativeLayout.LayoutParams) card.findViewById(R.id.card_summary).getLayoutParams()).rightMargin = margin;
                    ((RelativeLayout.LayoutParams) card.findViewById(R.id.card_summary).getLayoutParams()).leftMargin = margin;
                    ((RelativeLayout.LayoutParams) card.findViewById(R.id.card_summary).getLayoutParams()).topMargin = margin;

                    ((RelativeLayout.LayoutParams) card.findViewById(R.id.card_faviconrow).getLayoutParams()).leftMargin = margin;
                    ((RelativeLayout.LayoutParams) card.findViewById(R.id.card_faviconrow).getLayoutParams()).rightMargin = margin;
                    ((RelativeLayout.LayoutParams) card.findViewById(R.id.card_faviconrow).getLayoutParams()).bottomMargin = margin;
                }
            }
        }

        // Layout is touched only when the stored size differs, so a reused view of the same size
        // keeps its sizing. On tablets only the tag changes.
        if (((Integer) card.getTag(TAG_CARD_SIZE)) != cardSize) {
            card.setTag(TAG_CARD_SIZE, cardSize);
            if (!Settings.tablet) {
                if (Settings.lightTablet) {
                    // Light tablets use 10.5sp text and a 27dp row for small cards, and 12sp text
                    // with a 28dp row otherwise.
                    if (cardSize == Stream.CARD_SIZE_SMALL) {
                        ((TextView) card.findViewById(R.id.card_time)).setTextSize(10.5f);
                        ((TextView) card.findViewById(R.id.card_domain)).setTextSize(10.5f);
                        card.findViewById(R.id.card_faviconrow).getLayoutParams().height = (int) (27 * Settings.resDensity);
                    } else {
                        ((TextView) card.findViewById(R.id.card_time)).setTextSize(12.0f);
                        ((TextView) card.findViewById(R.id.card_domain)).setTextSize(12.0f);
                        card.findViewById(R.id.card_faviconrow).getLayoutParams().height = (int) (28 * Settings.resDensity);
                    }
                } else {
                    // On phones, small cards collapse the domain line to zero height, tighten the
                    // favicon margins and shrink the row to 18dp.
                    if (cardSize == Stream.CARD_SIZE_SMALL) {
                        card.findViewById(R.id.card_domain).getLayoutParams().height = 0;
                        ((RelativeLayout.LayoutParams) card.findViewById(R.id.card_fav).getLayoutParams()).topMargin = (int) (2 * Settings.resDensity);
                        ((RelativeLayout.LayoutParams) card.findViewById(R.id.card_fav).getLayoutParams()).leftMargin = (int) (2 * Settings.resDensity);
                        card.findViewById(R.id.card_faviconrow).getLayoutParams().height = (int) (18 * Settings.resDensity);
                    } else {
                        card.findViewById(R.id.card_domain).getLayoutParams().height = (int) (18 * Settings.resDensity);
                        ((RelativeLayout.LayoutParams) card.findViewById(R.id.card_fav).getLayoutParams()).topMargin = (int) (6 * Settings.resDensity);
                        ((RelativeLayout.LayoutParams) card.findViewById(R.id.card_fav).getLayoutParams()).leftMargin = (int) (4 * Settings.resDensity);
                        card.findViewById(R.id.card_faviconrow).getLayoutParams().height = (int) (27 * Settings.resDensity);
                    }
                }
            }
        }

        View body = card.findViewById(R.id.card);
        FullLinesTextView txtSummary = (FullLinesTextView) card.findViewById(R.id.card_summary);
        TextView txtTime = (TextView) card.findViewById(R.id.card_time);
        TextView txtSite = (TextView) card.findViewById(R.id.card_domain);
        View cardfavicon = card.findViewById(R.id.card_faviconrow);
        ImageView img = (ImageView) card.findViewById(R.id.card_image);
        ImageView fav = (ImageView) card.findViewById(R.id.card_fav);

        // imagePath stays null when the stream hides images, the image size preference is "off",
        // or the item has no main image. Its nullness drives text layout, colours and image
        // visibility below.
        String imagePath = null;
        if (stream.getPrefsShowCardImages() && !UserPrefs.getImageSize().equals("off")) {
            imagePath = item.getMainImageUrl();
        }

        boolean read = item.isRead(stream);
        int fontColor = 0xffffffff;
        int textBackgroundColor = 0x99000000;
        int timeColor;
        int siteColor;


        if (!read) {
            if (fastMode) {
                body.setBackgroundColor(0xffffffff);
            } else {
                body.setBackgroundResource(R.drawable.card);
            }
            if (imagePath == null) {
                if (dark) {
                    fontColor = 0xfffefefe;
                    textBackgroundColor = 0xff222222;
                } else {
                    fontColor = 0xff000000;
                    textBackgroundColor = 0x00000000;
                }
            } else {
                fontColor = 0xfffefefe;
                textBackgroundColor = 0xaa010101;
                // Filters are cleared because a recycled view may still carry the tint applied to
                // read items.
                img.setColorFilter(null);
                fav.setColorFilter(null);
            }

            if (dark) {
                timeColor = 0xffeeeeee;
                siteColor = 0xffeeeeee;
            } else {
                timeColor = 0xff777777;
                siteColor = 0xff010101;
            }
        } else {
            if (fastMode) {
                body.setBackgroundColor(0xffdddddd);
            } else {
                body.setBackgroundResource(dark ? R.drawable.card_read_dark : R.drawable.card_read);
            }
            // Read tile ads only drop the image tint; their text keeps the initial white on
            // 0x99000000.
            if (imageAd) {
                img.setColorFilter(null);
            } else {
                if (imagePath == null) {
                    if (dark) {
                        fontColor = 0xffcccccc;
                        textBackgroundColor = 0xff111111;
                    } else {
                        fontColor = 0x88111111;
                        textBackgroundColor = 0x00000000;
                    }
                } else {
                    if (dark) {
                        fontColor = 0xffcccccc;
                        textBackgroundColor = 0xaa010101;
                    } else {
                        fontColor = 0xffeeeeee;
                        textBackgroundColor = 0xbb555555;
                    }
                    // SRC_ATOP tints only the drawn pixels: dark theme darkens the image, light
                    // theme washes it toward white.
                    img.setColorFilter((dark) ? 0x66000000 : 0x99ffffff, PorterDuff.Mode.SRC_ATOP);
                    fav.setColorFilter((dark) ? 0x66000000 : 0x99ffffff, PorterDuff.Mode.SRC_ATOP);
                }
            }

            if (dark) {
                timeColor = 0xffcccccc;
                siteColor = 0xffcccccc;
            } else {
                timeColor = 0x88777777;
                siteColor = 0x88111111;
            }
        }

        txtSummary.setTextColor(fontColor);
        txtSummary.setBackgroundColor(textBackgroundColor);
        // The favicon row shares the summary background only in the dark theme.
        if (dark) {
            cardfavicon.setBackgroundColor(textBackgroundColor);
        }

        // Set time and domain colors
        txtTime.setTextColor(timeColor);
        txtSite.setTextColor(siteColor);

        String cardFontType = "sans-serif";
        String cardFontTypeNoImage = "sans-serif";
        String cardFontTypeTitle = "sans-serif-bold";

        float f = UserPrefs.getCardTextSize(false);
        // Font type values other than 0, 1 and 3 keep the sans-serif defaults set above.
        switch (UserPrefs.getCardTextFontType()) {
            case 0:
                cardFontType = "sans-serif";
                cardFontTypeNoImage = "sans-serif";
                cardFontTypeTitle = "sans-serif-bold";
                break;
            case 1:
                cardFontType = "serif";
                cardFontTypeNoImage = "serif";
                cardFontTypeTitle = "serif-bold";
                break;
            case 3:
                cardFontType = "sans-serif-light";
                cardFontTypeNoImage = "sans-serif-light-bold";
                cardFontTypeTitle = "sans-serif-light-bold";
                break;
        }

        // Example: with a base of 14sp, a small card is 13sp on a phone and 12sp on a tablet, and
        // a large card is 15sp on either.
        if (Settings.tablet) {
            f += (cardSize == Stream.CARD_SIZE_LARGE ? 1 : (cardSize == Stream.CARD_SIZE_SMALL ? -2 : 0));
        } else {
            f += (cardSize == Stream.CARD_SIZE_LARGE ? 1 : (cardSize == Stream.CARD_SIZE_SMALL ? -1 : 0));
        }

        // Without an image the card shows the title followed by the summary
        if (imagePath == null) {
            String title = null;

            if (item.getTitle() != null && item.getTitle().length() > 0) {
                // A title is kept for non-social items, and for social items only at small size or
                // below.
                if (!Stream.isSocial(item.streamType) || cardSize <= Stream.CARD_SIZE_SMALL) {
                    title = item.getTitle().trim();
                }
            }

            txtSummary.setTextSize(f);
            txtSummary.setLineSpacing(0.0f, 0.95f);
            txtSummary.setTypeface(Typeface.create(cardFontType, Typeface.NORMAL));
            // The title is dropped when it equals the raw domain ignoring case. Example: title
            // "Example.com" with raw domain "example.com" shows only the summary.
            if (title != null && (item.getRawDomain() == null || !item.getRawDomain().equalsIgnoreCase(title))) {
                SpannableStringBuilder str = new SpannableStringBuilder();
                str.append(title + "\n\n" + item.getShortSummary());
                // StyleSpan takes only the style flags of the created typeface, so the title gets
                // bold in the summary's own family over its first title.length() characters.
                str.setSpan(new StyleSpan(Typeface.create(cardFontTypeTitle, Typeface.BOLD).getStyle()), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                txtSummary.setText(str);
            } else {
                txtSummary.setText(item.getShortSummary());                                     // always display Sum if no real title available.
            }

            txtSummary.setMaxLines(-1, true);
            // Without an image the text view fills the card body instead of overlaying the image.
            txtSummary.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            txtSummary.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            txtSummary.setTextSize(f);
            txtSummary.setLineSpacing(0.0f, 0.95f);
            txtSummary.setTypeface(Typeface.create(cardFontTypeNoImage, Typeface.NORMAL));
            if (Stream.isSocial(item.streamType)) {
                txtSummary.setText(item.getShortSummary());
            } else {
                txtSummary.setText(item.getTitle());
            }
            // Line cap for image cards: above medium gives 5, below medium gives 3, and medium
            // gives 4, or 3 on dark-theme phones. A bumped ad size above medium therefore gets 5.
            txtSummary.setMaxLines(cardSize > Stream.CARD_SIZE_MEDIUM ? 5 : (cardSize < Stream.CARD_SIZE_MEDIUM ? 3 : (dark && !Settings.tablet ? 3 : 4)), false);                 // number of lines instead of Ems
        }

        // This also stamps TAG_ITEM_UPDATE_TIMESTAMP, which is written again with the other tags
        // at the end.
        updateCard(card, activity, stream, item);            // this will just update the time if needed

        if (Stream.isSocial(item.streamType)) {
            txtSite.setText(item.getTitle());       // social streams show the title in place of the domain
        } else {
            String domain = item.getDomain(false);
            if (domain == null) domain = "";
            txtSite.setText(domain);
        }

        // Show the card image only when there is one
        if (img != null) {
            // Clearing the tag makes loadCardImage treat the view as holding no image, so the
            // image is fetched again even when the URL is unchanged.
            img.setTag(null);
        }
        // loadCardImage skips image views that are GONE, so this choice decides whether any image
        // is fetched for the card.
        if (imagePath == null) {
            img.setVisibility(View.GONE);
        } else {
            img.setVisibility(View.VISIBLE);
        }

        // Tags are written last so they describe the finished view. cardNeedsRedraw reads the read
        // and theme tags, and the next getCardView reads the size and theme tags.
        card.setTag(TAG_ITEM_ID, item.id);
        card.setTag(TAG_ITEM_READ, read);
        card.setTag(TAG_CARD_SIZE, cardSize);
        card.setTag(TAG_ITEM_UPDATE_TIMESTAMP, System.currentTimeMillis());
        card.setTag(TAG_THEME, UserPrefs.getTheme());
        return card;
    }

    /**
     * Updates only the time of the card. Calling this method is much cheaper than generating the full card.
     */
    public static void updateCard(View card, AbstractBaseActivity activity, Stream stream, StreamItem item) {
        TextView txtTime = (TextView) card.findViewById(R.id.card_time);
        // The item timestamp is in seconds and is converted to milliseconds; 0 means unknown and
        // shows an empty label.
        String timeStr = item.timestamp == 0 ? "" : DateUtils.intervalToString(activity, item.timestamp * 1000, System.currentTimeMillis());
        // setText is skipped when the label already matches, which keeps the frequent time refresh
        // cheap.
        if (!txtTime.getText().equals(timeStr)) {
            txtTime.setText(timeStr);
        }
        card.setTag(TAG_ITEM_UPDATE_TIMESTAMP, System.currentTimeMillis());
    }

    public static boolean cardNeedsRedraw(View card, Stream stream, StreamItem item) {
        // A missing tag counts as no change, so only a view stamped with a different read state or
        // theme reports that it needs rebuilding.
        return (card.getTag(TAG_ITEM_READ) != null && ((Boolean) card.getTag(TAG_ITEM_READ)).booleanValue() != item.isRead(stream))
                || (card.getTag(TAG_THEME) != null && ((Integer) card.getTag(TAG_THEME)) != UserPrefs.getTheme());
    }

    public static void loadCardImage(ServiceApi serviceApi, View card, Stream stream, StreamItem item, boolean priority) {
        UrlImageView img = (UrlImageView) card.findViewById(R.id.card_image);

        String imageURL;
        if (Stream.isSocial(item.streamType) && stream.getPrefsCardSize() <= 100) {
            imageURL = item.getFavImageUrl();       // small social cards use the favicon as their image
        } else {
            // Other cards use the main image URL scaled for this stream.
            imageURL = item.getScaledCardImageUrl(stream);
        }

        // Loading happens only for a visible image view with a non-null URL that differs from the
        // one stored in its tag. Repeated calls for the same card are no-ops until getCardView
        // clears the tag.
        if (img != null && img.getVisibility() != View.GONE && imageURL != null && (img.getTag() == null || !img.getTag().equals(imageURL))) {
            img.setVisibility(View.VISIBLE);
            img.setTag(imageURL);

            // The view is sized from the stream before loading, with tile ads asking for their own
            // dimensions.
            int imageWidth = stream.getCardImageWidth(true, item.isTileAd());
            int imageHeight = stream.getCardImageHeight(true, item.isTileAd());

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) img.getLayoutParams();
            params.width = imageWidth;
            params.height = imageHeight;
            // The priority flag reaches the loader only when the caller asks for it and the
            // stream's card size is below 300.
            img.setImageUrl(serviceApi, imageURL, stream.getPrefsCardSize() < 300 && priority);
        }

        UrlImageView fav = (UrlImageView) card.findViewById(R.id.card_fav);
        String favURL = item.getFavImageUrl();
        if (favURL != null)
            favURL = URLBuilder.changeResolutionOfFendelixImageUrl(item.getFavImageUrl(), getFavImageSize(), getFavImageSize());
        if (fav != null) {
            if (favURL != null) {
                fav.setImageUrl(serviceApi, favURL, true);
            } else {
                // A missing favicon clears the drawable so a recycled view does not keep the
                // previous item's icon.
                fav.setImageDrawable(null);
            }

        }

    }
}
