/*
 * Runs a text search over the Quran indexes from a toolbar SearchView and shows one of three
 * results: a summary when the query names a sura, verse hits grouped by sura, or an empty-result
 * message. The screen also holds a list of past queries kept in SearchHistory. A submitted query
 * is normalized and, if it has at least three characters, handed to ProcessQueryTask. Its
 * background pass fills the task's own groups, and its UI-thread completion swaps them into
 * resultGroups and chooses which views to show. The fields dataChanged, queryLoaded and lastQuery
 * are shared between the activity and the task. They decide whether a back press restarts the
 * activity and whether a rerun skips the sura-name lookup.
 */
package com.prirovio.alquran;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SearchView;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.ump.FormError;

import adapters.IconArrayAdapter;
import adapters.SearchResultAdapter;

import app.prayer.Group;
import app.prayer.LabeledText;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import data.SearchHistory;

/**
 *	Quran search activity class.
 */

public class ActivitySearch extends ActivityBase implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
	/**
	 * Reassigned to this in onCreate; the background task and dialogs use it to reach resources
	 * and settings.
	 */
	private Context context = this;

	private SearchView searchView;
	private RelativeLayout resultsContainer;
	private AppCompatTextView summaryView;
	private AppCompatTextView suggestionView;
	private ImageView emptyImage;
	private ExpandableListView resultsList;
	private SearchResultAdapter resultsAdapter;
	/**
	 * Cleared in onPreExecute and set at the end of doInBackground; while true, a back press
	 * restarts the activity instead of finishing it.
	 */
	private boolean dataChanged = false;
	/**
	 * When true at task start and the query equals lastQuery ignoring case, doInBackground skips
	 * the sura-name lookup, so the text is searched as a phrase; doInBackground resets it to false
	 * when it ends.
	 */
	private boolean queryLoaded = false;
	/**
	 * Set only when onPostExecute offers the phrase suggestion, so the suggestion rerun can be
	 * recognised by comparing against it.
	 */
	private String lastQuery = "";
	/**
	 * 0 for the searchAll button, 1 for searchSpecial; passed to each index search and to
	 * SearchResultAdapter, and stored under the "searchScope" preference key.
	 */
	private int searchScope = 0;
	private SearchHistory searchHistory;
	/**
	 * Raw list from SearchHistory.getAll used as SimpleAdapter data, so each entry is a map whose
	 * "name" value fills the caption view.
	 */
	private ArrayList historyItems;
	private BaseAdapter historyAdapter;
	private ListView historyList;
	/**
	 * Raw SearchView text from onQueryTextChange, kept so a scope change can rerun whatever is
	 * typed without a new submit.
	 */
	private String queryText = "";
	/**
	 * The list the results adapter shows; replaced only in onPostExecute, and indexed by group
	 * position in onVerseClick.
	 */
	private final ArrayList<Group> resultGroups = new ArrayList<>();
	private boolean useLightTheme = true;
	private GoogleMobileAdsConsentManager consentManager;

	/**
	 * Guards initAds, which can be reached from onCreate and from the consent callback, so the
	 * interstitial is shown at most once per activity instance.
	 */
	private final AtomicBoolean interstitialShown = new AtomicBoolean(false);
	/**
	 * Routes system back presses through handleBackPress; registered with the dispatcher in
	 * onCreate.
	 */
	private final androidx.activity.OnBackPressedCallback backCallback =
			new androidx.activity.OnBackPressedCallback(true) {
				@Override
				public void handleOnBackPressed() {
					handleBackPress();
				}
			};

	/**
	 * Rebuilds the history list from storage after deleting the entry, using a fresh SimpleAdapter
	 * with the theme-matching row layout.
	 */
	private void removeQuery(String query, DialogInterface dialog, int which) {
		searchHistory.remove(query);
		historyItems = searchHistory.getAll();
		SimpleAdapter adapter = new SimpleAdapter(this, historyItems, useLightTheme ? R.layout.caption_layout : R.layout.caption_layout_dark, new String[]{"name"}, new int[]{R.id.caption});
		historyAdapter = adapter;
		historyList.setAdapter(adapter);
		// With no entries left the history panel is hidden and the summary view takes its place,
		// the same rule onCreate applies.
		if (historyItems.size() <= 0) {
			resultsContainer.setVisibility(View.GONE);
			summaryView.setVisibility(View.VISIBLE);
		} else {
			resultsContainer.setVisibility(View.VISIBLE);
			summaryView.setVisibility(View.GONE);
		}
	}

	private static void dismissDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	/**
	 * Runs on the thread started in onCreate; onResume prepares the data again on the UI thread.
	 */
	private void preloadData() {
		App.instance.prepareData(context);
	}

	/**
	 * The form error is not inspected; ads start only if the consent state allows requests.
	 */
	private void onConsentResult(FormError ignored) {
		if (consentManager.canRequestAds()) initAds();
	}

	/**
	 * Persists the chosen scope at once and reruns the search when the normalized, trimmed text
	 * has at least three characters; shorter text only saves the scope.
	 */
	private void onScopeChanged(RadioGroup group, int checkedId) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPrefs.edit();

		int length = 0;
		if (queryText != null) {
			queryText = AppUtils.normalizeWhitespace(queryText);
			queryText = queryText.trim();
			length = queryText.length();
		}

		int checkedScope = checkedId;

		if (checkedScope == R.id.searchAll) {
			searchScope = 0;
			editor.putInt("searchScope", 0);
			editor.apply();
			if (length >= 3) {
				// If the visible list came from a phrase search of lastQuery, keeping queryLoaded
				// true makes the rerun a phrase search again instead of a fresh sura-name match.
				queryLoaded = resultsList.getVisibility() == View.VISIBLE;
				new ProcessQueryTask().execute(queryText);
			}
		} else if (checkedScope == R.id.searchSpecial) {
			searchScope = 1;
			editor.putInt("searchScope", 1);
			editor.apply();
			if (length >= 3) {
				queryLoaded = resultsList.getVisibility() == View.VISIBLE;
				new ProcessQueryTask().execute(queryText);
			}
		}
	}

	/**
	 * Takes the query from the row's caption text and submits it (second argument true), which
	 * goes through onQueryTextSubmit; needs searchView, which exists only after
	 * onCreateOptionsMenu.
	 */
	private void onHistoryItemClick(AdapterView<?> parent, View view, int position, long id) {
		String query;
		AppCompatTextView captionView = view.findViewById(R.id.caption);
		query = captionView.getText().toString();
		searchView.setQuery(query, true);
		searchView.setIconified(false);
	}

	/**
	 * Returns true to consume the long press so no ordinary click follows; rows with empty
	 * captions offer no delete dialog.
	 */
	private boolean onHistoryItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		String query;
		AppCompatTextView captionView = view.findViewById(R.id.caption);
		query = captionView.getText().toString();
		if (query.length() > 0) {
			confirmSearch(query);
		}
		return true;
	}

	private void onHelpClick(View view) {
		showHelpDialog();
	}

	/**
	 * The child's label is parsed as the sura number and its text as the aya number, so both must
	 * hold integer strings or parseInt throws NumberFormatException; returning false leaves
	 * default click handling in place.
	 */
	private boolean onVerseClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
		ArrayList<LabeledText> childItems = resultGroups.get(groupPosition).getItems();
		int sura = Integer.parseInt(childItems.get(childPosition).getLabel());
		int aya = Integer.parseInt(childItems.get(childPosition).getText());
		showVerseDialog(sura, aya);
		return false;
	}

	/**
	 * Asks before deleting one history entry; only the positive button calls removeQuery.
	 */
	private void confirmSearch(String query) {
		final MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(this);

		alertDialog.setMessage(getResources().getString(R.string.delete_this_row, query));
		alertDialog.setPositiveButton(getResources().getString(R.string.ya), (dialog, which) -> removeQuery(query, dialog, which));
		alertDialog.setNegativeButton(getResources().getString(R.string.no), (dialog, which) -> dismissDialog(dialog, which));

		// Showing Alert Message
		alertDialog.show();
	}

	/**
	 * Restarts the screen by finishing and starting the same intent, with
	 * overridePendingTransition(0, 0) on both sides and the no-animation flag so the swap is not
	 * animated; the new instance starts with fresh fields and reloads history.
	 */
	private void recreateActivity() {
		Intent intent = getIntent();
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		overridePendingTransition(0, 0);
		startActivity(intent);
	}

	private void initAds() {
		// getAndSet returns the previous value, so only the first caller gets past this line.
		if (interstitialShown.getAndSet(true)) return;

		// A failure to mute is logged and the ad is still shown.
		try { MobileAds.setAppMuted(true); } catch (Exception e) { e.printStackTrace(); }

		MyInterstitialAd.showAd(this);
	}

	/**
	 * Searches the chosen index sura by sura, from 1 to 114. onPreExecute and onPostExecute run on
	 * the UI thread. doInBackground fills the task's own groups on a worker thread, which
	 * onPostExecute puts into resultGroups, and its return value is the query that onPostExecute
	 * receives.
	 */
	private class ProcessQueryTask extends AsyncTask<String, String, String> {
		/**
		 * Filled on the worker thread and copied into resultGroups only in onPostExecute.
		 */
		private final ArrayList<Group> foundGroups = new ArrayList<>();
		private boolean hasMatches = false;
		/**
		 * True when the query names a sura from 1 to 114; the per-sura grouping is then skipped
		 * and a summary is shown instead.
		 */
		private boolean suraMatched = false;
		/**
		 * True if any sura's index returned a hit for the query, checked only when a sura name
		 * matched.
		 */
		private boolean phraseMatched = false;
		/**
		 * Number of the sura the query named; 0 when none matched.
		 */
		private int suraNumber = 0;

		private ProgressDialog progressDialog;

		@Override
		protected String doInBackground(String... params) {
			final String query = params[0];

			ArrayList<LabeledText> items;
			String label;
			String text;
			String code;
			String suraName;
			String result;
			Group group;

			try {
				// A query that differs from lastQuery always gets the sura-name lookup.
				if (!query.equalsIgnoreCase(lastQuery)) {
					queryLoaded = false;
				}
				if (!queryLoaded) {
					// Only results from 1 to 114 count as a sura match; any other value means the
					// query is searched as a phrase.
					int surah = App.instance.suraNames.findSura(query);
					if (surah > 0 && surah <= 114) {
						suraMatched = true;
						suraNumber = surah;						/* decide so if matches phrase on Quran */
						// This pass only sets phraseMatched; the hits are discarded, and the loop
						// runs through all 114 suras even after the first hit.
						for (int sura = 1; sura <= 114; sura++) {
							// searchSource 1 selects mainIndex; any other value selects altIndex.
							items = App.instance.settings.searchSource == 1 ? App.instance.mainIndex.search(query, sura, searchScope) : App.instance.altIndex.search(query, sura, searchScope);

							if(items.size() > 0) phraseMatched = true;
						}
					}
				}
				// Reached both when no sura name matched and when the lookup was skipped for a
				// suggestion rerun.
				if (!suraMatched) {
					for (int i = 1; i <= 114; i++) {
						// A fresh list per sura keeps each group's items separate.
						items = new ArrayList<>();
						final ArrayList<LabeledText> sourceItems = App.instance.settings.searchSource == 1 ? App.instance.mainIndex.search(query, i, searchScope) : App.instance.altIndex.search(query, i, searchScope);
						if (sourceItems.size() > 0) {
							for (int j = 0; j < sourceItems.size(); j++) {
								label = sourceItems.get(j).getLabel();
								text = sourceItems.get(j).getText();
								code = sourceItems.get(j).getCode().trim();
								items.add(new LabeledText(text, label, code));
								hasMatches = true;
							}
							// Suras without hits get no group; for example, three hits in sura 2
							// produce one group titled with sura 2's name and subtitled with
							// ayat_matched formatted with 3.
							suraName = App.getSuraName(context, i);
							result = getResources().getString(R.string.ayat_matched, sourceItems.size());
							group = new Group(suraName, result, items);
							foundGroups.add(group);
						}
					}
				}

			} catch (Exception e) {
				// Any failure is logged; groups collected before it stay in foundGroups and are
				// still shown by onPostExecute.
				e.printStackTrace();
			}

			// Set even after a failure, so the next back press restarts the activity.
			dataChanged = true;
			queryLoaded = false;

			return query;
		}

		@Override
		protected void onPostExecute(String result) {
			// The progress dialog is dismissed only while the activity is alive, and window or
			// state errors from dismissing are logged.
			if (!isFinishing()) {
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (final WindowManager.BadTokenException e) {
					e.printStackTrace();
				} catch (final IllegalStateException e) {
					e.printStackTrace();
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}

			// Every result view is hidden first so each branch below shows only its own views.
			emptyImage.setVisibility(View.GONE);
			summaryView.setVisibility(View.GONE);
			summaryView.setGravity(Gravity.CENTER);
			suggestionView.setVisibility(View.GONE);
			resultsContainer.setVisibility(View.GONE);
			historyList.setVisibility(View.GONE);
			resultsList.setVisibility(View.GONE);
			// The groups are replaced on the UI thread, so results never carry over from the
			// previous search.
			resultGroups.clear();
			resultGroups.addAll(foundGroups);

			if (suraMatched) {
				summaryView.setVisibility(View.VISIBLE);
				summaryView.setClickable(true);

				// This suraName carries the sura string prefix and is also the title of the dialog
				// opened from the summary.
				String suraName = getResources().getString(R.string.sura) + " " + App.getSuraName(context, suraNumber);
				String markSuraName = getResources().getString(R.string.sura_name);
				String summaryRawText =  getResources().getString(R.string.exact_matched, suraName);
				// Both sides are wrapped in a leading space and trailing comma and lowercased, so
				// the query must match whole words ending the name: with suraName "A B", "b" or "a
				// b" gives exact_matched while "a" gives partial_matched.
				if(!(" "+ suraName +",").toLowerCase().contains((" "+ result +",").toLowerCase())) {
					summaryRawText =  getResources().getString(R.string.partial_matched, suraName);
				}
				SpannableString summaryContent =  new SpannableString(summaryRawText);
				CharacterStyle markSpan;
				try {
					markSpan = new ForegroundColorSpan(App.getColorCompat(context, useLightTheme ? R.color.md_green_700 : R.color.md_green_400));
					// The first occurrence of the sura_name string is coloured and underlined; if
					// it is absent, indexOf returns -1, setSpan throws IndexOutOfBoundsException,
					// and the summary is shown unstyled.
					summaryContent.setSpan(markSpan, summaryRawText.indexOf(markSuraName), summaryRawText.indexOf(markSuraName)+ markSuraName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					markSpan = new UnderlineSpan();
					summaryContent.setSpan(markSpan, summaryRawText.indexOf(markSuraName), summaryRawText.indexOf(markSuraName)+ markSuraName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
				summaryView.setText(summaryContent);
				// Tapping the summary opens the read options for this task's suraNumber.
				summaryView.setOnClickListener(v -> openSuraFromSummary(suraName, v));
				try {
					// Only searches that matched a sura or found hits are added to history;
					// storage failures are logged.
					searchHistory.add(result);
				}catch (Exception e){
					e.printStackTrace();
				}
				// For these suras a search of the query as a phrase is offered as well
				int surah = suraNumber;
				if(surah == 2 || surah == 3 || surah == 4 || surah ==5 || surah == 9 ||
						surah == 10 || surah == 11 || surah ==12 || surah == 14 || surah == 17 ||
						surah == 18 || surah == 19 || surah ==22 || surah == 24 || surah == 29||
						surah == 31 || surah == 33 || surah ==36 || surah == 38 || surah == 47 ||
						surah == 48 || surah == 51 || surah ==54 || surah == 55 || surah == 58 ||
						surah == 60 || surah == 62 || surah ==63 || surah == 65 || surah == 68 ||
						surah == 69 || surah == 71 || surah ==72 || surah == 73 || surah == 74 ||
						surah == 77 || surah == 86 || surah ==89 || surah == 90 || surah == 93 ||
						surah == 98 || surah == 99 || surah ==102|| surah == 106|| surah == 107 ||
						surah == 112|| surah == 109)
				{
					// The suggestion needs both a phrase hit and a query of at most eight
					// characters; a nine-character query that names a listed sura gets the summary
					// alone.
					if( phraseMatched && result.length() <= 8 ) {
						// These two assignments make the suggestion's rerun of the same text pass
						// the lastQuery check in doInBackground and skip the sura-name lookup, so
						// it returns phrase hits.
						queryLoaded = true;
						lastQuery = result;
						suggestionView.setVisibility(View.VISIBLE);

						String suggessionMarkContent = getResources().getString(R.string.suggession_others, result);
						String suggessionMarkText = markSuraName;
						SpannableString suggessionMarkSpan = new SpannableString(suggessionMarkContent);
						CharacterStyle linkSpan;
						try {
							linkSpan = new ForegroundColorSpan(App.getColorCompat(context, useLightTheme ? R.color.md_green_700 : R.color.md_green_400));
							// Same span handling as the summary: a missing sura_name text leaves
							// the suggestion unstyled.
							suggessionMarkSpan.setSpan(linkSpan, suggessionMarkContent.indexOf(suggessionMarkText), suggessionMarkContent.indexOf(suggessionMarkText) + suggessionMarkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							linkSpan = new UnderlineSpan();
							suggessionMarkSpan.setSpan(linkSpan, suggessionMarkContent.indexOf(suggessionMarkText), suggessionMarkContent.indexOf(suggessionMarkText) + suggessionMarkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
						}

						SpannableStringBuilder suggessionContent = new SpannableStringBuilder();
						suggessionContent.append("• ");
						suggessionContent.append(suggessionMarkSpan);
						suggestionView.setText(suggessionContent);
						suggestionView.setClickable(true);
						// Tapping the suggestion starts a new task for the same query.
						suggestionView.setOnClickListener(v -> onSuggestionClick(result, v));

						// The summary gets the same bullet and left alignment so the two lines
						// read as a list.
						SpannableStringBuilder summaryBuilder = new SpannableStringBuilder();
						summaryBuilder.append("• ");
						summaryBuilder.append(summaryContent);
						summaryView.setText(summaryBuilder);
						summaryView.setGravity(Gravity.LEFT);

					}
				}

			} else if (hasMatches) {
				resultsList.setVisibility(View.VISIBLE);
				// A new adapter is built over resultGroups with this query and the current scope,
				// replacing the empty one set in onCreate.
				resultsAdapter = new SearchResultAdapter(ActivitySearch.this, resultGroups, result, useLightTheme, searchScope);
				resultsList.setAdapter(resultsAdapter);
				try {
					resultsAdapter.notifyDataSetChanged();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Only the first sura group opens automatically.
				expandFirstGroup();
				try {
					searchHistory.add(result);
				}catch (Exception e){
					e.printStackTrace();
				}
			} else {
				// No sura match and no hits: the summary names the query, is not clickable, and
				// the empty image is shown.
				summaryView.setVisibility(View.VISIBLE);
				summaryView.setClickable(false);
				summaryView.setText(getResources().getString(R.string.searched_empty, result));
				emptyImage.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog can be cancelled with back, but that only dismisses it; the task keeps
			// running and onPostExecute still updates the views.
			progressDialog = new ProgressDialog(ActivitySearch.this, useLightTheme ? R.style.ProgressDialogLight : R.style.ProgressDialogDark);
			progressDialog.setMessage(getResources().getString(R.string.processing));
			progressDialog.setIndeterminate(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(true);
			progressDialog.show();
			// Cleared so the back-press rule reflects only completed searches.
			dataChanged = false;
		}

		/**
		 * Starts a new task because an AsyncTask instance can be executed only once.
		 */
		private void onSuggestionClick(String result, View view) {
			final ProcessQueryTask searchTask = new ProcessQueryTask();
			searchTask.execute(result);
		}

		/**
		 * Uses the sura number found by the task that built this summary.
		 */
		private void openSuraFromSummary(String suraName, View v) {
			showSuraDialog(suraNumber, suraName);
		}
	}

	/**
	 * Empties the search history off the UI thread behind a non-cancelable dialog, then shows a
	 * toast and restarts the activity so the history list reloads empty.
	 */
	private class ClearHistoryTask extends AsyncTask<String, String, String> {
		private ProgressDialog progressDialog;

		@Override
		protected String doInBackground(String... params) {
			try {
				// A failure to clear is logged, and the toast and restart still follow.
				searchHistory.clear();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			if (!isFinishing()) {
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (final WindowManager.BadTokenException e) {
					e.printStackTrace();
				} catch (final IllegalStateException e) {
					e.printStackTrace();
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
			App.showToast(context, getResources().getString(R.string.history_3));
			recreateActivity();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(ActivitySearch.this, useLightTheme ? R.style.ProgressDialogLight : R.style.ProgressDialogDark);
			progressDialog.setMessage(getResources().getString(R.string.history));
			progressDialog.setIndeterminate(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	/**
	 * Guards against an empty adapter, where expandGroup(0) has no group to open.
	 */
	private void expandFirstGroup() {
		if (resultsAdapter.getGroupCount() > 0) {
			resultsList.expandGroup(0);
		}
	}

	/**
	 * Offers two read options with the same icon; the chosen index decides the paging mode in
	 * startVerseActivity.
	 */
	private void showVerseDialog(int sura, int aya) {
		String[] menuItems = {getString(R.string.baca_ayat), getResources().getString(R.string.baca_sura)};
		int icon = useLightTheme ? R.drawable.ic_action_chapter : R.drawable.ic_action_chapter_dark;
		Integer[] menuIcons = new Integer[]{icon, icon};
		IconArrayAdapter adapter = new IconArrayAdapter(ActivitySearch.this, menuItems, menuIcons);

		Intent intent = new Intent(ActivitySearch.this, ActivityQuran.class);
		new MaterialAlertDialogBuilder(ActivitySearch.this)
				.setTitle(App.instance.getVerseTitle(context, sura, aya))
				.setAdapter(adapter, (dialog1, which1) -> startVerseActivity(intent, sura, aya, dialog1, which1))
				.show();
	}

	/**
	 * Same two options as the verse dialog, but the chosen sura opens at aya 1; the icon follows
	 * the theme setting read from settings.
	 */
	private void showSuraDialog(int sura, String suraName) {
		String[] menuItems = {getString(R.string.baca_ayat), getResources().getString(R.string.baca_sura)};
		int icon = App.instance.settings.isLightTheme(this) ? R.drawable.ic_action_chapter : R.drawable.ic_action_chapter_dark;
		Integer[] menuIcons = new Integer[]{icon, icon};
		IconArrayAdapter adapter = new IconArrayAdapter(ActivitySearch.this, menuItems, menuIcons);

		Intent intent = new Intent(ActivitySearch.this, ActivityQuran.class);
		new MaterialAlertDialogBuilder(ActivitySearch.this)
				.setTitle(suraName)
				.setAdapter(adapter, (dialog1, which1) -> startSuraActivity(intent, sura, dialog1, which1))
				.show();
	}

	/**
	 * Choice 0 sends PAGING 1 and any other choice sends PAGING 2, along with the sura and aya to
	 * open.
	 */
	private void startVerseActivity(Intent intent, int sura, int aya, DialogInterface dialog, int which) {
		if (which == 0) {
			intent.putExtra("PAGING", 1);
		} else {
			intent.putExtra("PAGING", 2);
		}
		intent.putExtra("SURA", sura);
		intent.putExtra("AYA", aya);
		startActivity(intent);
	}

	private void startSuraActivity(Intent intent, int sura, DialogInterface dialog, int which) {
		if (which == 0) {
			intent.putExtra("PAGING", 1);
		} else {
			intent.putExtra("PAGING", 2);
		}
		intent.putExtra("SURA", sura);
		intent.putExtra("AYA", 1);
		startActivity(intent);
	}

	/**
	 * Although opened from the help button, the dialog asks to clear history, and its positive
	 * button starts ClearHistoryTask.
	 */
	private void showHelpDialog() {
		final MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(this);
		alertDialog.setIcon(useLightTheme ? R.drawable.action_help : R.drawable.action_help_dark);
		alertDialog.setTitle(getResources().getString(R.string.history_2));
		alertDialog.setMessage(getResources().getString(R.string.clear_history));
		alertDialog.setPositiveButton(getResources().getString(R.string.ya), (dialog, which) -> onClearHistoryConfirmed(dialog, which));
		alertDialog.setNegativeButton(getResources().getString(R.string.no), (dialog, which) -> cancelDialog(dialog, which));
		alertDialog.show();
	}

	private void onClearHistoryConfirmed(DialogInterface dialog, int which) {
		final ClearHistoryTask syncTask = new ClearHistoryTask();
		syncTask.execute();
	}

	private static void cancelDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	/**
	 * Shared by the back callback and the toolbar home button.
	 */
	private void handleBackPress() {
		if (dataChanged) {
			recreateActivity();
		} else {
			finish();
		}
	}

	@Override
	public boolean onClose() {
		recreateActivity();
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		App.instance.settings.load(this);
		// Data preparation runs on a plain thread while the layout is built below.
		new Thread(this::preloadData).start();

		// setTheme must come before setContentView so the layout inflates with the dark theme.
		if (!App.instance.settings.isLightTheme(context)) {
			setTheme(R.style.Theme_AlQuran_Dark); /* dark! */
			useLightTheme = false;
		}

		setContentView(R.layout.activity_search);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_arrow_back);
			getSupportActionBar().setElevation(0);
		}

		// Premium users skip consent and ads; otherwise initAds may be reached here with stored
		// consent and again from the callback, and interstitialShown keeps it to one showing.
		if (!App.isPremium(this)) {
			consentManager = GoogleMobileAdsConsentManager.getInstance(this);

			consentManager.gatherConsent(this, this::onConsentResult);

			if (consentManager.canRequestAds()) initAds();

		}

		RelativeLayout pageLayout = (RelativeLayout) findViewById(R.id.page_layout);
		RadioGroup searchRadio = (RadioGroup) findViewById(R.id.searchRadio);
		AppCompatRadioButton searchAll = (AppCompatRadioButton) findViewById(R.id.searchAll);
		AppCompatRadioButton searchSpecial = (AppCompatRadioButton) findViewById(R.id.searchSpecial);

		getOnBackPressedDispatcher().addCallback(this, backCallback);
		// Buttons are checked before the listener is registered, so restoring the saved scope does
		// not fire onScopeChanged or start a search.
		if (App.instance.settings.searchScope == 0) {
			searchScope = 0;
			searchAll.setChecked(true);
			searchSpecial.setChecked(false);
		} else {
			searchScope = 1;
			searchAll.setChecked(false);
			searchSpecial.setChecked(true);
		}
		searchRadio.setOnCheckedChangeListener((group, checkedId) -> onScopeChanged(group, checkedId));
		emptyImage = (ImageView) findViewById(R.id.emptyImage);
		summaryView = (AppCompatTextView) findViewById(R.id.summaryText);
		suggestionView = (AppCompatTextView) findViewById(R.id.suggestionText);
		resultsContainer = (RelativeLayout) findViewById(R.id.historyLayout);
		searchHistory = new SearchHistory(this);
		historyItems = searchHistory.getAll();
		historyList = (ListView) findViewById(R.id.lvHistory);
		historyAdapter = new SimpleAdapter(this, historyItems, useLightTheme ? R.layout.caption_layout : R.layout.caption_layout_dark, new String[]{"name"}, new int[]{R.id.caption}) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View listItem = super.getView(position, convertView, parent);

				AppCompatTextView textView = listItem.findViewById(R.id.caption);

				return listItem;
			}
		};
		historyList.setAdapter(historyAdapter);
		try {
			historyAdapter.notifyDataSetChanged();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// With no history, the summary view is shown in place of the history panel.
		if (historyItems.size() <= 0) {
			resultsContainer.setVisibility(View.GONE);
			summaryView.setVisibility(View.VISIBLE);
		} else {
			resultsContainer.setVisibility(View.VISIBLE);
			historyList.setFastScrollEnabled(true);
			summaryView.setVisibility(View.GONE);
		}
		historyList.setOnItemClickListener((parent, view, position, id) -> onHistoryItemClick(parent, view, position, id));
		historyList.setOnItemLongClickListener((parent, view, position, id) -> onHistoryItemLongClick(parent, view, position, id));

		ImageButton helpButton = (ImageButton) findViewById(R.id.help);
		helpButton.setOnClickListener(v -> onHelpClick(v));

		resultsList = (ExpandableListView) findViewById(R.id.elvResult);
		resultsList.setFastScrollEnabled(true);
		// Starts over the still-empty resultGroups with an empty query until the first search
		// completes.
		resultsAdapter = new SearchResultAdapter(this, resultGroups, "", useLightTheme, searchScope);
		resultsList.setAdapter(resultsAdapter);
		resultsList.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> onVerseClick((ExpandableListView) parent, v, groupPosition, childPosition, id));

		// For the dark theme, dividers, text, icon tints and backgrounds are recoloured in code.
		if (!useLightTheme) {
			ColorDrawable drawableElementDivider = new ColorDrawable(App.getColorCompat(this, R.color.background_divider_material_dark));
			resultsList.setCacheColorHint(App.getColorCompat(this, R.color.background_divider_material_dark));
			resultsList.setChildDivider(drawableElementDivider);
			resultsList.setDivider(drawableElementDivider);
			resultsList.setDividerHeight(1);
			historyList.setDivider(drawableElementDivider);
			historyList.setDividerHeight(1);
			historyList.setCacheColorHint(App.getColorCompat(this, R.color.background_divider_material_dark));
			summaryView.setTextColor(App.getColorCompat(this, R.color.white));
			suggestionView.setTextColor(App.getColorCompat(this, R.color.white));
			emptyImage.setColorFilter(App.getColorCompat(this, R.color.md_grey_400), android.graphics.PorterDuff.Mode.SRC_ATOP);
			helpButton.setColorFilter(App.getColorCompat(this, R.color.md_grey_400), android.graphics.PorterDuff.Mode.SRC_ATOP);
			resultsContainer.setBackgroundColor(App.getColorCompat(this, R.color.md_grey_900));
			pageLayout.setBackgroundColor(App.getColorCompat(context, R.color.md_grey_800));
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// searchView is assigned only here, so the history click and the search menu item depend
		// on the menu having been created.
		getMenuInflater().inflate(R.menu.search, menu);

		// Associate searchable configuration with the SearchView
		SearchManager searchManager =
				(SearchManager) getSystemService(Context.SEARCH_SERVICE);
		searchView =
				(SearchView) menu.findItem(R.id.action_search).getActionView();
		if (searchManager != null) {
			searchView.setSearchableInfo(
					searchManager.getSearchableInfo(getComponentName()));
		}

		searchView.setOnQueryTextListener(this);
		searchView.setOnCloseListener(this);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home behaves exactly like back, including the restart when dataChanged is set.
		if (item.getItemId() == android.R.id.home) {
			handleBackPress();
			return true;
		} else if (item.getItemId() == R.id.action_search) {
			searchView.setIconified(false);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Settings are saved on every pause and reloaded in onResume and onCreate.
		App.instance.settings.save(this);

		super.onPause();
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Stores the raw text; normalizing happens only when the scope changes or a query is
		// submitted.
		queryText = newText;
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// A null query leaves length at 0 and falls to the invalid-query toast.
		int length = 0;
		if (query != null) {
			query = AppUtils.normalizeWhitespace(query);
			query = query.trim();
			length = query.length();
			// Writes the cleaned text back with submit false, so this callback is not triggered
			// again.
			searchView.setQuery(query, false);
		}

		// For example, "ab" shows the invalid-query toast, while "abc" starts a search.
		if (length >= 3) {
			final ProcessQueryTask searchTask = new ProcessQueryTask();
			searchTask.execute(query);
		} else {
			App.showToast(context, getString(R.string.invalid_query));
		}

		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloads settings and data each time the screen returns, then applies or clears the
		// fullscreen flag from settings.
		App.instance.settings.load(this);
		App.instance.prepareData(this);

		final WindowManager.LayoutParams attrs = getWindow().getAttributes();
		if (App.instance.settings.fullScreen) {
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		} else {
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		getWindow().setAttributes(attrs);
		// searchView is null until the options menu is created, so focus is cleared only after
		// that.
		if(searchView != null){
			try {
				searchView.clearFocus();
			}catch (NullPointerException e){
				e.printStackTrace();
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

}
