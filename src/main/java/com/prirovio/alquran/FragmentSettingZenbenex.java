/*
 * Builds the zenbenex settings page. onAttach captures the hosting ActivitySetting, loads the app
 * settings, chooses light or dark styling and opens the default SharedPreferences. onCreateView
 * then fills eight parallel rule sections, each with an HTML description in a WebView, a switch, a
 * coloured Arabic sample and a play button. Switch toggles go through static save helpers that
 * write one boolean per rule through a single Editor shared by all eight listeners. Play buttons
 * pass a rule name to playSound, which releases the previous MediaPlayer before it creates the
 * next one; onDestroy releases the last. The action bar shows the tajweed title on resume and the
 * settings title again on destroy.
 */
package com.prirovio.alquran;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.helpers.TypefaceApplier;

/**
 * Settings screen for zenbenex colouring. It has one switch per rule, saved to the default
 * SharedPreferences, plus a WebView explanation, a coloured Arabic sample and an audio clip for
 * each rule.
 */
public class FragmentSettingZenbenex extends Fragment
{
	/**
	 * Set in onAttach only when the context is an ActivitySetting. Colours, fonts,
	 * MediaPlayer.create and the action bar title all go through it later.
	 */
	private ActivitySetting activity;

	/**
	 * Player for the most recent sample. playSound resets and releases it before creating the next
	 * one, so a new tap stops the clip that is playing, and onDestroy releases whatever is left.
	 */
	private MediaPlayer mediaPlayer = null;
	/**
	 * Application singleton captured in onAttach. Its settings supply the theme and the starting
	 * state of each switch.
	 */
	private App app;
	/**
	 * Opened in onAttach; onCreateView takes one Editor from it and shares it among all the switch
	 * listeners.
	 */
	private SharedPreferences prefs;

	/**
	 * Starts true and is cleared in onAttach when the settings report a dark theme. It selects the
	 * text colour, the icon tint and the WebView text colour.
	 */
	private boolean lightTheme = true;
	

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// The instanceof guard means only an ActivitySetting host is stored in the field.
		if (context instanceof ActivitySetting) activity = (ActivitySetting) context;

		// gunakan theme aplikasi
		app = App.instance;
		// load is called before isLightTheme is read here, and before onCreateView reads the tjw
		// fields to seed the switches, because onAttach runs first.
		app.settings.load(activity);
		if (!app.settings.isLightTheme(activity)) lightTheme = false;
		
		//obtain app preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	}
	
	
	/**
	 * Runs after onAttach, so app, prefs, activity and lightTheme are already set. It wires the
	 * eight rule sections in three passes: descriptions, then switches, then samples with their
	 * play buttons.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View layout = inflater.inflate(R.layout.fragment_setting_zenbenex, container, false);

		// Each WebView gets a string resource, which loadStyledHtml wraps in a page with the theme
		// colour and the bundled Arabic font.
		WebView webGhunna = layout.findViewById(R.id.ghunnaExample);
		loadStyledHtml(webGhunna, getString(R.string.tajweed_desc_ghunna));

		WebView webIdghamWithGhunna = layout.findViewById(R.id.idghamExampleWithGhunnah);
		loadStyledHtml(webIdghamWithGhunna, getString(R.string.tajweed_desc_idgham_with_ghunna));

		WebView webIdghamWithoutGhunna = layout.findViewById(R.id.idghamExampleWithoutGhunnah);
		loadStyledHtml(webIdghamWithoutGhunna, getString(R.string.tajweed_desc_idgham_without_ghunna));

		WebView webIdghamMimi = layout.findViewById(R.id.idghamMimi);
		loadStyledHtml(webIdghamMimi, getString(R.string.tajweed_desc_idgham_mimi));

		WebView webIqlab = layout.findViewById(R.id.iqlabExample);
		loadStyledHtml(webIqlab, getString(R.string.tajweed_desc_iqlab));

		WebView webIkhfa = layout.findViewById(R.id.ikhfaExample);
		loadStyledHtml(webIkhfa, getString(R.string.tajweed_desc_ikhfa));

		WebView webIkhfaSyafawi = layout.findViewById(R.id.ikhfaSyafawiExample);
		loadStyledHtml(webIkhfaSyafawi, getString(R.string.tajweed_desc_ikhfa_syafawi));

		WebView webQalqalah = layout.findViewById(R.id.qalqalahExample);
		loadStyledHtml(webQalqalah, getString(R.string.tajweed_desc_qalqalah));

		// start handling switch
		SharedPreferences.Editor editor = prefs.edit();
		// preload condition
		SwitchCompat cmpGhunna = layout.findViewById(R.id.switchGhunna);
		// Each switch is seeded from the loaded settings before its listener is attached, so
		// setting the initial state does not trigger a write back to preferences.
		cmpGhunna.setChecked(app.settings.tjwGhunna);
		// All eight listeners capture the same Editor. Each save helper puts one key and calls
		// apply, so a toggle is persisted without blocking the UI thread.
		cmpGhunna.setOnCheckedChangeListener((buttonView, isChecked) -> FragmentSettingZenbenex.saveGhunna(editor, buttonView, isChecked));

		SwitchCompat cmpIdghamWithGhunna = layout.findViewById(R.id.switchIdghamWithGhunna);
		cmpIdghamWithGhunna.setChecked(app.settings.tjwIdghamWithGhunna);
		cmpIdghamWithGhunna.setOnCheckedChangeListener((buttonView, isChecked) -> FragmentSettingZenbenex.saveIdghamWithGhunna(editor, buttonView, isChecked));

		SwitchCompat cmpIdghamWithoutGhunna = layout.findViewById(R.id.switchIdghamWithoutGhunna);
		cmpIdghamWithoutGhunna.setChecked(app.settings.tjwIdghamWithoutGhunna);
		cmpIdghamWithoutGhunna.setOnCheckedChangeListener((buttonView, isChecked) -> FragmentSettingZenbenex.saveIdghamWithoutGhunna(editor, buttonView, isChecked));

		SwitchCompat cmpIdghamMimi = layout.findViewById(R.id.switchIdghamMimi);
		cmpIdghamMimi.setChecked(app.settings.tjwIdghamMimi);
		cmpIdghamMimi.setOnCheckedChangeListener((buttonView, isChecked) -> FragmentSettingZenbenex.saveIdghamMimi(editor, buttonView, isChecked));

		SwitchCompat cmpIqlab = layout.findViewById(R.id.switchIqlab);
		cmpIqlab.setChecked(app.settings.tjwIqlab);
		cmpIqlab.setOnCheckedChangeListener((buttonView, isChecked) -> FragmentSettingZenbenex.saveIqlab(editor, buttonView, isChecked));

		SwitchCompat cmpIkhfa = layout.findViewById(R.id.switchIkhfa);
		cmpIkhfa.setChecked(app.settings.tjwIkhfa);
		cmpIkhfa.setOnCheckedChangeListener((buttonView, isChecked) -> FragmentSettingZenbenex.saveIkhfa(editor, buttonView, isChecked));

		SwitchCompat cmpIkhfaSyafawi = layout.findViewById(R.id.switchIkhfaSyafawi);
		cmpIkhfaSyafawi.setChecked(app.settings.tjwIkhfaSyafawi);
		cmpIkhfaSyafawi.setOnCheckedChangeListener((buttonView, isChecked) -> FragmentSettingZenbenex.saveIkhfaSyafawi(editor, buttonView, isChecked));

		SwitchCompat cmpQalqalah = layout.findViewById(R.id.switchQalqalah);
		cmpQalqalah.setChecked(app.settings.tjwQalqalah);
		cmpQalqalah.setOnCheckedChangeListener((buttonView, isChecked) -> FragmentSettingZenbenex.saveQalqalah(editor, buttonView, isChecked));

		// text example
		
		// warna
		int red, brown, purple, orange, turquoise, amber, black, gold;
		// These locals hold colour resource ids, not colour values; App.getColorCompat resolves
		// them at each setSpan. The names are only local labels; black, for example, holds
		// R.color.ghunna.
		red = R.color.idgham_with_ghunna_dark;
		
		brown = R.color.idgham_without_ghunna_dark;
		
		purple = R.color.ikhfa_dark;
		
		orange = R.color.idgham_mimi_dark;
		
		turquoise = R.color.iqlab;
		
		amber = R.color.ikhfa_syafawi;
		
		black = R.color.ghunna;
		
		gold = R.color.qalqalah_dark;

		// ghunnah
		AppCompatTextView txtExample1 = layout.findViewById(R.id.txtExample1);
		// The base text colour follows the theme, and only the spanned ranges below override it
		// with a rule colour.
		txtExample1.setTextColor(App.getColorCompat(activity, (lightTheme) ? R.color.tajweed_text_light : R.color.tajweed_text_dark));
		
		// apply font here
		TypefaceApplier.applyAppCompatTypeface(txtExample1, "qalammajeed3.ttf", activity);

		// The sample is written as Unicode escapes. Span offsets below count UTF-16 units of this
		// string, diacritics and spaces included, so any edit to the text shifts every offset
		// after it.
		String htmlExample1 = "\u062b\u064f\u0645\u0651\u064e \u0644\u064e\u062a\u064e\u0631\u064e\u0648\u064f\u0646\u0651\u064e\u0647\u064e\u0627 \u0639\u064e\u064a\u0652\u0646\u064e \u0627\u0644\u0652\u064a\u064e\u0642\u0650\u064a\u0652\u0646\u0650";

		SpannableString ssIdzhar1 = new SpannableString(htmlExample1);
		// Offsets are start-inclusive and end-exclusive: 2 to 5 colours the three units at indices
		// 2, 3 and 4. EXCLUSIVE_EXCLUSIVE keeps the span from growing when text is inserted at
		// either edge.
		ssIdzhar1.setSpan(new ForegroundColorSpan(App.getColorCompat(activity, black)), 2, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssIdzhar1.setSpan(new ForegroundColorSpan(App.getColorCompat(activity, black)), 14, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// A SpannableString passed to setText keeps its spans, so only the marked ranges show the
		// rule colour.
		txtExample1.setText(ssIdzhar1);

		// Idgham bil Ghunnah
		AppCompatTextView txtExample2 = layout.findViewById(R.id.txtExample2);
		txtExample2.setTextColor(App.getColorCompat(activity, (lightTheme) ? R.color.tajweed_text_light : R.color.tajweed_text_dark));
		
		// apply font here
		TypefaceApplier.applyAppCompatTypeface(txtExample2, "qalammajeed3.ttf", activity);

		String htmlExample2 = "\u0641\u064e\u0645\u064e\u0646\u0652 \u064a\u0651\u064e\u0639\u0652\u0645\u064e\u0644\u0652 \u0645\u0650\u062b\u0652\u0642\u064e\u0627\u0644\u064e \u0630\u064e\u0631\u0651\u064e\u0629\u064d \u062e\u064e\u064a\u0652\u0631\u064b\u0627 \u064a\u0651\u064e\u0631\u064e\u0647\u0657";

		SpannableString ssGhunna = new SpannableString(htmlExample2);
		// Each range needs its own span object, because setting the same span instance again on a
		// Spannable moves it rather than adding a second copy. Here 4 to 10 covers six units and
		// 39 to 46 covers seven.
		ssGhunna.setSpan(new ForegroundColorSpan(App.getColorCompat(activity, red)), 4, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssGhunna.setSpan(new ForegroundColorSpan(App.getColorCompat(activity, red)), 39, 46, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		txtExample2.setText(ssGhunna);

		// Idgham bi laa Ghunnah
		AppCompatTextView txtExample3 = layout.findViewById(R.id.txtExample3);
		txtExample3.setTextColor(App.getColorCompat(activity, (lightTheme) ? R.color.tajweed_text_light : R.color.tajweed_text_dark));
		
		// apply font here
		TypefaceApplier.applyAppCompatTypeface(txtExample3, "qalammajeed3.ttf", activity);

		String htmlExample3 = "\u0648\u064e\u064a\u0652\u0644\u064c \u0644\u0651\u0650\u0640\u0643\u064f\u0644\u0651\u0650 \u0647\u064f\u0645\u064e\u0632\u064e\u0629\u064d \u0644\u0651\u064f\u0645\u064e\u0632\u064e\u0629\u064d";

		SpannableString ssIdzhamBG = new SpannableString(htmlExample3);
		ssIdzhamBG.setSpan(new ForegroundColorSpan(App.getColorCompat(activity, brown)), 4, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssIdzhamBG.setSpan(new ForegroundColorSpan(App.getColorCompat(activity, brown)), 23, 29, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		txtExample3.setText(ssIdzhamBG);

		// Idgham mimi
		AppCompatTextView txtExample4 = layout.findViewById(R.id.txtExample4);
		txtExample4.setTextColor(App.getColorCompat(activity, (lightTheme) ? R.color.tajweed_text_light : R.color.tajweed_text_dark));
		
		// apply font here
		TypefaceApplier.applyAppCompatTypeface(txtExample4, "qalammajeed3.ttf", activity);

		String htmlExample4 = "\u0631\u064e\u0627\u0646\u064e \u0639\u064e\u0644\u0670\u0649 \u0642\u064f\u0644\u064f\u0648\u0652\u0628\u0650\u0647\u0650\u0645\u0652 \u0645\u0651\u064e\u0627 \u0643\u064e\u0627\u0646\u064f\u0648\u0652\u0627 \u064a\u064e\u0643\u0652\u0633\u0650\u0628\u064f\u0648\u0652\u0646\u064e";

		SpannableString ssIdzhamBL = new SpannableString(htmlExample4);
		// Only one range is marked in this sample: units 22 through 27.
		ssIdzhamBL.setSpan(new ForegroundColorSpan(App.getColorCompat(activity, orange)), 22, 28, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		txtExample4.setText(ssIdzhamBL);

		// iqlab
		AppCompatTextView txtExample5 = layout.findViewById(R.id.txtExample5);
		txtExample5.setTextColor(App.getColorCompat(activity, (lightTheme) ? R.color.tajweed_text_light : R.color.tajweed_text_dark));
		
		// apply font here
		TypefaceApplier.applyAppCompatTypeface(txtExample5, "qalammajeed3.ttf", activity);

		String htmlExample5 = "\u0627\u064e\u0644\u0650\u064a\u0652\u0645\u064c\u2005\u0628\u06e2\u0650\u0645\u064e\u0627 \u0643\u064e\u0627 \u0646\u064f\u0648\u0652\u0627 \u064a\u064e\u0643\u0652\u0630\u0650\u0628\u064f\u0648\u0652\u0646\u064e";

		SpannableString ssIdzhamMS = new SpannableString(htmlExample5);
		// A single range, 6 to 12, covering six units.
		ssIdzhamMS.setSpan(new ForegroundColorSpan(App.getColorCompat(activity, turquoise)), 6, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		txtExample5.setText(ssIdzhamMS);

		// ikhfa
		AppCompatTextView txtExample6 = layout.findViewById(R.id.txtExample6);
		txtExample6.setTextColor(App.getColorCompat(activity, (lightTheme) ? R.color.tajweed_text_light : R.color.tajweed_text_dark));
		
		// apply font here
		TypefaceApplier.applyAppCompatTypeface(txtExample6, "qalammajeed3.ttf", activity);

		String htmlExample6 = "\u0648\u064e\u0643\u064f\u0646\u0652\u062a\u064f\u0645\u0652 \u0627\u064e\u0645\u0652\u0648\u064e\u0627 \u062a\u064b\u0627 \u0641\u064e\u0627\u064e \u062d\u0652\u064a\u064e\u0627 \u06a9\u064f\u0645\u0652";

		SpannableString ssIqlab = new SpannableString(htmlExample6);
		ssIqlab.setSpan(new ForegroundColorSpan(App.getColorCompat(activity, purple)), 4, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssIqlab.setSpan(new ForegroundColorSpan(App.getColorCompat(activity, purple)), 19, 25, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		txtExample6.setText(ssIqlab);

		// ikhfa syafawi
		AppCompatTextView txtExample7 = layout.findViewById(R.id.txtExample7);
		txtExample7.setTextColor(App.getColorCompat(activity, (lightTheme) ? R.color.tajweed_text_light : R.color.tajweed_text_dark));
		
		// apply font here
		TypefaceApplier.applyAppCompatTypeface(txtExample7, "qalammajeed3.ttf", activity);

		String htmlExample7 = "\u0644\u064e\u0640\u0633\u0652\u062a\u064e \u0639\u064e\u0644\u064e\u064a\u0652\u0647\u0650\u0645\u0652 \u0628\u0650\u0645\u064f\u0635\u064e\u064a\u0652\u0637\u0650\u0631\u0652";

		SpannableString ssIkhfa = new SpannableString(htmlExample7);
		// A single range, 16 to 21, covering five units.
		ssIkhfa.setSpan(new ForegroundColorSpan(App.getColorCompat(activity, amber)), 16, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		txtExample7.setText(ssIkhfa);

		// qalqalah
		AppCompatTextView txtExample8 = layout.findViewById(R.id.txtExample8);
		txtExample8.setTextColor(App.getColorCompat(activity, (lightTheme) ? R.color.tajweed_text_light : R.color.tajweed_text_dark));
		
		// apply font here
		TypefaceApplier.applyAppCompatTypeface(txtExample8, "qalammajeed3.ttf", activity);

		String htmlExample8 = "\u0627\u0650\u0642\u0652\u0631\u064e\u0623\u0652 \u0628\u0650\u0627\u0633\u0652\u0645\u0650 \u0631\u064e\u0628\u0651\u0650\u0643\u064e \u0627\u0644\u0651\u064e\u0630\u0650\u064a\u0652 \u062e\u064e\u0644\u064e\u0642\u064e\u06da";

		// SpannableString
		SpannableString ss = new SpannableString(htmlExample8);
		// Each qalqalah range covers only two units: 2 to 4 and 38 to 40.
		ss.setSpan(new ForegroundColorSpan(App.getColorCompat(activity, gold)), 2, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(App.getColorCompat(activity, gold)), 38, 40, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		txtExample8.setText(ss);

		// click action
		AppCompatImageButton play1 = layout.findViewById(R.id.playExample1);
		// Each method reference binds a button to a one-line wrapper that passes a fixed rule name
		// to playSound.
		play1.setOnClickListener(this::playGhunna);
		// SRC_ATOP tints the icon's opaque pixels with the theme text colour and keeps its
		// transparent areas.
		play1.setColorFilter(App.getColorCompat(activity, (lightTheme) ? R.color.tajweed_text_light : R.color.tajweed_text_dark), PorterDuff.Mode.SRC_ATOP);

		AppCompatImageButton play2 = layout.findViewById(R.id.playExample2);
		play2.setOnClickListener(this::playIdghamWithGhunna);
		play2.setColorFilter(App.getColorCompat(activity, (lightTheme) ? R.color.tajweed_text_light : R.color.tajweed_text_dark), PorterDuff.Mode.SRC_ATOP);

		AppCompatImageButton play3 = layout.findViewById(R.id.playExample3);
		play3.setOnClickListener(this::playIdghamWithoutGhunna);
		play3.setColorFilter(App.getColorCompat(activity, (lightTheme) ? R.color.tajweed_text_light : R.color.tajweed_text_dark), PorterDuff.Mode.SRC_ATOP);

		AppCompatImageButton play4 = layout.findViewById(R.id.playExample4);
		play4.setOnClickListener(this::playIdghamMimi);
		play4.setColorFilter(App.getColorCompat(activity, (lightTheme) ? R.color.tajweed_text_light : R.color.tajweed_text_dark), PorterDuff.Mode.SRC_ATOP);

		AppCompatImageButton play5 = layout.findViewById(R.id.playExample5);
		play5.setOnClickListener(this::playIqlab);
		play5.setColorFilter(App.getColorCompat(activity, (lightTheme) ? R.color.tajweed_text_light : R.color.tajweed_text_dark), PorterDuff.Mode.SRC_ATOP);

		AppCompatImageButton play6 = layout.findViewById(R.id.playExample6);
		play6.setOnClickListener(this::playIkhfa);
		play6.setColorFilter(App.getColorCompat(activity, (lightTheme) ? R.color.tajweed_text_light : R.color.tajweed_text_dark), PorterDuff.Mode.SRC_ATOP);

		AppCompatImageButton play7 = layout.findViewById(R.id.playExample7);
		play7.setOnClickListener(this::playIkhfaSyafawi);
		play7.setColorFilter(App.getColorCompat(activity, (lightTheme) ? R.color.tajweed_text_light : R.color.tajweed_text_dark), PorterDuff.Mode.SRC_ATOP);

		AppCompatImageButton play8 = layout.findViewById(R.id.playExample8);
		play8.setOnClickListener(this::playQalqalah);
		play8.setColorFilter(App.getColorCompat(activity, (lightTheme) ? R.color.tajweed_text_light : R.color.tajweed_text_dark), PorterDuff.Mode.SRC_ATOP);

		return layout;
	}

	/**
	 * Maps a rule name to a raw audio resource and plays it on a new MediaPlayer. The case labels
	 * must match the strings in the play wrappers exactly; a name with no matching case creates no
	 * player. MediaPlayer.create returns null if the resource cannot be prepared, and start would
	 * then throw the NullPointerException caught below. Both caught exceptions are only printed,
	 * so a failed playback does not end the screen.
	 */
	private void playSound(final String qari)
	{
		try
		{
			int resId;
			if (mediaPlayer != null)
			{
				// Resetting stops any playback in progress, and release frees the player's native
				// resources before a replacement is created.
				MediaPlayer mp = mediaPlayer;
				mp.reset();
				mp.release();
			}
			// A switch on a String matches with equals, so the match is case-sensitive.
			switch (qari)
			{
				case "Ghunna":
					resId = R.raw.tajweed_ghunna;
					// create prepares the player synchronously from the raw resource, which is why
					// start can be called right after it.
					mediaPlayer = MediaPlayer.create(activity, resId);
					mediaPlayer.start();
					break;
				case "IdghamWithGhunna":
					resId = R.raw.tajweed_idgham_with_ghunna;
					mediaPlayer = MediaPlayer.create(activity, resId);
					mediaPlayer.start();
					break;
				case "IdghamWithoutGhunna":
					resId = R.raw.tajweed_idgham_without_ghunna;
					mediaPlayer = MediaPlayer.create(activity, resId);
					mediaPlayer.start();
					break;
				case "IdghamMimi":
					resId = R.raw.tajweed_idgham_mimi;
					mediaPlayer = MediaPlayer.create(activity, resId);
					mediaPlayer.start();
					break;
				case "Iqlab":
					resId = R.raw.tajweed_iqlab;
					mediaPlayer = MediaPlayer.create(activity, resId);
					mediaPlayer.start();
					break;
				case "Ikhfa":
					resId = R.raw.tajweed_ikhfa;
					mediaPlayer = MediaPlayer.create(activity, resId);
					mediaPlayer.start();
					break;
				case "IkhfaSyafawi":
					resId = R.raw.tajweed_ikhfa_syafawi;
					mediaPlayer = MediaPlayer.create(activity, resId);
					mediaPlayer.start();
					break;
				case "Qalqalah":
					resId = R.raw.tajweed_qalqalah;
					mediaPlayer = MediaPlayer.create(activity, resId);
					mediaPlayer.start();
					break;
			}
		}
		catch (IllegalStateException e)
		{
			// The error is printed and the method returns, leaving the UI as it was.
			e.printStackTrace();
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Wraps an HTML fragment in a full page. Its style sheet declares the qalammajeed3 font from
	 * the app assets, a transparent body, the theme text colour, and .arabic and .arabicRa classes
	 * that the fragment markup can use for larger Arabic text.
	 */
	private void loadStyledHtml(final WebView webView, final String html)
	{
		// Text colour for the theme: dark grey on a light theme, light grey on a dark one.
		final String customColor = (lightTheme) ? "#595959" : "#E0E0E0";
		String source = "<html><head><style type='text/css'>@font-face {font-family: qalammajeed3;src: url('file:///android_asset/fonts/qalammajeed3.ttf')}"
			+ "body {background: transparent;text-align: left; margin: 0.6em 1.2em 0.6em 1.2em; line-height: 22px; font-size: 12px; color:"
				+ customColor
					+ "}body .arabic{font-family: qalammajeed3; font-size: 16px;}body i .arabic{font-style: normal;}body .arabicRa{font-family: qalammajeed3; font-size: 18px;}</style></head><body>";
		String end = "</body></html>";
		String htmlSource = source + html + end;
		// Scrollbars and the scroll container are turned off so the WebView shows the description
		// as static content.
		webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollContainer(false);
		webView.loadDataWithBaseURL("file:///android_asset/", htmlSource, "text/html", "UTF-8", null);
		// The background is made transparent on the view as well as in the CSS body, so the
		// fragment background shows through.
		webView.setBackgroundColor(Color.TRANSPARENT);
	}

	// save Qalqalah
	private static void saveQalqalah(SharedPreferences.Editor editor, CompoundButton buttonView, boolean isChecked)
	{
		// buttonView is ignored; only isChecked is written under the rule's key. apply updates the
		// in-memory preferences at once and writes to disk in the background.
		editor.putBoolean("tjwQalqalah", isChecked);
		editor.apply();
	}

	// save ikhfa syafawi
	private static void saveIkhfaSyafawi(SharedPreferences.Editor editor, CompoundButton buttonView, boolean isChecked)
	{
		editor.putBoolean("tjwIkhfaSyafawi", isChecked);
		editor.apply();
	}

	// save ikhfa
	private static void saveIkhfa(SharedPreferences.Editor editor, CompoundButton buttonView, boolean isChecked)
	{
		editor.putBoolean("tjwIkhfa", isChecked);
		editor.apply();
	}

	// save iqlab
	private static void saveIqlab(SharedPreferences.Editor editor, CompoundButton buttonView, boolean isChecked)
	{
		editor.putBoolean("tjwIqlab", isChecked);
		editor.apply();
	}

	// save idgham mimi
	private static void saveIdghamMimi(SharedPreferences.Editor editor, CompoundButton buttonView, boolean isChecked)
	{
		editor.putBoolean("tjwIdghamMimi", isChecked);
		editor.apply();
	}

	// save idgham bi laa ghunnah
	private static void saveIdghamWithoutGhunna(SharedPreferences.Editor editor, CompoundButton buttonView, boolean isChecked)
	{
		editor.putBoolean("tjwIdghamWithoutGhunna", isChecked);
		editor.apply();
	}

	// save ghunnah
	private static void saveGhunna(SharedPreferences.Editor editor, CompoundButton buttonView, boolean isChecked)
	{
		editor.putBoolean("tjwGhunna", isChecked);
		editor.apply();
	}

	// save idgham bi ghunnah
	private static void saveIdghamWithGhunna(SharedPreferences.Editor editor, CompoundButton buttonView, boolean isChecked)
	{
		// The preference keys written by these helpers use the same names as the app.settings
		// fields that seed the switches in onCreateView.
		editor.putBoolean("tjwIdghamWithGhunna", isChecked);
		editor.apply();
	}

	/**
	 * The view parameter exists only so the method matches View.OnClickListener as a method
	 * reference; the fixed string selects the case in playSound.
	 */
	private void playGhunna(View view)
	{
		playSound("Ghunna");
	}

	private void playIdghamWithGhunna(View view)
	{
		playSound("IdghamWithGhunna");
	}

	private void playIdghamWithoutGhunna(View view)
	{
		playSound("IdghamWithoutGhunna");
	}

	private void playIdghamMimi(View view)
	{
		playSound("IdghamMimi");
	}

	private void playIqlab(View view)
	{
		playSound("Iqlab");
	}

	private void playIkhfa(View view)
	{
		playSound("Ikhfa");
	}

	private void playIkhfaSyafawi(View view)
	{
		playSound("IkhfaSyafawi");
	}

	private void playQalqalah(View view)
	{
		playSound("Qalqalah");
	}

	/**
	 * Releases the remaining player and then restores the settings title on the host, before the
	 * superclass call.
	 */
	@Override
	public void onDestroy()
	{
		try
		{
			// Only the most recent player can still be held here, because playSound releases each
			// earlier one before creating the next.
			if (mediaPlayer != null)
				mediaPlayer.release();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}
		
		// The host shows the settings title again once this page is removed.
		activity.setActionBarTitle(getString(R.string.settings_title));

		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The title is set on every resume, not once, so returning from another screen brings this
		// page's title back.
		activity.setActionBarTitle(getString(R.string.tajweed_page_title));
	}
}
