/*
 * Colors rule matches in a text. Each enabled flag runs its rule's findMatches over the whole
 * text, and the results go into one list. Each match then gets a ForegroundColorSpan from start to
 * end, with a color chosen by the rule's label and by darkMode. A label that no case names gets no
 * span. The result is a new SpannableString, and the input string itself is left unchanged.
 */
package app.zenbenex;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.prirovio.alquran.App;
import com.prirovio.alquran.R;

import java.util.ArrayList;
import java.util.List;

import rules.IdghamMimiRule;
import rules.IdghamWithGhunnaRule;
import rules.IdghamWithoutGhunnaRule;
import rules.IkhfaRule;
import rules.IkhfaSyafawiRule;
import rules.GhunnaRule;
import rules.IqlabRule;
import rules.QalqalahRule;
import zenbenex.ZenbenexMatch;

public abstract class ZenbenexHighlighter {

	/**
	 * Highlight Zenbenex rules in Arabic Quran text using ForegroundColorSpan.
	 *
	 * @param text       Arabic text of the Quran verse
	 * @param darkMode   true for dark mode, false for light mode
	 * @return SpannableString with colored overlays
	 */
	public static SpannableString highlight(Context c, String text, boolean darkMode, boolean isIkhfa, boolean isIkhfaSyafawi, boolean isIdghamWithoutGhunna, boolean isGhunna, boolean isIdghamWithGhunna, boolean isIdghamMimi, boolean isIqlab, boolean isQalqalah) {
		// Matches from all enabled rules are pooled in flag order and never merged or
		// deduplicated, so overlapping ranges from different rules put several color spans on the
		// same characters.
		List<ZenbenexMatch> matches = new ArrayList<>();
		// Each rule object is created fresh on every call and scans the full text, so its match
		// offsets index directly into text.
		if(isIkhfa)matches.addAll(new IkhfaRule().findMatches(text));
		if(isIkhfaSyafawi)matches.addAll(new IkhfaSyafawiRule().findMatches(text));
		if(isIdghamWithoutGhunna)matches.addAll(new IdghamWithoutGhunnaRule().findMatches(text));
		if(isGhunna)matches.addAll(new GhunnaRule().findMatches(text));
		if(isIdghamWithGhunna)matches.addAll(new IdghamWithGhunnaRule().findMatches(text));
		if(isIdghamMimi)matches.addAll(new IdghamMimiRule().findMatches(text));
		if(isIqlab)matches.addAll(new IqlabRule().findMatches(text));
		if(isQalqalah)matches.addAll(new QalqalahRule().findMatches(text));

		// setSpan throws IndexOutOfBoundsException unless 0 <= match.start <= match.end <=
		// text.length(), so every rule must report offsets in that range.
		SpannableString spannable = new SpannableString(text);

		// darkMode only chooses the palette; both branches handle the same eight labels.
		if (darkMode) {
			// Dark mode colors
			for (ZenbenexMatch match : matches) {
				// A string switch compares with equals, so a label must match these literals
				// exactly, case included. A null label throws NullPointerException here.
				switch (match.rule.label) {
					case "Ghunna":
						// Ghunna, IkhfaSyafawi and Iqlab use the same color resource in both
						// modes, while the other five have separate dark and light resources.
						// SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted later at either edge
						// uncolored.
						spannable.setSpan(new ForegroundColorSpan(App.getColorCompat(c, R.color.ghunna)), match.start,
										  match.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
						);
						break;
					case "IdghamMimi":
						spannable.setSpan(new ForegroundColorSpan(App.getColorCompat(c, R.color.idgham_mimi_dark)), match.start,
										  match.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
						);
						break;
					case "IdghamWithGhunna":
						spannable.setSpan(new ForegroundColorSpan(App.getColorCompat(c, R.color.idgham_with_ghunna_dark)),
										  match.start, match.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
						);
						break;
					case "IdghamWithoutGhunna":
						spannable.setSpan(new ForegroundColorSpan(App.getColorCompat(c, R.color.idgham_without_ghunna_dark)),
										  match.start, match.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
						);
						break;
					case "Ikhfa":
						spannable.setSpan(new ForegroundColorSpan(App.getColorCompat(c, R.color.ikhfa_dark)), match.start,
										  match.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
						);
						break;
					case "IkhfaSyafawi":
						spannable.setSpan(new ForegroundColorSpan(App.getColorCompat(c, R.color.ikhfa_syafawi)), match.start,
										  match.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
						);
						break;
					case "Iqlab":
						spannable.setSpan(new ForegroundColorSpan(App.getColorCompat(c, R.color.iqlab)), match.start,
										  match.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
						);
						break;
					case "Qalqalah":
						spannable.setSpan(new ForegroundColorSpan(App.getColorCompat(c, R.color.qalqalah_dark)), match.start,
										  match.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
						);
						break;

				}
			}
		}
		else {
			// Light mode colors
			for (ZenbenexMatch match : matches) {
				switch (match.rule.label) {
					// The light palette mirrors the dark switch case by case. Adding a rule needs
					// a flag parameter, an addAll line, and a case in both switches, or its
					// matches stay uncolored in one mode.
					case "Ghunna":
						spannable.setSpan(new ForegroundColorSpan(App.getColorCompat(c,R.color.ghunna)), match.start,
										  match.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
						);
						break;
					case "IdghamMimi":
						spannable.setSpan(new ForegroundColorSpan(App.getColorCompat(c,R.color.idgham_mimi_light)), match.start,
										  match.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
						);
						break;
					case "IdghamWithGhunna":
						spannable.setSpan(new ForegroundColorSpan(App.getColorCompat(c,R.color.idgham_with_ghunna_light)),
										  match.start, match.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
						);
						break;
					case "IdghamWithoutGhunna":
						spannable.setSpan(new ForegroundColorSpan(App.getColorCompat(c,R.color.idgham_without_ghunna_light)),
										  match.start, match.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
						);
						break;
					case "Ikhfa":
						spannable.setSpan(new ForegroundColorSpan(App.getColorCompat(c,R.color.ikhfa_light)), match.start,
										  match.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
						);
						break;
					case "IkhfaSyafawi":
						spannable.setSpan(new ForegroundColorSpan(App.getColorCompat(c,R.color.ikhfa_syafawi)), match.start,
										  match.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
						);
						break;
					case "Iqlab":
						spannable.setSpan(new ForegroundColorSpan(App.getColorCompat(c,R.color.iqlab)), match.start,
										  match.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
						);
						break;
					case "Qalqalah":
						spannable.setSpan(new ForegroundColorSpan(App.getColorCompat(c,R.color.qalqalah_light)), match.start,
										  match.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
						);
						break;

				}
			}
		}

		// When every flag is false, the list stays empty and the text comes back with no spans.
		return spannable;

	}


}
