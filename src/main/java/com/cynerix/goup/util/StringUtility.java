package com.cynerix.goup.util;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;

/**
 * Styled text for the first BLE prototype's screen: each piece gets its own size (px) and the colour list.
 * The style resource is not resolved (no Context reaches here); the size and colours given with it are applied.
 */
public class StringUtility {

	public static CharSequence formatString(ColorStateList color, String text, int styleRes, int sizePx) {
		SpannableString string = new SpannableString(text);
		string.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, sizePx, color, color), 0, text.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return string;
	}

	// value and unit
	public static CharSequence combineString(ColorStateList color, String text0, int styleRes0, int sizePx0,
			String text1, int styleRes1, int sizePx1) {
		return TextUtils.concat(formatString(color, text0, styleRes0, sizePx0),
				formatString(color, text1, styleRes1, sizePx1));
	}

	// two values with their units, e.g. hours and minutes
	public static CharSequence combineString(ColorStateList color, String text0, int styleRes0, int sizePx0,
			String text1, int styleRes1, int sizePx1, String text2, int styleRes2, int sizePx2, String text3,
			int styleRes3, int sizePx3) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(combineString(color, text0, styleRes0, sizePx0, text1, styleRes1, sizePx1));
		builder.append(combineString(color, text2, styleRes2, sizePx2, text3, styleRes3, sizePx3));
		return builder;
	}
}
