package com.prirovio.alquran;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.text.HtmlCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.ListFragment;
import androidx.preference.PreferenceManager;

import com.prirovio.alquran.bookmarkoffline.BookmarkFolder;
import com.prirovio.alquran.bookmarkoffline.BookmarkItem;
import com.bumptech.glide.Glide;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import adapters.BookmarkListAdapter;
import adapters.IconArrayAdapter;

import app.helpers.TimeTextFormatter;
import app.util.AppUtils;

import bookmarks.BookmarkDao;

import cloudsync.CloudExporter;
import cloudsync.CloudImporter;
import cloudsync.CloudLogin;
import cloudsync.FolderDeleter;
import cloudsync.FolderRenamer;
import cloudsync.ItemDeleter;

import quran.QuranIndex;

import java.util.ArrayList;
import java.util.Objects;

/**
 * ListFragment whose rows come from a BookmarkListAdapter holding both BookmarkFolder and
 * BookmarkItem objects; the click and long-click handlers tell the two row types apart with
 * instanceof.
 */
public class FragmentBookmark extends ListFragment {

    // Views
    ImageView avatarView;
    private ImageView accountBadge;
    /**
     * Shown only while a Firebase user is signed in; updateAccountUi toggles it opposite to
     * signInButton and signedOutText.
     */
    RelativeLayout accountInfoLayout;

    private SignInButton signInButton;
    /**
     * displayNameText is hidden when the user has no display name or setting it throws; emailText
     * is filled only when an email is present.
     */
    private AppCompatTextView signedOutText, displayNameText, emailText;
    /**
     * Header texts for the last-read verse and its relative time; written in onStart from
     * preferences and again in saveLastRead when a cloud position is accepted.
     */
    private AppCompatTextView ayaText, dateText;

    // Firebase & Google Sign-In
    private GoogleSignInClient signInClient;
    /**
     * Left null when Play services are unavailable, so every dereference sits behind an
     * App.isPlayServiceAvailable check, directly or through isSignedInAndOnline.
     */
    private FirebaseAuth auth;
    /**
     * Registered in onAttach, early in the lifecycle as registerForActivityResult requires; its
     * result goes to onSignInResult.
     */
    private ActivityResultLauncher<Intent> signInLauncher;

    // UI / progress
    private ProgressDialog progressDialog;
    /**
     * Assigned only in updateAccountUi for a signed-in user. Whether it has started and not yet
     * ended decides whether onSyncClick and autoSyncTick may begin another import.
     */
    private Animation loadingAnimation;

    // Adapter & DB
    private BookmarkListAdapter adapter;
    /**
     * Normally created in onAttach; onCreateView creates one only if it is still null.
     */
    private BookmarkDao bookmarkDb;
    /**
     * Set only when the hosting context is an ActivityList; its firstButton, secondButton,
     * jumpButton and menuButton are driven from here.
     */
    private ActivityList activity;
    /**
     * Default shared preferences; the key bookmarkSort holds the index of the chosen entry in
     * R.array.sort_array.
     */
    SharedPreferences sortPrefs;

    private App app;
    /**
     * Read from app settings in onAttach; selects the light or dark layout, dialog style, divider
     * colour and icon variants.
     */
    private boolean isLightMode = true;

    // Auto-sync
    private final Handler handler = new Handler();
    /**
     * Handler.removeCallbacks matches the posted object, so cancelling works only on the instance
     * stored here; scheduleAutoSync removes the old instance before storing a new method
     * reference.
     */
    private Runnable refreshRunnable;
    /**
     * 10000 ms, so an idle signed-in screen imports from the cloud about every ten seconds.
     */
    private final int refreshDelayMs = 10000;

    /**
     * Attached to the ListView in onStart, because ListFragment's own hook covers only short
     * clicks.
     */
    private final AdapterView.OnItemLongClickListener longClickListener = this::onItemLongClick;

    /**
     * Set when an item delete is confirmed; a cloud result of 1 makes showDeleteItemResult delete
     * it locally, and deleteItem sets it back to null once the owning folder is found.
     */
    private BookmarkItem pendingItem = null;
    /**
     * Set when a folder delete is confirmed; a cloud result of 1 makes showLoadResult pass it to
     * deleteFolder, which sets it back to null.
     */
    private BookmarkFolder pendingFolder = null;

    /**
     * Holds the cloudNeedChange flag that markCloudChanged sets after each purely local change.
     */
    private SharedPreferences remoteConfigPrefs;

    /*
     *  ---------------- Firebase / Google Sign-In callbacks ----------------
     */

    /**
     * Callback when Google Sign-In Activity returns.
     * Launches Firebase sign-in if Google account obtained.
     */
    private void onSignInResult(ActivityResult result) {
        // Any other result code, such as a cancelled chooser, is ignored and leaves the account UI
        // as it was.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            handleSignInIntent(data);
        }
    }

    /*
     *  ---------------- Click / UI callbacks ----------------
     */

    /**
     * Opens account detail activity when profile area is tapped.
     */
    private void openAccountDetail(View v) {
        startActivity(new Intent(activity, ActivityAccountDetail.class));
    }

    private void onSignInButtonClick(View v) {
        showSignInDialog();
    }

    private void onOpenLastReadClick(View v) {
        openLastRead();
    }

    private void onSortClick(View v) {
        showSortDialog();
    }

    /*
     *  ---------------- Dialog / Activity result handlers ----------------
     */

    /**
     * Handles the result of deleting a folder in the cloud.
     */
    private void showLoadResult(Integer result) {
        try {
            // Switching on the Integer unboxes it, so a null result throws NullPointerException,
            // which the final catch logs. Code 0 starts a silent import, 1 removes pendingFolder
            // locally, 11 to 15 map to error strings (for example 12 shows response_error_20), and
            // any other value does nothing.
            switch (result) {
                case 0:
                    startCloudSync(0);
                    break;
                case 1:
                    deleteFolder(pendingFolder);
                    break;
                case 11:
                    showErrorDialog(getString(R.string.response_error_10));
                    break;
                case 12:
                    showErrorDialog(getString(R.string.response_error_20));
                    break;
                case 13:
                    showErrorDialog(getString(R.string.response_error_22));
                    break;
                case 14:
                    showErrorDialog(getString(R.string.response_error_23));
                    break;
                case 15:
                    showErrorDialog(getString(R.string.response_error_24));
                    break;
            }
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        } catch (IllegalArgumentException e2) {
            e2.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the result of deleting a bookmark item in the cloud.
     */
    private void showDeleteItemResult(Integer result) {
        try {
            // Same mapping as showLoadResult, except that code 1 removes pendingItem locally
            // through deleteItem.
            switch (result) {
                case 0:
                    startCloudSync(0);
                    break;
                case 1:
                    deleteItem(pendingItem);
                    break;
                case 11:
                    showErrorDialog(getString(R.string.response_error_10));
                    break;
                case 12:
                    showErrorDialog(getString(R.string.response_error_20));
                    break;
                case 13:
                    showErrorDialog(getString(R.string.response_error_22));
                    break;
                case 14:
                    showErrorDialog(getString(R.string.response_error_23));
                    break;
                case 15:
                    showErrorDialog(getString(R.string.response_error_24));
                    break;
            }
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        } catch (IllegalArgumentException e2) {
            e2.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the result of exporting bookmarks to the cloud.
     */
    private void handleSyncResult(Integer result) {
        try {
            // Comparing an Integer with an int literal unboxes it, so this compares values; a null
            // result throws and is logged. Code 90 runs an import after the export, 10 signs both
            // accounts out and shows response_error_00, and other codes are ignored.
            if (result == 90) {
                startCloudSync(0);
            } else if (result == 10) {
                // log out and show message
                signOutUser();
                App.showMessage(activity, getString(R.string.response_error_00));
            }
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        } catch (IllegalArgumentException e2) {
            e2.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After a cloud import: reload bookmarks and decide whether to offer the
     * cloud's last-read position or to sync again.
     */
    private void applyCloudData(ArrayList<String> arrayList) {
        try {
            // Stops the sync-button spin started in startCloudSync, which onSyncClick and
            // autoSyncTick check before starting another import.
            activity.secondButton.clearAnimation();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The importer was handed bookmarkDb in startCloudSync, so the list is rebuilt from the
        // database before the result code is examined.
        reloadBookmarks();

        try {
            // The list holds the result code, the cloud sura, the cloud aya, the cloud update time
            // and a flag. A missing, empty or literal "null" entry falls back to 1, 1, 0 and 0. A
            // non-numeric entry throws NumberFormatException, caught as IllegalArgumentException,
            // and a list shorter than five entries throws, caught by the final catch.
            int requestResult = Integer.parseInt(arrayList.get(0));
            int cloudResumeSura = (arrayList.get(1) == null || arrayList.get(1).isEmpty() || arrayList.get(1).equals("null")) ? 1 : Integer.parseInt(arrayList.get(1));
            int cloudResumeAya = (arrayList.get(2) == null || arrayList.get(2).isEmpty() || arrayList.get(2).equals("null")) ? 1 : Integer.parseInt(arrayList.get(2));
            long cloudUpdateTime = (arrayList.get(3) == null || arrayList.get(3).isEmpty() || arrayList.get(3).equals("null")) ? 0 : Long.parseLong(arrayList.get(3));
            int needUpdateStatus = (arrayList.get(4) == null || arrayList.get(4).isEmpty() || arrayList.get(4).equals("null")) ? 0 : Integer.parseInt(arrayList.get(4));

            // Example: entries "0", "2", "255", "0", "0" reach showResumeDialog(2, 255, 0);
            // entries "0", "1", "1" are taken as no cloud position, so the export runs at once and
            // the auto-sync countdown is restarted from zero.
            switch (requestResult) {
                case 0:
                    if (needUpdateStatus == 1)
                        App.showMessage(activity, getString(R.string.bookmark_text_56));
                    if (cloudResumeSura == 1 && cloudResumeAya == 1) {
                        cancelAutoSync();
                        syncBookmarks(false);
                        scheduleAutoSync();
                    } else
                        showResumeDialog(cloudResumeSura, cloudResumeAya, cloudUpdateTime);
                    break;
                // Code 403 exports without looking at any cloud position.
                case 403:
                    cancelAutoSync();
                    syncBookmarks(false);
                    scheduleAutoSync();
                    break;
                // Codes 11 to 14 show an error only when the flag is 1 and start no export; the
                // auto-sync tick that is already posted keeps running.
                case 11:
                    if (needUpdateStatus == 1)
                        showErrorDialog(getString(R.string.response_error_10));
                    break;
                case 12:
                    if (needUpdateStatus == 1)
                        showErrorDialog(getString(R.string.response_error_20));
                    break;
                case 13:
                    if (needUpdateStatus == 1)
                        showErrorDialog(getString(R.string.response_error_22));
                    break;
                case 14:
                    if (needUpdateStatus == 1)
                        showErrorDialog(getString(R.string.response_error_23));
                    break;
                // Unlike 11 to 14, code 15 still exports and restarts the countdown after its
                // optional error.
                case 15:
                    if (needUpdateStatus == 1)
                        showErrorDialog(getString(R.string.response_error_24));
                    cancelAutoSync();
                    syncBookmarks(false);
                    scheduleAutoSync();
                    break;
            }
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        } catch (IllegalArgumentException e2) {
            e2.printStackTrace();
        } catch (NullPointerException e3) {
            e3.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e4) {
            e4.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the result of the cloud login after Firebase sign-in.
     */
    private void handleAuthResult(Integer result) {
        // Closes the progress dialog opened by firebaseSignIn before the code is examined,
        // whatever it is.
        dismissProgress();

        try {
            switch (result) {
                // Success exports in manual mode; the export result then comes back through
                // onCloudResult and handleSyncResult.
                case 0:
                    if (auth.getCurrentUser() != null)
                        syncBookmarks(true);
                    break;
                // Each error signs out of both Firebase and Google, which returns the account area
                // to its signed-out state. Code 12 uses response_error_21 here, while the other
                // handlers use response_error_20, and 101 shows response_error_14.
                case 11:
                    signOutUser();
                    dismissProgress();
                    showErrorDialog(getString(R.string.response_error_10));
                    break;
                case 12:
                    signOutUser();
                    dismissProgress();
                    showErrorDialog(getString(R.string.response_error_21));
                    break;
                case 13:
                    signOutUser();
                    dismissProgress();
                    showErrorDialog(getString(R.string.response_error_22));
                    break;
                case 14:
                    signOutUser();
                    dismissProgress();
                    showErrorDialog(getString(R.string.response_error_23));
                    break;
                case 15:
                    signOutUser();
                    dismissProgress();
                    showErrorDialog(getString(R.string.response_error_24));
                    break;
                case 101:
                    signOutUser();
                    dismissProgress();
                    showErrorDialog(getString(R.string.response_error_14));
                    break;
            }
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        } catch (IllegalArgumentException e2) {
            e2.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After a folder was renamed in the cloud, reflect the change locally.
     */
    private void handleItemUpdateResult(ArrayList<String> arrayList) {
        try {
            // The list holds the result code, the online folder id and the new folder name.
            int requestResult = Integer.parseInt(arrayList.get(0));
            switch (requestResult) {
                case 0:
                    startCloudSync(0);
                    break;
                case 1:
                    // Both the id and the name must be present and not the literal "null";
                    // otherwise nothing is stored and no export starts. The local database is
                    // changed only on this path when a folder is renamed while online.
                    if (arrayList.get(1) != null && !arrayList.get(1).isEmpty() && !arrayList.get(1).equals("null") && arrayList.get(2) != null && !arrayList.get(2).isEmpty() && !arrayList.get(2).equals("null")) {
                        int folderIDOnline = Integer.parseInt(arrayList.get(1));
                        String newFolderName = arrayList.get(2);
                        // Receives the online id and new name from the cloud reply, then a manual
                        // export follows.
                        bookmarkDb.clearOnlineFolder(folderIDOnline, newFolderName);
                        syncBookmarks(true);
                    }
                    break;
                case 11:
                    showErrorDialog(getString(R.string.response_error_10));
                    break;
                case 12:
                    showErrorDialog(getString(R.string.response_error_20));
                    break;
                case 13:
                    showErrorDialog(getString(R.string.response_error_22));
                    break;
                case 14:
                    showErrorDialog(getString(R.string.response_error_23));
                    break;
                case 15:
                    showErrorDialog(getString(R.string.response_error_24));
                    break;
            }
        } catch (NullPointerException e1) {
            e1.printStackTrace();
        } catch (IllegalStateException e2) {
            e2.printStackTrace();
        } catch (IllegalArgumentException e3) {
            e3.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     *  ---------------- Helpers & lifecycle ----------------
     */

    private void autoSyncTick() {
        // The import is skipped while the spin animation is running, so ticks never overlap an
        // import; an animation that never ran does not hold it back. The runnable always reposts
        // itself, so the loop only stops through cancelAutoSync.
        if (isSignedInAndOnline() && (!loadingAnimation.hasStarted() || loadingAnimation.hasEnded())) {
            startCloudSync(0);
        }
        // Reposting even when the import was skipped keeps the check running, so syncing resumes
        // by itself once sign-in, network and the animation allow it.
        handler.postDelayed(refreshRunnable, refreshDelayMs);
    }

    /**
     * Firebase sign-in completion callback; updates the account UI and logs in to the cloud.
     */
    private void onGoogleSignInComplete(Task task) {
        // On success the progress dialog stays up; handleAuthResult dismisses it once CloudLogin
        // answers through onFolderFetchResult.
        if (task.isSuccessful()) {
            FirebaseUser user = auth.getCurrentUser();
            updateAccountUi(user);
            if (user != null) fetchFolders(user);
        } else {
            // Failure clears the account area and closes the progress dialog shown by
            // firebaseSignIn.
            App.showMessage(activity, "Sign-In to Google failure!");
            updateAccountUi(null);
            dismissProgress();
        }
    }


    /**
     * Sync button click - trigger cloud sync if no sync animation is running.
     */
    private void onSyncClick(View v) {
        // State 1 marks the sync as user-triggered, so startCloudSync shows bookmark_text_1 when
        // offline instead of doing nothing.
        if (!loadingAnimation.hasStarted() || loadingAnimation.hasEnded())
            startCloudSync(1);
    }

    /**
     * Compares the cloud position with the locally stored last read. Only a different position
     * pauses auto-sync and asks the user; when they match, nothing further runs here and no export
     * is started.
     */
    private void showResumeDialog(int sura, int aya, long updateTimeMillis) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int lastReadSura = getIntPref(sharedPrefs, "lastReadSura", 1);
        int lastReadAya = getIntPref(sharedPrefs, "lastReadAya", 1);
        if (lastReadSura != sura || lastReadAya != aya) {
            cancelAutoSync();
            showResumeConfirm(sura, aya, updateTimeMillis, sharedPrefs, lastReadSura, lastReadAya);
        }
    }

    private boolean isSignedInAndOnline() {
        // The && chain short-circuits, so auth is read only after the Play services check has
        // passed.
        return App.isPlayServiceAvailable(activity) && auth.getCurrentUser() != null && App.isNetworkAvailable(activity);
    }

    /**
     * Positions are stored as strings because getIntPref reads them with getString and parses
     * them; storing ints under these keys would make that read throw ClassCastException.
     */
    private void saveLastRead(SharedPreferences sharedPrefs, int sura, int aya, long updateTimeMillis, DialogInterface dialogInterface, int which) {
        long currentTime = System.currentTimeMillis();
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("lastReadSura", sura + "");
        editor.putString("lastReadAya", aya + "");
        // An update time of 0, the default when the cloud sent none, is replaced by the current
        // time, both when stored and when shown.
        editor.putLong("lastReadDate", updateTimeMillis == 0 ? currentTime : updateTimeMillis);
        editor.apply();
        // Looks up the page for the new position so the header text matches what onStart would
        // build from the same preferences.
        int page = app.index.findPage(2, sura, aya);
        ayaText.setText(app.getVerseTitle(activity, sura, aya, page));
        String dateStr = TimeTextFormatter.formatRelativeDateTime(updateTimeMillis == 0 ? currentTime : updateTimeMillis);
        dateText.setText(dateStr);
        // Exports and restarts the loop that showResumeDialog paused.
        syncBookmarks(false);
        scheduleAutoSync();
    }

    private void onResumeCancel(DialogInterface dialogInterface, int which) {
        // Keeps the local last-read position but still exports and restarts the loop paused by
        // showResumeDialog.
        syncBookmarks(false);
        scheduleAutoSync();
    }

    private void onSortSelected(DialogInterface dialogInterface, int which) {
        // Save the selected sort option to preferences
        SharedPreferences.Editor editor = sortPrefs.edit();
        // which is the index of the tapped row in R.array.sort_array; showSortDialog reads it back
        // as the checked row.
        editor.putInt("bookmarkSort", which);
        // apply updates the in-memory preferences at once, so any read of these preferences while
        // the list reloads sees the new choice.
        editor.apply();
        reloadBookmarks();
        scheduleAutoSync();
        dialogInterface.dismiss();
    }

    private void onSortCancel(DialogInterface dialogInterface, int which) {
        // showSortDialog paused the loop, so both exits from that dialog restart it.
        scheduleAutoSync();
        dialogInterface.dismiss();
    }

    private void showFolderMenu(BookmarkFolder folder) {
        // The pause applies only to a cloud-backed folder while signed in; the dismiss listener
        // checks the same condition, so each pause is paired with a restart.
        if (isSignedInAndOnline() && folder.getIDOnline() != 0) cancelAutoSync();
        Dialog dialogMenu = new MaterialAlertDialogBuilder(activity)
                .setCancelable(true).setMessage(getString(R.string.import_confirm_17))
                .setPositiveButton(getString(R.string.delete), (dialog, which) -> onFolderDeleteConfirmed(folder, dialog, which))
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
        dialogMenu.setOnDismissListener(dialogInterface -> onFolderMenuDismissed(folder, dialogInterface));
        dialogMenu.show();
    }

    private void showItemMenu(BookmarkItem item) {
        // An item counts as cloud-backed only when both its own online id and its folder's online
        // id are non-zero.
        if (isSignedInAndOnline() && item.getIDOnline() != 0 && item.getFolderIDOnline() != 0) cancelAutoSync();
        Dialog dialogMenu = new MaterialAlertDialogBuilder(activity)
                .setCancelable(true).setMessage(getString(R.string.import_confirm_18))
                .setPositiveButton(getString(R.string.delete), (dialog, which) -> onItemDeleteConfirmed(item, dialog, which))
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
        dialogMenu.setOnDismissListener(dialogInterface -> onItemMenuDismissed(item, dialogInterface));
        dialogMenu.show();
    }

    private void showRenameFolderDialog(BookmarkFolder folder) {
        if (isSignedInAndOnline() && folder.getIDOnline() != 0) cancelAutoSync();
        ViewGroup viewGroup = activity.findViewById(android.R.id.content);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.edittext_folder_rename, viewGroup, false);
        AppCompatEditText inputField = dialogView.findViewById(R.id.editTextFolder);
        inputField.setText(folder.getName());
        // Captured when the dialog opens, so the comparison and the local rename use the name as
        // it was before editing.
        final String oldName = folder.getName();
        AlertDialog renameDialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(getString(R.string.bookmark_text_41))
                .setView(dialogView)
                .setPositiveButton(getString(R.string.rename), (dialog, which) -> {
                    // getText can return null, so both null and empty input show bookmark_text_23
                    // instead of renaming.
                    if (inputField.getText() == null || inputField.getText().toString().isEmpty()) {
                        App.showMessage(activity, getString(R.string.bookmark_text_23));
                    } else {
                        // Both the equality test and the duplicate-name check use the normalized
                        // text, and an unchanged name just closes the dialog.
                        String newName = AppUtils.normalizeWhitespace(inputField.getText().toString());
                        if (!newName.equals(oldName)) {
                            // An existing folder with the new name blocks the rename and shows
                            // bookmark_text_27 with that name.
                            if (bookmarkDb.folderExists(newName)) {
                                App.showMessage(activity, getString(R.string.bookmark_text_27, newName));
                            } else {
                                // A cloud-backed folder is renamed remotely first; the local
                                // database changes only when the reply reaches
                                // handleItemUpdateResult.
                                if (isSignedInAndOnline() && folder.getIDOnline() != 0)
                                    renameFolderOnline(folder.getIDOnline(), newName);
                                else {
                                    bookmarkDb.renameFolder(oldName, newName);
                                    // Renames the folder object the adapter already holds, so the
                                    // row changes without reloading from the database.
                                    folder.setName(newName);
                                    try {
                                        adapter.notifyDataSetChanged();
                                    } catch (IllegalStateException e1) {
                                        e1.printStackTrace();
                                    } catch (NullPointerException e2) {
                                        e2.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Flags the local change for the cloud side, since the rename
                                    // happened only locally.
                                    markCloudChanged();
                                }
                                dialog.dismiss();
                            }
                        } else {
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
        renameDialog.setOnDismissListener(dialog -> {
            // Pairs with the cancelAutoSync at the start of this method for cloud-backed folders.
            if (isSignedInAndOnline() && folder.getIDOnline() != 0)
                scheduleAutoSync();
        });
        renameDialog.show();
        // The listener is added after show, and the requestFocus that follows triggers it, so the
        // keyboard opens with the dialog; a null window throws NullPointerException, which is
        // logged.
        inputField.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                try {
                    renameDialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        inputField.requestFocus();
    }

    /**
     * Reloads folders and items from local DB and updates adapter display.
     */
    private void reloadBookmarks() {
        try {
            // clearFolders runs first, so if the query throws, the adapter stays empty until the
            // next successful reload.
            adapter.clearFolders();
            ArrayList<BookmarkFolder> result = bookmarkDb.getFoldersWithItemsSorted();
            adapter.addFolders(result);
            adapter.notifyDataSetChanged();
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        } catch (IllegalArgumentException e2) {
            e2.printStackTrace();
        } catch (NullPointerException e3) {
            e3.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e4) {
            e4.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openLastRead() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int lastReadSura = getIntPref(sharedPrefs, "lastReadSura", 1);
        int lastReadAya = getIntPref(sharedPrefs, "lastReadAya", 1);
        // Sura 1, aya 1 is also the default when nothing was saved, so that position first asks
        // for confirmation with bookmark_text_45; any other position goes straight to the read
        // options.
        if (lastReadSura == 1 && lastReadAya == 1)
            showResumeConfirm(lastReadSura, lastReadAya);
        else
            showReadOptions(lastReadSura, lastReadAya);
    }

    private void onItemDeleteConfirmed(BookmarkItem item, DialogInterface dialog, int which) {
        // Stored before the request so the cloud result can delete this same item locally.
        pendingItem = item;
        if (isSignedInAndOnline() && item.getIDOnline() != 0 && item.getFolderIDOnline() != 0)
            deleteItemOnline(item.getIDOnline(), item.getFolderIDOnline());
        else
            deleteItem(item);
    }

    private void onItemMenuDismissed(BookmarkItem item, DialogInterface dialog) {
        // Restarts the loop paused in showItemMenu under the same condition.
        if (isSignedInAndOnline() && item.getIDOnline() != 0 && item.getFolderIDOnline() != 0) scheduleAutoSync();
    }

    private void firebaseSignIn(GoogleSignInAccount account) {
        // The progress dialog stays up through the Firebase sign-in and the cloud login that
        // follows.
        showProgress();
        // Uses the Google ID token requested through requestIdToken in onCreateView; without that
        // request the token would be null.
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        // The listener is scoped to the activity, so the Tasks API drops it when the activity
        // stops.
        auth.signInWithCredential(credential)
                .addOnCompleteListener(activity, this::onGoogleSignInComplete);
    }

    /**
     * State 0 is a silent background import and state 1 a user request; only state 1 reports a
     * missing network.
     */
    private void startCloudSync(int state) {
        if (App.isNetworkAvailable(activity)) {
            FirebaseUser user = auth.getCurrentUser();
            if (user != null) {
                // The spin is started before the import so autoSyncTick and onSyncClick see a
                // running animation until applyCloudData clears it.
                activity.secondButton.startAnimation(loadingAnimation);
                CloudImporter importer = new CloudImporter();
                // The importer writes into bookmarkDb, and its result reaches applyCloudData
                // through onSyncDataResult.
                importer.importData(activity, user, bookmarkDb, false, state, this::onSyncDataResult);
            } else
                activity.secondButton.clearAnimation();
        } else if (state == 1)
            App.showMessage(activity, getString(R.string.bookmark_text_1));
    }

    private void handleSignInIntent(Intent data) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            // getResult throws ApiException when the Google sign-in failed; only success returns
            // before the signed-out UI below.
            firebaseSignIn(task.getResult(ApiException.class));
            return;
        } catch (ApiException e1) {
            e1.printStackTrace();
        } catch (SecurityException e2) {
            e2.printStackTrace();
        } catch (NullPointerException e3) {
            e3.printStackTrace();
        } catch (IllegalStateException e4) {
            e4.printStackTrace();
        } catch (IllegalArgumentException e5) {
            e5.printStackTrace();
        } catch (RuntimeException e6) {
            e6.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Every failure path ends with the signed-out account area.
        updateAccountUi(null);
    }

    private void showProgress() {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(activity, isLightMode ? R.style.AppTheme_ProgressDialog : R.style.AppThemeDarkProgressDialog);
                progressDialog.setMessage(getString(R.string.splash_text));
                progressDialog.setIndeterminate(true);
            }
            progressDialog.show();
        } catch (WindowManager.BadTokenException e1) {
            e1.printStackTrace();
        } catch (IllegalStateException e2) {
            e2.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void markCloudChanged() {
        SharedPreferences.Editor editor = remoteConfigPrefs.edit();
        editor.putBoolean("cloudNeedChange", true);
        editor.apply();
    }

    private void deleteFolderOnline(int onlineID) {
        FirebaseUser user = auth.getCurrentUser();
        FolderDeleter deleter = new FolderDeleter();
        deleter.deleteFolder(user, onlineID, this::onLoadResult);
    }

    private void deleteItemOnline(int onlineID, int onlineFolderID) {
        FirebaseUser user = auth.getCurrentUser();
        ItemDeleter deleter = new ItemDeleter();
        deleter.deleteItem(user, onlineID, onlineFolderID, this::onDeleteItemResult);
    }

    private void renameFolderOnline(int id, String newName) {
        FirebaseUser user = auth.getCurrentUser();
        FolderRenamer renamer = new FolderRenamer();
        renamer.renameFolder(user, id, newName, this::onRenameResult);
    }

    private void dismissProgress() {
        try {
            // Does nothing when the dialog was never created or is not showing, so callers may
            // call it whatever state sign-in is in.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (WindowManager.BadTokenException e1) {
            e1.printStackTrace();
        } catch (IllegalStateException e2) {
            e2.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showErrorDialog(String message) {
        try {
            new MaterialAlertDialogBuilder(activity).setCancelable(true)
                    .setIcon(isLightMode ? R.drawable.ic_baseline_info_24 : R.drawable.ic_baseline_info_24_white)
                    .setTitle(getString(R.string.error)).setMessage(message)
                    .setNegativeButton(getString(R.string.ok), null)
                    .show();
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        } catch (IllegalArgumentException e2) {
            e2.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateAccountUi(FirebaseUser user) {
        if (user != null) {
            // The sync button is shown only for a signed-in user and gets a fresh, endlessly
            // repeating rotation on each call.
            activity.secondButton.setVisibility(View.VISIBLE);
            loadingAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
            // INFINITE repeat keeps the spin going until clearAnimation is called, which is what
            // marks an import as still running.
            loadingAnimation.setRepeatCount(Animation.INFINITE);
            activity.secondButton.setOnClickListener(this::onSyncClick);

            signedOutText.setVisibility(View.GONE);
            signInButton.setVisibility(View.GONE);
            accountInfoLayout.setVisibility(View.VISIBLE);

            displayNameText.setVisibility(View.VISIBLE);
            emailText.setVisibility(View.VISIBLE);
            accountBadge.setVisibility(View.VISIBLE);

            if (user.getPhotoUrl() != null) {
                Uri avatarUri = user.getPhotoUrl();
                try {
                    // Glide loads the avatar asynchronously into a circle crop, showing
                    // ic_default_avatar until it arrives; exceptions raised while setting up the
                    // request are logged.
                    Glide.with(activity).load(avatarUri).circleCrop()
                            .placeholder(R.drawable.ic_default_avatar)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(avatarView);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            if (user.getDisplayName() != null) {
                try {
                    displayNameText.setText(user.getDisplayName());
                } catch (Exception e1) {
                    displayNameText.setVisibility(View.GONE);
                    e1.printStackTrace();
                }
            } else
                displayNameText.setVisibility(View.GONE);

            if (user.getEmail() != null) {
                try {
                    emailText.setText(user.getEmail());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        } else {
            // Hiding the sync button also hides the only view that carries loadingAnimation.
            activity.secondButton.setVisibility(View.GONE);

            signedOutText.setVisibility(View.VISIBLE);
            signInButton.setVisibility(View.VISIBLE);
            accountInfoLayout.setVisibility(View.GONE);
            displayNameText.setVisibility(View.GONE);
            emailText.setVisibility(View.GONE);
            accountBadge.setVisibility(View.GONE);
        }
    }

    private void signOutUser() {
        // Signs out of Firebase first, then clears the Google account held by the sign-in client.
        auth.signOut();

        try {
            signInClient.signOut();
        } catch (SecurityException e1) {
            e1.printStackTrace();
        } catch (NullPointerException e2) {
            e2.printStackTrace();
        } catch (IllegalStateException e3) {
            e3.printStackTrace();
        } catch (IllegalArgumentException e4) {
            e4.printStackTrace();
        } catch (RuntimeException e5) {
            e5.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The account area is reset even when the Google sign-out throws.
        updateAccountUi(null);
    }

    private void fetchFolders(FirebaseUser user) {
        // Logs the Firebase user in to the cloud service; the answer goes through
        // onFolderFetchResult to handleAuthResult.
        CloudLogin login = new CloudLogin();
        login.login(user, this::onFolderFetchResult);
    }

    private int getIntPref(SharedPreferences sharedPrefs, String key, int def) {
        // Values are kept as strings, so the default is turned into a string and parsed back.
        // Example: with no lastReadSura stored, "1" is returned by getString and parsed to 1. A
        // stored non-numeric string throws NumberFormatException here.
        return Integer.parseInt(sharedPrefs.getString(key, Integer.toString(def)));
    }

    private void showSignInDialog() {
        // The network is checked before any dialog, so an offline user only sees bookmark_text_1.
        if (!App.isNetworkAvailable(activity))
            App.showMessage(activity, getString(R.string.bookmark_text_1));
        else {
            DialogInterface.OnClickListener continueListener = this::onSignInConfirmed;

            DialogInterface.OnClickListener cancelListener = (dialog, which) -> dialog.cancel();

            String tosMsg = getResources().getString(R.string.bookmark_text_58);

            // In dark mode one hex colour literal in the HTML message is replaced by another
            // before parsing.
            if (!isLightMode) tosMsg = tosMsg.replace("#1F8E84", "#9C8872");

            Spanned tosSpan = HtmlCompat.fromHtml(tosMsg, HtmlCompat.FROM_HTML_MODE_LEGACY);

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            builder.setMessage(tosSpan).setTitle(getResources().getString(R.string.sign_in))
                    .setIcon(isLightMode ? R.drawable.ic_baseline_info_24 : R.drawable.ic_baseline_info_24_white)
                    .setPositiveButton(getResources().getString(R.string.privacy_sign_in), continueListener)
                    .setNegativeButton(getResources().getString(R.string.cancel), cancelListener);
            AlertDialog alert = builder.create();
            alert.show();

            View.OnClickListener privacyListener = this::openPrivacyPolicy;
            try {
                // The message view exists only after show, which is why the lookup comes after it;
                // a tap anywhere on the message opens the privacy policy screen.
                Objects.requireNonNull((TextView) alert.findViewById(android.R.id.message)).setOnClickListener(privacyListener);
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            } catch (IllegalStateException e2) {
                e2.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showResumeConfirm(int sura, int aya) {
        // Skips the dialog when the fragment is no longer attached, since getString and the
        // builder need a context.
        if (getActivity() != null && getContext() != null) {
            DialogInterface.OnClickListener yesListener = (dialog, which) -> showReadOptions(sura, aya);
            new MaterialAlertDialogBuilder(activity).setCancelable(true)
                    .setIcon(isLightMode ? R.drawable.ic_baseline_info_24 : R.drawable.ic_baseline_info_24_white)
                    .setTitle(getString(R.string.bookmark_title))
                    .setMessage(getString(R.string.bookmark_text_45))
                    .setPositiveButton(getString(R.string.yes), yesListener)
                    .setNegativeButton(getString(R.string.cancel), null)
                    .show();
        }
    }

    /**
     * Builds a dialog that cannot be cancelled: the later setCancelable(false) overrides the
     * earlier true, so only Replace or Don't replace can close it, and both restart the auto-sync
     * loop.
     */
    private void showResumeConfirm(int sura, int aya, long updateTimeMillis, SharedPreferences sharedPrefs, int lastReadSura, int lastReadAya) {
        DialogInterface.OnClickListener yesListener = (dialog, which) -> saveLastRead(sharedPrefs, sura, aya, updateTimeMillis, dialog, which);

        DialogInterface.OnClickListener noListener = (dialog, which) -> onResumeCancel(dialog, which);

        QuranIndex.AyaPosition lastReadPos = new QuranIndex.AyaPosition();
        lastReadPos.sura = lastReadSura;
        lastReadPos.aya = lastReadAya;

        QuranIndex.AyaPosition currentReadingPos = new QuranIndex.AyaPosition();
        currentReadingPos.sura = sura;
        currentReadingPos.aya = aya;

        String lastReadAyaText = app.getVerseTitle(activity, lastReadPos.sura, lastReadPos.aya);
        String currentReadingAyaText = app.getVerseTitle(activity, currentReadingPos.sura, currentReadingPos.aya);

        // bookmark_text_57 receives the cloud position's title first and the local last read
        // second.
        String changeLastReadAyaMsg = getResources().getString(R.string.bookmark_text_57, currentReadingAyaText, lastReadAyaText);

        Spanned changeLastReadMsgSpan = HtmlCompat.fromHtml(changeLastReadAyaMsg, HtmlCompat.FROM_HTML_MODE_LEGACY);
        new MaterialAlertDialogBuilder(activity)
                .setCancelable(true)
                .setIcon(isLightMode ? R.drawable.ic_baseline_info_24 : R.drawable.ic_baseline_info_24_white)
                .setTitle(getString(R.string.bookmark_text_46))
                .setCancelable(false)
                .setMessage(changeLastReadMsgSpan)
                .setPositiveButton(getString(R.string.replace), yesListener)
                .setNegativeButton(getString(R.string.dont_replace), noListener)
                .show();
    }

    private void showReadOptions(int sura, int aya) {
        if (getActivity() != null && getContext() != null) {
            // The row index decides the PAGING extra: row 0 sends 1 and row 1 sends 2.
            String[] menu = {getString(R.string.read), getString(R.string.listen)};

            Integer[] images = {
                    isLightMode ? R.drawable.ic_baseline_menu_book_24 : R.drawable.ic_baseline_menu_book_24_white,
                    isLightMode ? R.drawable.ic_baseline_menu_book_24 : R.drawable.ic_baseline_menu_book_24_white
            };
            // This local adapter shadows the list adapter field and serves only this dialog.
            IconArrayAdapter adapter = new IconArrayAdapter(activity, menu, images);
            // One intent is built up front; the extras are added only when a row is tapped.
            Intent intent = new Intent(activity, ActivityQuran.class);

            new MaterialAlertDialogBuilder(activity).setTitle(app.getVerseTitle(activity, sura, aya))
                    .setAdapter(adapter, (dialog, which) -> {
                        int paging = which == 0 ? 1 : 2;
                        intent.putExtra("PAGING", paging);
                        intent.putExtra("SURA", sura);
                        intent.putExtra("AYA", aya);
                        startActivity(intent);
                    })
                    .show();
        }
    }

    private void deleteFolder(BookmarkFolder folder) {
        // A null folder, such as a cloud result arriving with no pending folder, changes nothing.
        if (folder != null) {
            // The local row is removed by its local id, while the cloud delete used the online id.
            bookmarkDb.deleteFolder(folder.getID());
            adapter.removeFolder(folder);
            try {
                adapter.notifyDataSetChanged();
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
            } catch (NullPointerException e2) {
                e2.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            markCloudChanged();
            pendingFolder = null;
        }
    }

    private void deleteItem(BookmarkItem item) {
        if (item != null) {
            // The owning folder is looked up in the adapter; if none is found nothing is deleted
            // and pendingItem stays set.
            BookmarkFolder folder = adapter.findFolder(item);
            if (folder != null) {
                // The returned flag is true when the database removed the folder together with the
                // item, and the folder row then leaves the list too.
                boolean folderDeleted = bookmarkDb.deleteItem(folder.getID(), item.getID());
                folder.removeItem(item);
                if (folderDeleted) adapter.removeFolder(folder);
                try {
                    adapter.notifyDataSetChanged();
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                } catch (NullPointerException e2) {
                    e2.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                markCloudChanged();
                pendingItem = null;
            }
        }
    }

    private void onFolderDeleteConfirmed(BookmarkFolder folder, DialogInterface dialog, int which) {
        // Stored before the request so showLoadResult can delete this same folder locally when the
        // cloud answers 1.
        pendingFolder = folder;
        // A folder with no online id, or any folder while signed out or offline, is deleted only
        // locally.
        if (isSignedInAndOnline() && folder.getIDOnline() != 0)
            deleteFolderOnline(folder.getIDOnline());
        else
            deleteFolder(folder);
    }

    private void onFolderMenuDismissed(BookmarkFolder folder, DialogInterface dialog) {
        if (isSignedInAndOnline() && folder.getIDOnline() != 0) scheduleAutoSync();
    }

    /**
     * The handler is bound to the looper of the thread that constructed the fragment. Each call
     * replaces the tick that is waiting, if any, and posts it again after refreshDelayMs.
     */
    private void scheduleAutoSync() {
        // Gated on Play services like every other handler use here, so the loop never starts on
        // devices without them.
        if (App.isPlayServiceAvailable(activity)) {
            handler.removeCallbacks(refreshRunnable);
            refreshRunnable = this::autoSyncTick;
            handler.postDelayed(refreshRunnable, refreshDelayMs);
        }
    }

    private void cancelAutoSync() {
        if (App.isPlayServiceAvailable(activity)) handler.removeCallbacks(refreshRunnable);
    }

    private void syncBookmarks(boolean isManualMode) {
        // Exporting needs Play services, a Firebase user and a network; otherwise the call does
        // nothing.
        if (isSignedInAndOnline()) {
            try {
                FirebaseUser user = auth.getCurrentUser();
                CloudExporter exporter = new CloudExporter();
                // isManualMode is passed through to the exporter, and its result returns through
                // onCloudResult to handleSyncResult, which imports again on code 90.
                exporter.export(activity, user, isManualMode, this::onCloudResult, false);
            } catch (IllegalThreadStateException e1) {
                e1.printStackTrace();
            } catch (IllegalStateException e2) {
                e2.printStackTrace();
            } catch (IllegalArgumentException e3) {
                e3.printStackTrace();
            } catch (NullPointerException e4) {
                e4.printStackTrace();
            } catch (SecurityException e5) {
                e5.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void onSignInConfirmed(DialogInterface dialog, int which) {
        if (App.isPlayServiceAvailable(activity)) {
            // Starts the sign-in chain: signInLauncher, onSignInResult, handleSignInIntent,
            // firebaseSignIn, onGoogleSignInComplete, fetchFolders, handleAuthResult and finally a
            // manual export.
            Intent signInIntent = signInClient.getSignInIntent();
            signInLauncher.launch(signInIntent);
        } else
            App.showMessage(activity, getString(R.string.response_error_30));
    }

    private void showSortDialog() {
        // The dialog cannot be cancelled, so only a choice or the Cancel button closes it, and
        // both restart the loop paused here.
        cancelAutoSync();

        // Load available sort options from resources
        String[] sortOptions = getResources().getStringArray(R.array.sort_array);

        // Get currently selected sort option (0 by default)
        int selectedIndex = sortPrefs.getInt("bookmarkSort", 0);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(getResources().getString(R.string.sort_title));

        // Choose icon based on theme mode
        int icon = isLightMode ? R.drawable.ic_sort_azan_24 : R.drawable.ic_sort_azan_24_white;
        builder.setIcon(icon);

        // Show single-choice list and mark current selection
        builder.setSingleChoiceItems(sortOptions, selectedIndex, this::onSortSelected);

        // Cancel button (closes dialog without applying changes)
        builder.setNegativeButton(getString(R.string.cancel), this::onSortCancel);

        builder.setCancelable(false);

        // Show the dialog
        builder.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // isLightMode was set in onAttach, which runs before this method.
        int layout = isLightMode ? R.layout.bookmark_list_light : R.layout.bookmark_list_dark;
        View viewFragment = inflater.inflate(layout, container, false);

        // Account views
        RelativeLayout relativeAccount = viewFragment.findViewById(R.id.relativeAccount);
        relativeAccount.setOnClickListener(this::openAccountDetail);
        accountInfoLayout = viewFragment.findViewById(R.id.accountInfoLayout);
        avatarView = viewFragment.findViewById(R.id.avatar);
        signedOutText = viewFragment.findViewById(R.id.signedOutText);
        displayNameText = viewFragment.findViewById(R.id.displayName);
        emailText = viewFragment.findViewById(R.id.emailAddr);

        signInButton = viewFragment.findViewById(R.id.signInButton);
        signInButton.setOnClickListener(this::onSignInButtonClick);
        accountBadge = viewFragment.findViewById(R.id.accountBadge);

        // Last read / bookmark head
        RelativeLayout bookmarkHeader = viewFragment.findViewById(R.id.bookmark_head);
        bookmarkHeader.setOnClickListener(this::onOpenLastReadClick);
        ayaText = viewFragment.findViewById(R.id.aya_title);
        dateText = viewFragment.findViewById(R.id.bookmark_date);

        //Read bookmarks
        if (bookmarkDb == null) bookmarkDb = new BookmarkDao(activity);
        adapter = new BookmarkListAdapter(activity, isLightMode);
        ArrayList<BookmarkFolder> folders = bookmarkDb.getFoldersWithItemsSorted();
        adapter.addFolders(folders);
        // The list is filled here so the first frame has content; onStart fills it again from the
        // database.
        setListAdapter(adapter);
        try {
            adapter.notifyDataSetChanged();
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        } catch (NullPointerException e2) {
            e2.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without sign-in, auth and signInClient stay null. Every use of them must therefore sit
        // behind App.isPlayServiceAvailable, as isSignedInAndOnline does first.
        if (App.isPlayServiceAvailable(activity)) {
            // Configure GoogleSignIn options and client
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.default_web_client_id))
                    .requestEmail().build();
            signInClient = GoogleSignIn.getClient(activity, gso);

            // Get firebase instance
            auth = FirebaseAuth.getInstance();
        } else
            relativeAccount.setVisibility(View.GONE);

        // Sort button event
        activity.firstButton.setOnClickListener(this::onSortClick);

        return viewFragment;
    }

    /**
     * Opens the Privacy Policy screen when the link is clicked in the sign-in dialog.
     */
    private void openPrivacyPolicy(View v) {
        Intent intent = new Intent(activity, ActivityInfoPrivacyPolicy.class);
        startActivity(intent);
        // Passing 0 for both animations opens the policy screen without a transition.
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Handles long-click event on bookmark items (deletion dialogs).
     */
    private boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {
        Object item = a.getItemAtPosition(position);
        // Every row that is not a folder is treated as a BookmarkItem.
        if (item instanceof BookmarkFolder) //Click on folder item
            showFolderMenu((BookmarkFolder) item);
        else {  //Click on detail item
            BookmarkItem itemDetail = (BookmarkItem) item;
            showItemMenu(itemDetail);
        }
        // Returning true consumes the long press, so the normal click handler does not also run.
        return true;
    }

    /**
     * Callback fired when user clicks on a bookmark (folder = rename dialog, item = read options).
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Items open read options for their sura and aya; any other row is treated as a folder and
        // opens the rename dialog.
        Object item = Objects.requireNonNull(getListAdapter()).getItem(position);
        if (item instanceof BookmarkItem) { //detail item
            BookmarkItem itemDetail = (BookmarkItem) item;
            showReadOptions(itemDetail.getSura(), itemDetail.getAya());
        } else //folder item
            showRenameFolderDialog((BookmarkFolder) item);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // activity stays null when the host is not an ActivityList, and every later activity use
        // depends on it being set here.
        if (context instanceof ActivityList) activity = (ActivityList) context;
        app = App.instance;

        // Set theme style
        app.settings.load(activity);
        // Settings are loaded first so isLightTheme reads current values.
        if (!app.settings.isLightTheme(activity)) isLightMode = false;

        // Initialize DB
        bookmarkDb = new BookmarkDao(activity);

        sortPrefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Obtain prefs for storing cloud status/notify change
        remoteConfigPrefs = activity.getSharedPreferences("remote_config_by_example", Context.MODE_PRIVATE);

        // Initialize google sign-in handler
        signInLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onSignInResult
        );
    }

    @Override
    public void onPause() {
        // Stops the loop before pausing so no tick runs while the fragment is off screen.
        cancelAutoSync();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host's toolbar buttons are shared with other screens, so this fragment hides the
        // jump and menu buttons and shows the sort button each time it resumes.
        activity.jumpButton.setVisibility(View.GONE);
        activity.menuButton.setVisibility(View.GONE);
        activity.firstButton.setVisibility(View.VISIBLE);
        if (App.isPlayServiceAvailable(activity)) {
            try {
                // getCurrentUser reflects any existing sign-in, so a returning signed-in user sees
                // the account area and gets an immediate silent import before the loop is
                // scheduled.
                FirebaseUser user = auth.getCurrentUser();
                updateAccountUi(user);
                if (isSignedInAndOnline()) startCloudSync(0);
                scheduleAutoSync();
            } catch (SecurityException e1) {
                e1.printStackTrace();
            } catch (NullPointerException e2) {
                e2.printStackTrace();
            } catch (IllegalStateException e3) {
                e3.printStackTrace();
            } catch (IllegalArgumentException e4) {
                e4.printStackTrace();
            } catch (RuntimeException e5) {
                e5.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The list view exists only after onCreateView, so its look and its long-click listener
        // are set up here.
        getListView().setFastScrollEnabled(true);
        getListView().setVerticalScrollbarPosition(ListView.SCROLLBAR_POSITION_LEFT);
        getListView().setDivider(new ColorDrawable(App.getColorCompat(activity, isLightMode ? R.color.divider_color_light : R.color.divider_color_dark)));
        getListView().setDividerHeight(1);
        getListView().setOnItemLongClickListener(longClickListener);
        ViewCompat.setNestedScrollingEnabled(getListView(), true);

        //re-read bookmark
        adapter.clearFolders();
        ArrayList<BookmarkFolder> folders = bookmarkDb.getFoldersWithItemsSorted();
        adapter.addFolders(folders);
        try {
            adapter.notifyDataSetChanged();
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        } catch (NullPointerException e2) {
            e2.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int lastReadSura = getIntPref(sharedPrefs, "lastReadSura", 1);
        int lastReadAya = getIntPref(sharedPrefs, "lastReadAya", 1);
        long lastReadDate = sharedPrefs.getLong("lastReadDate", 0);

        // The header title uses the stored position, which defaults to sura 1, aya 1 when none was
        // saved.
        int page = app.index.findPage(2, lastReadSura, lastReadAya);
        ayaText.setText(app.getVerseTitle(activity, lastReadSura, lastReadAya, page));
        // A date of 0 means none was ever stored, and the date text is then left blank.
        if (lastReadDate > 0) {
            String dateStr = TimeTextFormatter.formatRelativeDateTime(lastReadDate);
            dateText.setText(dateStr);
        } else
            dateText.setText("");
    }

    /*
     *   ---------------- Callback handlers ----------------
     */

    public void onLoadResult(Integer result) {
        // Cloud helpers may answer off the UI thread, so the handling that touches views and
        // dialogs is reposted onto it.
        activity.runOnUiThread(() -> showLoadResult(result));
    }

    public void onDeleteItemResult(Integer result) {
        activity.runOnUiThread(() -> showDeleteItemResult(result));
    }

    public void onSyncDataResult(ArrayList<String> data) {
        // Passes the importer's string list on to applyCloudData on the UI thread.
        activity.runOnUiThread(() -> applyCloudData(data));
    }

    public void onFolderFetchResult(Integer result) {
        // The CloudLogin result is handled by handleAuthResult, which closes the sign-in progress
        // dialog.
        activity.runOnUiThread(() -> handleAuthResult(result));
    }

    public void onRenameResult(ArrayList<String> data) {
        // Passes the rename reply, with its result code, online folder id and new name, on to
        // handleItemUpdateResult on the UI thread.
        activity.runOnUiThread(() -> handleItemUpdateResult(data));
    }

    private void onCloudResult(Integer result) {
        // The export result reaches handleSyncResult on the UI thread, where code 90 chains into
        // an import.
        activity.runOnUiThread(() -> handleSyncResult(result));
    }
}
