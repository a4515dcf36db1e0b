/*
 * Derives header gradients, text, shadow and icon tints from one stream colour, and also sizes
 * headers, sets stream backgrounds, text styles and blurs bitmaps. Readability on a header rests
 * on isBright: its luminance split picks black or white text, the shadow and the icon colour, so
 * changing BRIGHT_LUMINANCE moves all of them together. The blur works on a plain int array of
 * ARGB pixels and runs one row routine twice, transposing each time, so rows and columns share
 * code.
 */
package com.fendelix.streams.util;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.UserPrefs;
import com.fendelix.streams.model.Stream;

/**
 * Look of stream headers (drawn in the stream's colour), stream backgrounds and text styles.
 */
public class UiUtil
{
	/** Colours at or above this luminance (0..255) get dark text and icons on top. */
	private static final int BRIGHT_LUMINANCE = 150;

	/**
	 * The header background of a stream in its colour: a slight gradient from light at the top
	 * to dark at the bottom.
	 * 
	 * @param stream
	 *            the stream the header belongs to, or null (colour previews)
	 */
	public static GradientDrawable createStreamHeaderDrawable(int color, Stream stream)
	{
		return createStreamHeaderDrawable(color, 0, stream);
	}

	/**
	 * A stream header without a stream; plain gives the plain colour of variant 2.
	 */
	public static GradientDrawable createStreamHeaderDrawable(int color, boolean plain)
	{
		return createStreamHeaderDrawable(color, plain ? 2 : 0, null);
	}

	/**
	 * @param variant
	 *            0: stream header in the app, 1: title bar of a widget (the same gradient),
	 *            2: the small colour code next to a stream in lists (plain colour)
	 */
	public static GradientDrawable createStreamHeaderDrawable(int color, int variant, Stream stream)
	{
		// Only variant 2 differs; 0, 1 and any other value all get the gradient.
		if (variant == 2)
		{
			GradientDrawable drawable = new GradientDrawable();
			drawable.setColor(color);
			return drawable;
		}
		// The top is 15% toward white and the bottom 15% toward black, e.g. 0xFF3366CC gives
		// 0xFF517CD3 at the top and 0xFF2B56AD at the bottom.
		return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
				blend(color, 0xFFFFFFFF, 0.15f), blend(color, 0xFF000000, 0.15f) });
	}

	/**
	 * Tints an icon (e.g. the triangle or expand button) that sits on a stream header so it
	 * stands out against the header colour.
	 */
	public static void colorizeStreamTitleImage(View root, int color, int imageViewId)
	{
		((ImageView) root.findViewById(imageViewId)).setColorFilter(getColorForAssetsOnStreamTitles(color, 0),
				PorterDuff.Mode.SRC_ATOP);
	}

	/**
	 * Gives a header title the text colour for the header colour, with a faint shadow of the
	 * opposite brightness that lifts it off the gradient.
	 */
	public static void colorizeStreamTitleText(TextView title, int color)
	{
		title.setTextColor(getColorForStreamTitleText(color));
		// Shadow 1 px below with radius 1: white at 40% alpha under black text on bright colours,
		// black under white text otherwise.
		title.setShadowLayer(1, 0, 1, isBright(color) ? 0x66FFFFFF : 0x66000000);
	}

	/**
	 * Black on bright header colours, white on dark ones.
	 */
	public static int getColorForStreamTitleText(int color)
	{
		return isBright(color) ? 0xFF000000 : 0xFFFFFFFF;
	}

	/**
	 * The colour for icons on a stream header.
	 * 
	 * @param variant
	 *            1 for widgets, whose icons are kept a little softer
	 */
	public static int getColorForAssetsOnStreamTitles(int color, int variant)
	{
		if (variant == 1)
			return isBright(color) ? 0x99000000 : 0xFFCCCCCC;
		return isBright(color) ? 0xFF333333 : 0xFFFFFFFF;
	}

	/**
	 * Lays a stream header out in its full size as on tablets: 35 dp high with an 18 sp title.
	 * The view is either the header (stream_list_row_heading) or a row that contains one.
	 * 
	 * @param compact
	 *            keep the smaller 32 dp / 16 sp size of list titles
	 */
	public static void layoutFullStreamHeader(View view, boolean compact)
	{
		// The view must be the heading itself or contain one.
		View heading = view.getId() == R.id.stream_list_row_heading ? view : view.findViewById(R.id.stream_list_row_heading);
		// Dp become pixels through Settings.resDensity, e.g. 35 dp at density 2.0 gives 70 px.
		heading.getLayoutParams().height = (int) ((compact ? 32 : 35) * Settings.resDensity);
		TextView title = (TextView) view.findViewById(R.id.stream_list_row_title);
		if (title != null)
			title.setTextSize(compact ? 16 : 18);
	}

	/**
	 * The background behind a stream's cards: black in the dark theme, light grey otherwise.
	 */
	public static void setStreamBackground(View view)
	{
		view.setBackgroundColor(UserPrefs.getTheme() == UserPrefs.THEME_DARK ? 0xFF000000 : 0xFFE5E5E5);
	}

	/**
	 * Sets the typeface of a font type (UserPrefs.FONT_TYPE_*; anything else is sans serif),
	 * bold or not, and the line spacing as a multiple of the font's.
	 */
	public static void setTextStyle(TextView textView, float lineSpacing, int fontType, boolean bold)
	{
		String family = "sans-serif";
		if (fontType == UserPrefs.FONT_TYPE_SERIF)
			family = "serif";
		else if (fontType == UserPrefs.FONT_TYPE_SANS_SERIF_LIGHT)
			family = "sans-serif-light";
		textView.setTypeface(Typeface.create(family, bold ? Typeface.BOLD : Typeface.NORMAL));
		// No extra pixels, only the multiplier, e.g. 1.5 gives one and a half times the font's
		// line height.
		textView.setLineSpacing(0, lineSpacing);
	}

	/**
	 * A blurred copy of the bitmap (box blur, once across and once down). The source is left as
	 * it is.
	 */
	public static Bitmap fastblur(Bitmap source, int radius)
	{
		int w = source.getWidth();
		int h = source.getHeight();
		int[] pixels = new int[w * h];
		source.getPixels(pixels, 0, w, 0, 0, w, h);
		// A radius of 0 or less returns an unblurred copy.
		if (radius > 0)
		{
			int[] turned = new int[w * h];
			// The first pass blurs rows into turned, which holds the image transposed (h wide, w
			// high); the second blurs its rows, which are the original columns, and transposes
			// back into pixels, so both axes are blurred and the result is upright.
			blurRowsTurned(pixels, turned, w, h, radius);
			blurRowsTurned(turned, pixels, h, w, radius);
		}
		// Always ARGB_8888, whatever the source's config.
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, w, 0, 0, w, h);
		return result;
	}

	/**
	 * Averages every pixel of each row of in (w x h) with its radius neighbours on both sides
	 * (edges repeated) and writes the rows as columns of out (h x w).
	 */
	private static void blurRowsTurned(int[] in, int[] out, int w, int h, int radius)
	{
		// Window width, e.g. radius 2 averages 5 pixels.
		int div = 2 * radius + 1;
		for (int y = 0; y < h; y++)
		{
			int row = y * w;
			int a = 0, r = 0, g = 0, b = 0;
			// Primes the sums for x = 0 with indices clamped to the row: for radius 2 the first
			// pixel counts three times (i = -2, -1, 0), plus pixels 1 and 2.
			for (int i = -radius; i <= radius; i++)
			{
				int p = in[row + Math.min(Math.max(i, 0), w - 1)];
				// Unsigned shift for alpha, so a pixel with alpha above 127 does not add a
				// negative value.
				a += p >>> 24;
				r += (p >> 16) & 0xFF;
				g += (p >> 8) & 0xFF;
				b += p & 0xFF;
			}
			for (int x = 0; x < w; x++)
			{
				// Stores the average before sliding; pixel (x, y) goes to row x, column y of the
				// h-wide output.
				out[x * h + y] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
				// Slides the window one step by dropping the pixel at x - radius and adding x +
				// radius + 1, both clamped to the row ends like the priming loop, so each pixel
				// costs the same work whatever the radius.
				int leaving = in[row + Math.max(x - radius, 0)];
				int entering = in[row + Math.min(x + radius + 1, w - 1)];
				a += (entering >>> 24) - (leaving >>> 24);
				r += ((entering >> 16) & 0xFF) - ((leaving >> 16) & 0xFF);
				g += ((entering >> 8) & 0xFF) - ((leaving >> 8) & 0xFF);
				b += (entering & 0xFF) - (leaving & 0xFF);
			}
		}
	}

	private static boolean isBright(int color)
	{
		int r = (color >> 16) & 0xFF;
		int g = (color >> 8) & 0xFF;
		int b = color & 0xFF;
		// Weighted luminance 0.299 R + 0.587 G + 0.114 B in integers, alpha ignored; pure green
		// 0xFF00FF00 gives 149, just under 150, so it counts as dark and gets white text.
		return (299 * r + 587 * g + 114 * b) / 1000 >= BRIGHT_LUMINANCE;
	}

	/**
	 * Mixes the share of the second colour into the first; the first colour's alpha stays.
	 */
	private static int blend(int color, int with, float share)
	{
		int r = (int) (((color >> 16) & 0xFF) * (1 - share) + ((with >> 16) & 0xFF) * share);
		int g = (int) (((color >> 8) & 0xFF) * (1 - share) + ((with >> 8) & 0xFF) * share);
		int b = (int) ((color & 0xFF) * (1 - share) + (with & 0xFF) * share);
		// The casts truncate, so each channel stays within 0..255 for shares between 0 and 1.
		return (color & 0xFF000000) | (r << 16) | (g << 8) | b;
	}
}
