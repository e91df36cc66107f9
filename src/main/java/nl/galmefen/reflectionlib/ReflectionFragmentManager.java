/*
 * Coordinates the app's screens inside a single container view of the host activity, and receives
 * the callbacks of the fragments it shows. start() picks the first screen from the stored login
 * state: login, then terms, then PIN entry or new-PIN setup. A correct PIN unlocks the session and
 * leads to the main menu. Too many wrong PINs store a timestamp in default shared preferences,
 * which locks the app for an hour. When the activity pauses, the process exits unless
 * mDoNotExitApp marks a pending camera, calendar or file view. Captures are copied into a temp
 * file before naming, and saved media or settings trigger an upload, or wait for a network
 * broadcast.
 */
package nl.galmefen.reflectionlib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

import nl.galmefen.reflectionlib.db.DatabaseAdapter;
import nl.galmefen.reflectionlib.fragments.AudioFileNameFragment;
import nl.galmefen.reflectionlib.fragments.AudioFileSavedFragment;
import nl.galmefen.reflectionlib.fragments.AudioRecordingFragment;
import nl.galmefen.reflectionlib.fragments.BlankFragment;
import nl.galmefen.reflectionlib.fragments.CreateGuestAccountFragment;
import nl.galmefen.reflectionlib.fragments.LoginFragment;
import nl.galmefen.reflectionlib.fragments.MainMenuFragment;
import nl.galmefen.reflectionlib.fragments.MediaListFragment;
import nl.galmefen.reflectionlib.fragments.MyMediaFragment;
import nl.galmefen.reflectionlib.fragments.NoteEditFragment;
import nl.galmefen.reflectionlib.fragments.PinCorrectFragment;
import nl.galmefen.reflectionlib.fragments.PinEnterFragment;
import nl.galmefen.reflectionlib.fragments.ReflectionBaseFragment;
import nl.galmefen.reflectionlib.fragments.SettingsAboutFragment;
import nl.galmefen.reflectionlib.fragments.SettingsMainFragment;
import nl.galmefen.reflectionlib.fragments.SettingsPersonalDataFragment;
import nl.galmefen.reflectionlib.fragments.SettingsSynchronisationFragment;
import nl.galmefen.reflectionlib.fragments.TermsAndConditionsFragment;
import nl.galmefen.reflectionlib.model.LoginInfo;
import nl.galmefen.reflectionlib.model.MediaVO;
import nl.galmefen.reflectionlib.task.FileCopyTask;
import nl.galmefen.reflectionlib.task.FileDecryptingTask;
import nl.galmefen.reflectionlib.task.FileUploadTask;
import nl.galmefen.reflectionlib.task.RemoveAllMediaFilesTask;
import nl.galmefen.reflectionlib.task.RemoveOldMediaFiles;
import nl.galmefen.reflectionlib.utils.DialogCreator;
import nl.galmefen.reflectionlib.utils.FileUtils;
import nl.galmefen.reflectionlib.utils.LoginManager;
import nl.galmefen.reflectionlib.utils.ProgressDialog;

public class ReflectionFragmentManager implements LoginFragment.LoginFragmentCallback, AudioRecordingFragment.AudioRecordingFragmentCallback, PinEnterFragment.PinEnterFragmentCallback,
        AudioFileNameFragment.AudioFileNameFragmentCallback, AudioFileSavedFragment.AudioFileSavedFragmentCallback, MainMenuFragment.MainMenuFragmentCallback,
        TermsAndConditionsFragment.TermsAndConditionsFragmentCallback, PinCorrectFragment.PinCorrectCallback, CreateGuestAccountFragment.CreateGuestAccountFragmentCallback,
        MyMediaFragment.MyMediaFragmentCallback, MediaListFragment.MediaListFragmentCallback, NoteEditFragment.NoteEditFragmentCallback, SettingsMainFragment.SettingsMainCallback,
        SettingsPersonalDataFragment.SettingsPersonalDataCallback, SettingsSynchronisationFragment.SettingsSynchronisationCallback, SettingsAboutFragment.SettingsAboutCallback {
    //region constants
    public static final int INTERVAL_HOUR = 1000 * 60 * 60;
    /**
     * Lockout length after the final wrong PIN: 3,600,000 ms. start() compares the current time
     * against the stored ARG_WRONG_PIN_TIME plus this value.
     */
    private static final long WRONG_PIN_WAIT_INTERVAL = INTERVAL_HOUR;
    /**
     * Back stack name shared by the recording, naming and saved-confirmation screens of one save
     * flow.
     */
    public static final String SAVE_FILE = "SAVE_FILE";
    /**
     * Request codes passed to startActivityForResult and matched again in handleOnActivityResult.
     * The two values must differ so photo and video results can be told apart.
     */
    private static final int REQUEST_CODE_CAPTURE_VIDEO = 13;
    private static final int REQUEST_CODE_CAPTURE_PHOTO = 14;
    /**
     * Keys for the instance-state bundle. ARG_WRONG_PIN_TIME is the exception: it is a shared
     * preferences key, so the lockout survives the process exit in onPause.
     */
    private static final String ARG_KEYBOARD_VISIBLE = "KEYBOARD_VISIBLE";
    private static final String ARG_FILE_NAME = "FILE_NAME";
    private static final String ARG_PICTURE_FILE_NAME = "PICTURE_FILE_NAME";
    private static final String ARG_IS_FORGOTTEN_PIN = "IS_FORGOTTEN_PIN";
    private static final String ARG_PIN_ATTEMPTS = "PIN_ATTEMPTS";
    private static final String ARG_WRONG_PIN_TIME = "WRONG_PIN_TIME";
    private static final String ARG_PIN = "PIN";
    private static final String ARG_PIN_VALUE = "PIN_VALUE";
    private static final String ARG_SAVED_MEDIA = "SAVED_MEDIA";
    private static final String ARG_LOGIN_INFO = "LOGIN_INFO";
    /**
     * Works with mWrongPinAttempts, which starts at 1. Three wrong entries in a row: 1→2, 2→3,
     * then 3 > 3 fails and the lockout begins.
     */
    private static final int MAX_WRONG_PIN_ATTEMPTS = 3;
    //endregion
    private static Activity mContext;
    /**
     * callback for MainMenuButton events to be send to the presenting activity
     */
    private static ReflectionBaseFragment.MainMenuButtonCallback mMainMenuButtonCallback;
    /**
     * View id that every screen transaction replaces; it is fixed for the life of this manager.
     */
    private final int mContainerId;
    /**
     * Can be swapped through setFragmentManager when the host activity is recreated.
     */
    private FragmentManager mFragmentManager;
    /**
     * Temp destination of the latest photo or video copy. It is written to the saved state so it
     * outlives recreation, and deleted when a capture returns without RESULT_OK.
     */
    private File mFile = null;
    /**
     * Output file handed to the camera only on devices whose model contains "Nexus". It is read
     * when the result intent carries no Uri, then cleared.
     */
    private File mPictureFile = null;
    /**
     * Tracked soft-keyboard state, updated by the global layout listener. The Boolean object is
     * also the monitor used in showKeyboard and hideKeyboard.
     */
    private Boolean mIsKeyboardVisible = false;
    /**
     * When true, onPause keeps the process alive. It is set before leaving for the camera, the
     * calendar or a decrypted file, and cleared once captured media reaches the naming screen or
     * the capture fails.
     */
    private boolean mDoNotExitApp = false;
    /**
     * Becomes true on the first global layout pass; until then the delayed show and hide runnables
     * do nothing.
     */
    private boolean mKeyBoardStateInitialized;
    private View mRootView;
    /**
     * PIN confirmed in this session. Non-null means unlocked: onResume returns this test, and
     * onPause clears it before exiting.
     */
    private String mPin;
    /**
     * First entry of a new PIN, kept until the repeat screen compares against it.
     */
    private String mPinValue;
    /**
     * Makes the next login() remove the PIN and restart the start() routing.
     */
    private boolean mIsForgottenPin = false;
    /**
     * Subfolder of the cache dir named after the package. Decrypted photos and videos go here, and
     * onResume empties it.
     */
    private File mDecryptedFilesDir;
    /**
     * whether start() has been called
     */
    private boolean mIsStarted = false;
    /**
     * Number of the current unlock attempt, starting at 1. A correct PIN resets it to 1.
     */
    private int mWrongPinAttempts = 1;
    /**
     * Login entered before a PIN exists or is entered. It is persisted once the PIN is set or
     * confirmed, and its presence stops start() from showing login again.
     */
    private LoginInfo mLoginInfo;
    /**
     * Captured media waiting for the naming screen. It is kept in the saved state so
     * onPostResumedActivity can open that screen after recreation.
     */
    private MediaVO mSavedMedia;
    /**
     * Non-null while the receiver is registered, which prevents a second registration.
     */
    private ConnectionChangeReceiver mConnectionChangeReceiver;

    /**
     * Created lazily by getDatabase and then reused.
     */
    private DatabaseAdapter dbAdapter;

    /**
     * Stores the menu callback, then requires the activity to implement
     * IRefletionFragmentManagerActivity or throws IllegalArgumentException. SQLCipher's native
     * libraries are loaded here, before any database is opened through getDatabase. Whether a menu
     * callback exists is later passed as a flag to the PIN, PIN-correct and main menu fragments.
     */
    public ReflectionFragmentManager(Activity context, FragmentManager fragmentManager, int containerId, ReflectionBaseFragment.MainMenuButtonCallback mainMenuButtonCallback) {
        mMainMenuButtonCallback = mainMenuButtonCallback;
        if (!(context instanceof IRefletionFragmentManagerActivity)) {
            throw new IllegalArgumentException("Must implement IRefletionFragmentManagerActivity");
        }
        SQLiteDatabase.loadLibs(context);
        mContext = context;
        mFragmentManager = fragmentManager;
        mContainerId = containerId;
    }

    /**
     * mContext is static, so replacing it here affects every instance. Needed after the activity
     * is recreated, because dialogs, preferences and intents all go through it.
     */
    public void setContext(Activity context) {
        mContext = context;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    /**
     * Can run more than once: login, terms acceptance and forgotten-PIN login call it again to
     * re-run the routing. Each run checks the lockout, schedules the alarm, prepares the
     * decrypted-files folder and hooks the keyboard listener before choosing the screen.
     */
    public void start() {
        mIsStarted = true;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (prefs.contains(ARG_WRONG_PIN_TIME)) {
            // Example: a lockout stored at time T and a start at T+30 min gives T+30 min < T+60
            // min, so a dialog appears whose OK finishes the activity. Routing below still runs
            // behind the dialog.
            if (Calendar.getInstance().getTimeInMillis() < prefs.getLong(ARG_WRONG_PIN_TIME, 0) + WRONG_PIN_WAIT_INTERVAL) {
                DialogCreator.createMessageDialog(mContext, R.string.message_title_warning, R.string.message_pin_locked, R.string.button_ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mContext.finish();
                    }
                });
            } else {
                // The hour has passed, so the key is dropped and later starts skip this check.
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(ARG_WRONG_PIN_TIME);
                editor.commit();
            }
        }
        AlarmManagerHelper.createAlarm(mContext.getApplicationContext(), AlarmManagerHelper.AlarmType.NOTIFY_USER, true);

        // mkdirs leaves an existing folder as is, so repeated starts reuse the same directory.
        mDecryptedFilesDir = mContext.getCacheDir();
        mDecryptedFilesDir = new File(mDecryptedFilesDir, mContext.getPackageName());
        mDecryptedFilesDir.mkdirs();
        //track changes of the keyboard visibility.
        initKeyboardChangeLisener();
        LoginManager loginManager = new LoginManager(mContext);
        // Order matters: a logged-in check, then terms, then an existing PIN. A pending mLoginInfo
        // counts as logged in here, which is how a fresh login moves on to terms or PIN setup.
        if (!loginManager.isLoggedIn() && mLoginInfo == null) {
            openLoginFragment(true);
        } else if (!loginManager.isAcceptedTerms()) {
            openTermsAndConditionsFragment();
        } else if (loginManager.isPinConfigured()) {
            openPinEnterFragment(PinEnterFragment.PinDialogMode.ENTER_PIN, false);
        } else {
            openPinEnterFragment(PinEnterFragment.PinDialogMode.NEW_PIN_ENTER, false);
        }
    }

    private void initKeyboardChangeLisener() {
        // The content view is compared against the stored one so repeated start() calls on the
        // same window do not stack listeners. A new activity window gets a fresh listener.
        View rootView = mContext.getWindow().getDecorView().findViewById(android.R.id.content);
        if (rootView == mRootView) {
            // this view already has the listener, from an earlier start()
            return;
        }
        mRootView = rootView;
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                mRootView.getWindowVisibleDisplayFrame(r);
                // The keyboard is taken as visible when the root view is more than 100 px taller
                // than the visible frame. Example: root height 1920 with frame 0..1100 gives a
                // difference of 820, so visible.
                int heightDiff = mRootView.getRootView().getHeight() - (r.bottom - r.top);
                boolean currentIsKeyboardVisible = mIsKeyboardVisible;
                if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                    if (!mIsKeyboardVisible) {
                        mIsKeyboardVisible = true;
                        Log.d(ReflectionFragmentManager.class.getSimpleName(), "keyboardVisibilityChanged to True");
                    }
                } else if (mIsKeyboardVisible) {
                    mIsKeyboardVisible = false;
                    Log.d(ReflectionFragmentManager.class.getSimpleName(), "keyboardVisibilityChanged to False");
                }
                // On the first layout only: if the state held before this pass differs from the
                // measured one, the keyboard is requested to match that earlier state. The earlier
                // state may have been restored in onViewStateRestored. The flag is already set, so
                // the delayed runnable in showKeyboard or hideKeyboard will act.
                if (!mKeyBoardStateInitialized) {
                    mKeyBoardStateInitialized = true;
                    if (currentIsKeyboardVisible != mIsKeyboardVisible) {
                        // keyboard visibility changed but not yet registered/updated in the view.
                        if (currentIsKeyboardVisible) {
                            showKeyboard();
                        } else {
                            hideKeyboard();
                        }
                    }
                }
            }
        });
    }

    /**
     * The host activity must forward its onActivityResult here. Only RESULT_OK with the photo or
     * video code is handled; other OK results are ignored. Any non-OK result counts as a cancelled
     * capture.
     */
    public void handleOnActivityResult(final int requestCode, int resultCode, final Intent data) {
        Log.e(ReflectionFragmentManager.this.getClass().getSimpleName(), "handleOnActivityResult; requestCode=" + requestCode + "; resultCode=" + resultCode);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_CAPTURE_VIDEO || requestCode == REQUEST_CODE_CAPTURE_PHOTO) {
                try {
                    // Photos and videos both go into the file made by createTempVideoFile; the
                    // media type is set after the copy from requestCode.
                    mFile = FileUtils.createTempVideoFile(mContext);
                    String filePath;
                    // A Uri in the result is resolved to a file path through the media store.
                    // Without one, the camera wrote to mPictureFile, which is consumed and
                    // cleared.
                    if (data != null && data.getData() != null) {
                        filePath = getRealPathFromURI(mContext, data.getData());
                    } else {
                        filePath = mPictureFile.getAbsolutePath();
                        mPictureFile = null;
                    }
                    final String sourcePath = filePath;
                    // The copy runs as a task. On success the source is deleted (the content row
                    // for a Uri, the plain file otherwise), a MediaVO of the matching type is
                    // built and the naming screen opens.
                    FileCopyTask fileCopyTask = new FileCopyTask(mContext, filePath, mFile.getAbsolutePath(), new FileCopyTask.IFileCopyTaskCallback() {
                        @Override
                        public void onFileCopySuccess() {
                            if (data != null && data.getData() != null) {
                                deleteContent(mContext, data.getData());
                            } else {
                                File file = new File(sourcePath);
                                file.delete();
                            }
                            if (requestCode == REQUEST_CODE_CAPTURE_VIDEO) {
                                mSavedMedia = new MediaVO(MediaVO.MediaType.VIDEO);
                                mSavedMedia.setFile(mFile.getAbsolutePath());
                            } else if (requestCode == REQUEST_CODE_CAPTURE_PHOTO) {
                                mSavedMedia = new MediaVO(MediaVO.MediaType.PHOTO);
                                mSavedMedia.setFile(mFile.getAbsolutePath());
                            }
                            // openAudioFileNameFragment also clears mDoNotExitApp and drops the
                            // blank placeholder.
                            openAudioFileNameFragment(mSavedMedia);
                            //there is a fragment handling this
                            mSavedMedia = null;
                        }

                        @Override
                        public void onFileCopyError() {
                            // After a failed copy the flag is cleared so the next pause exits as
                            // usual.
                            mDoNotExitApp = false;
                        }
                    });
                    fileCopyTask.execute();
                } catch (IOException ex) {
                    Log.e(ReflectionFragmentManager.class.getSimpleName(), ex.getMessage(), ex);
                    mDoNotExitApp = false;
                }
            }
        } else {
            // Removes whatever file mFile still names.
            if (mFile != null) {
                mFile.delete();
            }
            //camera aborted.
            mDoNotExitApp = false;
        }
    }

    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            // Reads the DATA column of the first row. The cursor is closed in finally even if the
            // query or the read throws.
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void deleteContent(Context context, Uri contentUri) {
        // Deletes the row behind the Uri through the content resolver, which removes the captured
        // original once it has been copied.
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.delete(contentUri, null, null);
    }

    /**
     * Return false if there has been done operations which changes the data on which we cannot go back.
     */
    public boolean canGoBack() {
        // The last entry in getFragments is taken as the top screen and asked canGoBack. An empty
        // list or a fragment that is not a ReflectionBaseFragment allows going back.
        List<Fragment> fragments = mFragmentManager.getFragments();
        if (fragments.size() > 0) {
            Fragment topFragment = fragments.get(fragments.size() - 1);
            if (topFragment instanceof ReflectionBaseFragment) {
                ReflectionBaseFragment fragment = (ReflectionBaseFragment) topFragment;
                if (fragment != null) {
                    return fragment.canGoBack();
                }
            }
        }
        return true;
    }

    public void onPause() {
        // Screen stay-on is only held while resumed.
        mContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Unless an external activity is expected, the PIN is wiped and the whole process ends.
        // The next launch therefore always starts over at PIN entry.
        if (!mDoNotExitApp) {
            mPin = null;
            mPinValue = null;
            System.exit(0);
        }
    }

    public boolean onResume() {
        // Deletes every decrypted file left in the cache folder from earlier viewing. The returned
        // value tells the host whether the session is still unlocked.
        mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The folder is null until start() has run, and listFiles returns null for a missing
        // folder; both cases are skipped.
        File[] files = mDecryptedFilesDir != null ? mDecryptedFilesDir.listFiles() : null;
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        return mPin != null;
    }

    public void onPostResumedActivity() {
        // mSavedMedia is only set here after a restore of a capture made before recreation, so the
        // naming screen is opened late. It is cleared because that fragment now owns the media.
        if (mSavedMedia != null) {
            openAudioFileNameFragment(mSavedMedia);
            //fragment is handling the save there fore this var must be resetted.
            mSavedMedia = null;
        } else if (!mDoNotExitApp) {
            // With no external activity pending, the blank placeholder shown during a capture is
            // dropped.
            removeBlankFragment();
        }
    }

    private void openBlankFragment() {
        // Placeholder shown while the camera runs. It gets its own back stack entry, which
        // removeBlankFragment pops.
        BlankFragment blankFragment = BlankFragment.newInstance();
        mFragmentManager.beginTransaction().replace(mContainerId, blankFragment).
                addToBackStack(BlankFragment.class.getSimpleName()).commit();
    }

    private void openAudioRecordingPage() {
        AudioRecordingFragment audioRecordingFragment = AudioRecordingFragment.newInstance();
        mFragmentManager.beginTransaction().replace(mContainerId, audioRecordingFragment).
                addToBackStack(SAVE_FILE).commit();
    }

    private void openLoginFragment(boolean showGuestAccount) {
        // showGuestAccount is true only from start(); the forgotten-PIN and settings logins pass
        // false.
        LoginFragment loginFragment = LoginFragment.newInstance(showGuestAccount);
        mFragmentManager.beginTransaction().replace(mContainerId, loginFragment).addToBackStack(LoginFragment.class.getSimpleName()).commit();
    }

    private void openPinEnterFragment(PinEnterFragment.PinDialogMode pinDialogMode, boolean addToBackStack) {
        // Only the change-PIN and delete-data confirmations pass true, so Back returns to the
        // settings screen. The unlock and new-PIN screens replace in place.
        PinEnterFragment pinEnterFragment = PinEnterFragment.newInstance(pinDialogMode, mMainMenuButtonCallback != null);
        FragmentTransaction transaction = mFragmentManager.beginTransaction().replace(mContainerId, pinEnterFragment);
        if (addToBackStack) {
            transaction.addToBackStack(pinDialogMode.name());
        }
        transaction.commit();
    }

    private void openPinCorrectFragment() {
        // No back stack entry, so Back cannot return to the PIN screens.
        PinCorrectFragment pinCorrectFragment = PinCorrectFragment.newInstance(mMainMenuButtonCallback != null);
        mFragmentManager.beginTransaction().replace(mContainerId, pinCorrectFragment).
                commit();
    }

    private void openMediaListFragment(MediaVO.MediaType mediaType) {
        // The media type is part of the back stack name, so lists of different types are distinct
        // entries; a null type means all media.
        MediaListFragment mediaListFragment = MediaListFragment.newInstance(mediaType);
        mFragmentManager.beginTransaction().replace(mContainerId, mediaListFragment)
                .addToBackStack(MediaListFragment.class.getName() + mediaType).commit();
    }

    private void openNoteEditFragment(MediaVO media, boolean edit) {
        NoteEditFragment noteEditFragment = NoteEditFragment.newInstance(media, edit);
        mFragmentManager.beginTransaction().replace(mContainerId, noteEditFragment).
                addToBackStack(NoteEditFragment.class.getSimpleName()).commit();
    }

    private void openAudioFileNameFragment(MediaVO media) {
        // Reaching naming means any external activity is done, so later pauses exit again. The
        // placeholder is removed before this screen replaces the container.
        mDoNotExitApp = false;
        AudioFileNameFragment audioFileNameFragment = AudioFileNameFragment.newInstance(media);
        removeBlankFragment();
        mFragmentManager.beginTransaction().replace(mContainerId, audioFileNameFragment)
                .addToBackStack(SAVE_FILE).commit();
    }

    private void removeBlankFragment() {
        // Removes each BlankFragment found and pops one back stack entry per removal. Both happen
        // asynchronously through commit and popBackStack.
        for (Fragment fragment : mFragmentManager.getFragments()) {
            if (fragment instanceof BlankFragment) {
                mFragmentManager.beginTransaction().remove(fragment).commit();
                mFragmentManager.popBackStack();
            }
        }
    }

    private void openAudioFileSavedFragment(MediaVO media) {
        // Shares the SAVE_FILE back stack name with the recording and naming screens.
        AudioFileSavedFragment audioFileSavedFragment = AudioFileSavedFragment.newInstance(media);
        mFragmentManager.beginTransaction().replace(mContainerId, audioFileSavedFragment).
                addToBackStack(SAVE_FILE).commit();
    }

    private void openTermsAndConditionsFragment() {
        TermsAndConditionsFragment termsAndConditionsFragment = TermsAndConditionsFragment.newInstance(false);
        mFragmentManager.beginTransaction().replace(mContainerId, termsAndConditionsFragment).
                addToBackStack(TermsAndConditionsFragment.class.getSimpleName()).commit();
    }

    private void openCreateGuestAccountFragment() {
        CreateGuestAccountFragment createGuestAccountFragment = CreateGuestAccountFragment.newInstance(false);
        mFragmentManager.beginTransaction().replace(mContainerId, createGuestAccountFragment).
                addToBackStack(CreateGuestAccountFragment.class.getSimpleName()).commit();
    }

    private void openMainMenuFragment() {
        // Clears the whole back stack: one queued pop per entry, then an immediate inclusive pop
        // of everything. The current fragment is then removed and the menu is put in without a
        // back stack entry, so it becomes the root.
        for (int i = 0; i < mFragmentManager.getBackStackEntryCount(); i++) {
            mFragmentManager.popBackStack();
        }
        mFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        MainMenuFragment mainMenuFragment = MainMenuFragment.newInstance(mMainMenuButtonCallback != null);
        mFragmentManager.beginTransaction().remove(mFragmentManager.findFragmentById(mContainerId)).replace(mContainerId, mainMenuFragment).commit();
    }

    private void openMyMediaFragment() {
        MyMediaFragment myMediaFragment = MyMediaFragment.newInstance();
        mFragmentManager.beginTransaction().replace(mContainerId, myMediaFragment).
                addToBackStack(MyMediaFragment.class.getName()).commit();
    }

    private void openSettingsMainFragment() {
        SettingsMainFragment settingsMainFragment = SettingsMainFragment.newInstance();
        mFragmentManager.beginTransaction().replace(mContainerId, settingsMainFragment).
                addToBackStack(SettingsMainFragment.class.getSimpleName()).commit();
    }

    private void openSettingsPersonalDataFragment() {
        SettingsPersonalDataFragment settingsPersonalDataFragment = SettingsPersonalDataFragment.newInstance();
        mFragmentManager.beginTransaction().replace(mContainerId, settingsPersonalDataFragment).
                addToBackStack(SettingsPersonalDataFragment.class.getSimpleName()).commit();
    }

    private void openSettingsSynchronisationFragment() {
        SettingsSynchronisationFragment settingsSynchronisationFragment = SettingsSynchronisationFragment.newInstance();
        mFragmentManager.beginTransaction().replace(mContainerId, settingsSynchronisationFragment).
                addToBackStack(SettingsSynchronisationFragment.class.getSimpleName()).commit();
    }

    private void openSettingsAboutFragment() {
        SettingsAboutFragment settingsAboutFragment = SettingsAboutFragment.newInstance();
        mFragmentManager.beginTransaction().replace(mContainerId, settingsAboutFragment).
                addToBackStack(SettingsAboutFragment.class.getSimpleName()).commit();
    }

    @Override
    public void onAudioFileRecorded(String file, long duration) {
        MediaVO media = new MediaVO(MediaVO.MediaType.AUDIO);
        media.setFile(file);
        media.setLength(duration);
        mFragmentManager.popBackStack();
        openAudioFileNameFragment(media);
    }

    @Override
    public void onMenuButtonPressed() {
        // Forwarded only when the host supplied a menu callback; otherwise the press is ignored.
        if (mMainMenuButtonCallback != null) {
            mMainMenuButtonCallback.onMenuButtonPressed();
        }
    }

    @Override
    public void onMenuBackButtonPressed(boolean goToMainMenu) {
        // goToMainMenu resets to the root menu. Otherwise one entry is popped, and with an empty
        // back stack nothing happens.
        if (goToMainMenu) {
            openMainMenuFragment();
        } else if (mFragmentManager.getBackStackEntryCount() > 0) {
            mFragmentManager.popBackStack();
        }
    }

    @Override
    public void fileSaved(MediaVO media) {
        // Pops the editing or naming screen, shows the saved confirmation and tries an upload.
        // Notes reach this through onNoteSavedPressed.
        mFragmentManager.popBackStack();
        openAudioFileSavedFragment(media);
        uploadData();
    }

    @Override
    public void newFile(MediaVO.MediaType type) {
        // The requested type is not used; the user is taken back to the main menu.
        openMainMenuFragment();
    }

    @Override
    public void openMyFilesLibrary(MediaVO.MediaType type) {
        // Open the correct list page.
        openMediaListFragment(type);

    }

    @Override
    public void login(LoginInfo loginInfo) {
        LoginManager loginManager = new LoginManager(mContext);
        // Forgotten-PIN path: the PIN is removed, and if the stored user differs from the new one
        // all media files are deleted. The login is saved in the background, the login screen
        // popped and start() re-run on the updated state.
        if (mIsForgottenPin) {
            mIsForgottenPin = false;
            loginManager.removePin();
            String currentUser = loginManager.getCurrentUser(getDatabase());
            if (currentUser != null && !currentUser.equals(loginInfo.getUserName())) {
                RemoveAllMediaFilesTask task = new RemoveAllMediaFilesTask(mContext, this, false);
                task.execute();
            }
            saveLoginInfo(loginInfo);
            mFragmentManager.popBackStack();
            start();
        } else {
            // Logged in and unlocked, as when logging in from settings: save and return to the
            // previous screen.
            if (loginManager.isLoggedIn() && mPin != null) {
                saveLoginInfo(loginInfo);
                mFragmentManager.popBackStack();
            } else {
                // Logging in before unlock: the info is held for saving after the PIN step. If
                // start() has run it is re-run; otherwise the info is saved at once on this
                // thread.
                mLoginInfo = loginInfo;
                if (mIsStarted) {
                    start();
                } else {
                    // start() was not yet called at this moment.
                    loginManager.saveLoginInformaion(getDatabase(), mLoginInfo);
                    mFragmentManager.popBackStack();
                }
            }
        }
    }

    private void saveLoginInfo(final LoginInfo loginInfo) {
        // A null login is ignored. A progress dialog covers the background save and is cancelled
        // once it finishes.
        if (loginInfo != null) {
            // Save the login information to the database.
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                private ProgressDialog mDialog;

                @Override
                protected void onPreExecute() {
                    mDialog = new ProgressDialog(mContext);
                    mDialog.show();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    LoginManager loginManager = new LoginManager(mContext);
                    // getDatabase may first build the adapter here, on the background thread.
                    loginManager.saveLoginInformaion(getDatabase(), loginInfo);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.cancel();
                    }
                }
            };
            task.execute();
        }
    }

    @Override
    public void onCreateGuestAccount() {
        openCreateGuestAccountFragment();
    }

    @Override
    public void onTermsAccepted() {
        LoginManager loginManager = new LoginManager(mContext);
        loginManager.setAcceptedTerms();
        start();
    }

    @Override
    public void onPinDialogNextPage(PinEnterFragment.PinDialogMode pinDialogMode, String enteredPin) {
        LoginManager loginManager = new LoginManager(mContext);
        // Unlock modes. The limit is counted in mWrongPinAttempts and also applies to the
        // wrong-PIN variant of the screen.
        if (PinEnterFragment.PinDialogMode.ENTER_PIN.equals(pinDialogMode) || PinEnterFragment.PinDialogMode.ENTER_PIN_WRONG.equals(pinDialogMode)) {
            if (loginManager.isPinCorrect(enteredPin)) {
                // Unlock: store the PIN, reset the counter and go to the main menu. A pending
                // login is then persisted, old media removed and an upload tried.
                mPin = enteredPin;
                mWrongPinAttempts = 1;
                openMainMenuFragment();
                if (mLoginInfo != null) {
                    saveLoginInfo(mLoginInfo);
                }

                // Start the removal of old media files.
                RemoveOldMediaFiles task = new RemoveOldMediaFiles(mContext, this);
                task.execute();

                uploadData();

            } else {
                // Example: with mWrongPinAttempts at 2, a wrong PIN gives 3 > 2, so it becomes 3
                // and the wrong-PIN screen is shown. The next wrong entry locks.
                if (MAX_WRONG_PIN_ATTEMPTS > mWrongPinAttempts) {
                    mWrongPinAttempts++;
                    openPinEnterFragment(PinEnterFragment.PinDialogMode.ENTER_PIN_WRONG, false);
                } else {
                    // Stores the lockout start so start() refuses entry for the next hour, then
                    // finishes the activity from the dialog.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                    editor.putLong(ARG_WRONG_PIN_TIME, Calendar.getInstance().getTimeInMillis());
                    editor.commit();
                    DialogCreator.createMessageDialog(mContext, R.string.pin_enter_wrong_pin_dialog_title, R.string.pin_enter_wrong_pin_dialog_text, R.string.button_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mContext.finish();
                        }
                    });
                }
            }
        } else {
            if (PinEnterFragment.PinDialogMode.NEW_PIN_ENTER.equals(pinDialogMode)) {
                // First entry of a new PIN; the repeat screen checks it next.
                mPinValue = enteredPin;
                openPinEnterFragment(PinEnterFragment.PinDialogMode.NEW_PIN_REPEAT, false);
            } else if (PinEnterFragment.PinDialogMode.CHANGE_PIN_OLD_PIN.equals(pinDialogMode) || PinEnterFragment.PinDialogMode.CHANGE_PIN_OLD_PIN_WRONG.equals(pinDialogMode)) {
                // The old PIN is verified and kept in mPin, because changePin later needs both old
                // and new values. It shares the wrong-attempt counter and lockout with unlocking.
                if (loginManager.isPinCorrect(enteredPin)) {
                    mPin = enteredPin;
                    mWrongPinAttempts = 1;
                    openPinEnterFragment(PinEnterFragment.PinDialogMode.CHANGE_PIN_NEW_PIN, false);
                } else {
                    if (MAX_WRONG_PIN_ATTEMPTS > mWrongPinAttempts) {
                        mWrongPinAttempts++;
                        openPinEnterFragment(PinEnterFragment.PinDialogMode.CHANGE_PIN_OLD_PIN_WRONG, false);
                    } else {

                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                        editor.putLong(ARG_WRONG_PIN_TIME, Calendar.getInstance().getTimeInMillis());
                        editor.commit();
                        DialogCreator.createMessageDialog(mContext, R.string.pin_enter_wrong_pin_dialog_title, R.string.pin_enter_wrong_pin_dialog_text, R.string.button_ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mContext.finish();
                            }
                        });

                    }
                }

            } else if (PinEnterFragment.PinDialogMode.CHANGE_PIN_NEW_PIN.equals(pinDialogMode) || PinEnterFragment.PinDialogMode.CHANGE_PIN_NEW_PIN_WRONG.equals(pinDialogMode)) {
                // The candidate PIN is held until the repeat screen confirms it.
                mPinValue = enteredPin;
                openPinEnterFragment(PinEnterFragment.PinDialogMode.CHANGE_PIN_NEW_PIN_REPEAT, false);
            } else if (PinEnterFragment.PinDialogMode.CHANGE_PIN_NEW_PIN_REPEAT.equals(pinDialogMode)) {
                // On a match the PIN is changed and the session now uses the new one. Started
                // sessions return to the menu; otherwise the back stack is popped. A mismatch
                // returns to new-PIN entry with a warning.
                if (mPinValue.equals(enteredPin)) {
                    loginManager.changePin(mPin, enteredPin);
                    mPin = enteredPin;
                    if (mIsStarted) {
                        openMainMenuFragment();
                    } else {
                        mFragmentManager.popBackStack();
                    }
                } else {
                    openPinEnterFragment(PinEnterFragment.PinDialogMode.CHANGE_PIN_NEW_PIN_WRONG, false);
                    DialogCreator.createMessageDialog(mContext, R.string.message_title_warning, R.string.pin_enter_wrong_value_text, R.string.button_ok);
                }
            } else if (PinEnterFragment.PinDialogMode.CONFIRM_DELETE_DATA.equals(pinDialogMode) || PinEnterFragment.PinDialogMode.CONFIRM_DELETE_DATA_WRONG.equals(pinDialogMode)) {
                // Compared with the in-memory mPin rather than through LoginManager, and without
                // an attempt limit. A match pops the confirmation and deletes all media files.
                if (mPin.equals(enteredPin)) {
                    mFragmentManager.popBackStack();
                    RemoveAllMediaFilesTask task = new RemoveAllMediaFilesTask(mContext, this, false);
                    task.execute();
                } else {
                    openPinEnterFragment(PinEnterFragment.PinDialogMode.CONFIRM_DELETE_DATA_WRONG, false);
                }
            } else {
                // Any mode not matched above is handled as the repeat of a new PIN. A match stores
                // it, unlocks and persists a pending login; a mismatch restarts at the first
                // entry.
                if (mPinValue.equals(enteredPin)) {
                    loginManager.setPin(enteredPin);
                    mPin = enteredPin;
                    openPinCorrectFragment();
                    if (mLoginInfo != null) {
                        saveLoginInfo(mLoginInfo);
                    }
                } else {
                    openPinEnterFragment(PinEnterFragment.PinDialogMode.NEW_PIN_ENTER, false);
                    DialogCreator.createMessageDialog(mContext, R.string.message_title_warning, R.string.pin_enter_wrong_value_text, R.string.button_ok);
                }
            }
        }
    }

    @Override
    public void onPinDialogForgottenPin() {
        // The flag makes the next login() take the reset path that removes the stored PIN.
        mIsForgottenPin = true;
        openLoginFragment(false);
    }

    @Override
    public void onPinCorrectButtonPressed() {
        openMainMenuFragment();
    }

    @Override
    public void onGuestAccountCreated() {
        // A guest account is marked, then the terms follow. Accepting them calls start() again.
        LoginManager loginManager = new LoginManager(mContext);
        loginManager.setUseGuestAccount();
        openTermsAndConditionsFragment();
    }

    @Override
    public void onMainMenuCreateNote() {
        // A new note opens in edit mode.
        openNoteEditFragment(new MediaVO(MediaVO.MediaType.NOTE), true);
    }

    @Override
    public void onMainMenuCreateAudio() {
        openAudioRecordingPage();
    }

    @Override
    public void onMainMenuCreatePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Nothing happens when no camera app can take the intent. On "Nexus" models an explicit
        // output file is passed, so the result may arrive without a Uri. If creating that file
        // fails, the intent is sent without one.
        if (takePictureIntent.resolveActivity(mContext.getPackageManager()) != null) {
            // Create the File where the photo should go
            if (Build.MODEL.contains("Nexus")) {
                try {
                    mPictureFile = FileUtils.createTempImageFile(mContext);
                } catch (IOException ex) {
                    Log.e(ReflectionFragmentManager.class.getSimpleName(), ex.getMessage(), ex);
                }
                // Continue only if the File was successfully created
                if (mPictureFile != null) {
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(mPictureFile));
                }
            }
            mContext.startActivityForResult(takePictureIntent, REQUEST_CODE_CAPTURE_PHOTO);
            // Keeps the pause caused by the camera from exiting the process; the blank placeholder
            // covers the container meanwhile.
            mDoNotExitApp = true;
            openBlankFragment();
        }
    }

    @Override
    public void onMainMenuCreateVideo() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (takeVideoIntent.resolveActivity(mContext.getPackageManager()) != null) {
            // No output file is given for video; handleOnActivityResult resolves the returned Uri
            // instead.
            mContext.startActivityForResult(takeVideoIntent, REQUEST_CODE_CAPTURE_VIDEO);
            mDoNotExitApp = true;
            openBlankFragment();
        }
    }

    @Override
    public void onMainMenuMyMedia() {
        openMyMediaFragment();
    }

    @Override
    public void onMainMenuSettings() {
        // A host activity implementing ISettingsCallback shows its own settings; otherwise the
        // built-in settings screen is used.
        if (mContext instanceof ISettingsCallback) {
            ((ISettingsCallback) mContext).onOpenSettings();
        } else {
            openSettingsMainFragment();
        }
    }

    @Override
    public void onMyMediaNotes() {
        openMediaListFragment(MediaVO.MediaType.NOTE);
    }

    @Override
    public void onMyMediaAudios() {
        openMediaListFragment(MediaVO.MediaType.AUDIO);
    }

    @Override
    public void onMyMediaPhotos() {
        openMediaListFragment(MediaVO.MediaType.PHOTO);
    }

    @Override
    public void onMyMediaVideos() {
        openMediaListFragment(MediaVO.MediaType.VIDEO);

    }

    @Override
    public void onMyMediaAll() {
        // A null type asks the list for media of all types.
        openMediaListFragment(null);
    }

    @Override
    public DatabaseAdapter getDatabase() {
        // Created once with the key from LoginManager and reused for the life of this manager,
        // including by the tasks that receive this manager.
        if (dbAdapter == null) {
            LoginManager loginManager = new LoginManager(mContext);
            dbAdapter = new DatabaseAdapter(mContext, loginManager.getDBKey());
        }
        return dbAdapter;
    }

    @Override
    public void onNoteSavedPressed(MediaVO media) {
        // Notes go through the same pop, confirmation and upload path as other saved media.
        fileSaved(media);
    }

    @Override
    public void onSettingsMainPersonalDataSelected() {
        openSettingsPersonalDataFragment();
    }

    @Override
    public void onSettingsMainSynchronisationSelected() {
        openSettingsSynchronisationFragment();
    }

    @Override
    public void onSettingsMainAboutSelected() {
        openSettingsAboutFragment();
    }

    @Override
    public void onSettingsChangePin() {
        // Added to the back stack so Back from the old-PIN screen returns to settings.
        openPinEnterFragment(PinEnterFragment.PinDialogMode.CHANGE_PIN_OLD_PIN, true);
    }

    @Override
    public void onSettingsLogin() {
        openLoginFragment(false);
    }

    @Override
    public void openMediaFile(MediaVO media) {
        File file = null;
        String type = null;
        // Notes open read-only in the editor, and audio does nothing here. Photos and videos are
        // decrypted into a randomly named file in the cache folder, with a matching MIME type.
        // onResume deletes these files.
        switch (media.getType()) {
            case NOTE: {
                openNoteEditFragment(media, false);
                break;
            }
            case AUDIO:
                //ignored
                break;
            case PHOTO:
                file = new File(mDecryptedFilesDir, UUID.randomUUID().toString() + ".png");
                type = "image/png";
                // Keeps the following pause from exiting the process.
                mDoNotExitApp = true;
                break;
            case VIDEO:
                file = new File(mDecryptedFilesDir, UUID.randomUUID().toString() + ".mp4");
                type = "video/mp4";
                mDoNotExitApp = true;
                break;
        }
        if (file != null) {
            FileDecryptingTask decryptingTask = new FileDecryptingTask(mContext, getDatabase(), new File(media.getFile()), file, type, media.getKey());
            decryptingTask.execute();
        }
    }

    @Override
    public void hideKeyboard() {
        // The listener is hooked lazily if no view is tracked yet. After 200 ms the keyboard is
        // toggled only if it is tracked as visible and the first layout has been seen.
        // toggleSoftInput flips the state, so this check keeps it from showing the keyboard
        // instead.
        if (mRootView == null) {
            initKeyboardChangeLisener();
        }

        mRootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (mIsKeyboardVisible) {
                    if (mIsKeyboardVisible && mKeyBoardStateInitialized) {
                        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        /*make sure to use the right action when keyboard is open.*/
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                        mIsKeyboardVisible = false;
                    }
                }
            }
        }, 200);
    }

    @Override
    public void showKeyboard() {
        // Mirror of hideKeyboard: it toggles only when the keyboard is tracked as hidden, then
        // records it as visible.
        if (mRootView == null) {
            initKeyboardChangeLisener();
        }
        mRootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (mIsKeyboardVisible) {
                    if (mIsKeyboardVisible == false && mKeyBoardStateInitialized) {
                        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        /*make sure to use the right action when keyboard is open.*/
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        mIsKeyboardVisible = true;
                    }
                }
            }
        }, 200);
    }

    @Override
    public void createCalendarEvent(MediaVO media) {
        // Opens the calendar editor for an event titled after the media, one hour long and
        // starting an hour from now. Example: now 10:00 gives 11:00 to 12:00. The flag keeps the
        // pause from exiting.
        long currentTime = System.currentTimeMillis();
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra(CalendarContract.Events.TITLE, getCalendarMediaTitle(media));
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, currentTime + INTERVAL_HOUR);
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, currentTime + INTERVAL_HOUR + INTERVAL_HOUR);

        mContext.startActivity(intent);
        mDoNotExitApp = true;
    }

    /**
     * Returns the title which should be used for a calendar event.
     */
    private String getCalendarMediaTitle(MediaVO media) {
        String title;
        // Notes are cut at the first period or newline, whichever comes first. Example: "Buy
        // milk.\nCall" has the period at 8 and the newline at 9, giving "Buy milk".
        // "Hello\nWorld." has the newline at 5, giving "Hello". An index of 0 or none keeps the
        // whole title.
        if (media.getType().equals(MediaVO.MediaType.NOTE)) {
            // Only use the first sentence as a title.
            title = media.getTitle();
            int index = title.indexOf(".");
            int newLineIndex = title.indexOf("\n");
            if (newLineIndex > 0 && (index < 0 || index > newLineIndex)) {
                index = newLineIndex;
            }
            if (index > 0) {
                title = title.substring(0, index);
            }
        } else {
            title = media.getTitle();
        }
        return title;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(ReflectionFragmentManager.class.getSimpleName(), "onSaveInstanceState");
        outState.putBoolean(ARG_KEYBOARD_VISIBLE, mIsKeyboardVisible);
        outState.putBoolean(ARG_IS_FORGOTTEN_PIN, mIsForgottenPin);
        outState.putInt(ARG_PIN_ATTEMPTS, mWrongPinAttempts);
        // The PIN values are saved only while an external activity is pending, so a recreation
        // during a capture keeps the session unlocked. In other cases onPause ends the process
        // anyway.
        if (mDoNotExitApp) {
            outState.putString(ARG_PIN, mPin);
            outState.putString(ARG_PIN_VALUE, mPinValue);
        }
        outState.putParcelable(ARG_SAVED_MEDIA, mSavedMedia);
        outState.putParcelable(ARG_LOGIN_INFO, mLoginInfo);
        if (mFile != null) {
            outState.putString(ARG_FILE_NAME, mFile.getAbsolutePath());
        }
        if (mPictureFile != null) {
            outState.putString(ARG_PICTURE_FILE_NAME, mPictureFile.getAbsolutePath());
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Re-applies the saved keyboard state through the delayed show and hide calls.
            if (savedInstanceState.getBoolean(ARG_KEYBOARD_VISIBLE, false)) {
                showKeyboard();
            } else {
                hideKeyboard();
            }
            mPin = savedInstanceState.getString(ARG_PIN, null);
            mPinValue = savedInstanceState.getString(ARG_PIN_VALUE, null);
            mSavedMedia = savedInstanceState.getParcelable(ARG_SAVED_MEDIA);
            mLoginInfo = savedInstanceState.getParcelable(ARG_LOGIN_INFO);
            mIsForgottenPin = savedInstanceState.getBoolean(ARG_IS_FORGOTTEN_PIN, false);
            // Defaults to 0 when the key is missing, which differs from the field's initial value
            // of 1.
            mWrongPinAttempts = savedInstanceState.getInt(ARG_PIN_ATTEMPTS, 0);

            if (savedInstanceState.containsKey(ARG_FILE_NAME)) {
                mFile = new File(savedInstanceState.getString(ARG_FILE_NAME));

            }
            if (savedInstanceState.containsKey(ARG_PICTURE_FILE_NAME)) {
                mPictureFile = new File(savedInstanceState.getString(ARG_PICTURE_FILE_NAME));

            }
            Log.d(ReflectionFragmentManager.class.getSimpleName(), "onViewStateRestored; isKeyBoardVisibile=" + mIsKeyboardVisible);
        }

    }

    @Override
    public boolean hasFragmentsInBackStack() {
        // True while at least one back stack entry exists.
        return mFragmentManager.getBackStackEntryCount() > 0;
    }

    public static ReflectionFragmentManager getReflectionFragmentManager(Activity context, FragmentManager fragmnetManager, int containerId, ReflectionBaseFragment.MainMenuButtonCallback mainMenuButtonCallback) {
        // The application must implement IReflectionApplication, or the cast throws
        // ClassCastException. The application decides whether an existing manager is reused.
        ReflectionFragmentManager result = ((IReflectionApplication) context.getApplication()).getReflectionFragmentManager(context, fragmnetManager, containerId, mainMenuButtonCallback);
        return result;
    }

    //region settings callbacks
    @Override
    public void onSavedSettings() {
        // Leaves the settings screen and tries an upload of pending data.
        mFragmentManager.popBackStack();
        uploadData();
    }

    @Override
    public void removeAllData() {
        // Deleting data first requires the current PIN, on a screen Back can leave.
        openPinEnterFragment(PinEnterFragment.PinDialogMode.CONFIRM_DELETE_DATA, true);
    }
    //endregion

    private void uploadData() {
        // The sync preference defaults to WIFI_ONLY. valueOf throws IllegalArgumentException for a
        // stored string that is not a constant name.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        AlarmManagerHelper.SynchronisationType synchronizationType = AlarmManagerHelper.SynchronisationType.valueOf(prefs.getString("SYNCHRONISATION_TYPE", AlarmManagerHelper.SynchronisationType.WIFI_ONLY.name()));
        ConnectivityManager conMngr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = conMngr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = conMngr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // without a matching connection, wait for network changes
        switch (synchronizationType) {

            // Cases fall through on purpose. WIFI_AND_MOBILE without mobile checks wifi next, and
            // a missing connection reaches default, which waits for network changes. Example:
            // WIFI_ONLY with wifi down registers the receiver.
            case WIFI_AND_MOBILE:
                if (mobile != null && mobile.isConnected()) {
                    startDataUpload();
                    break;
                }
            case WIFI_ONLY:
                if (wifi != null && wifi.isConnected()) {
                    startDataUpload();
                    break;
                }
            default:
                listenForNetworkStateChanges();
                break;
        }
    }

    private void listenForNetworkStateChanges() {
        // At most one receiver is registered at a time; the receiver clears this field after
        // unregistering.
        if (mConnectionChangeReceiver != null) {
            // already registered and waiting
            return;
        }
        mConnectionChangeReceiver = new ConnectionChangeReceiver();
        // Listens on the wifi broadcast actions listed here, registered on the current activity
        // context.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        intentFilter.addAction("android.net.wifi.supplicant.CONNECTION_CHANGE");
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        intentFilter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
        mContext.registerReceiver(mConnectionChangeReceiver, intentFilter);
    }

    private void startDataUpload() {
        LoginManager loginManager = new LoginManager(mContext);
        // Only logged-in, non-guest users upload. The thread pool executor lets the upload run
        // next to other AsyncTasks instead of waiting in the default serial queue.
        if (loginManager.isLoggedIn() && !loginManager.isGuestUser()) {
            FileUploadTask task = new FileUploadTask(mContext, this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Re-checks the connection against the sync preference on each broadcast. When it matches, the
     * receiver unregisters itself, clears the field and calls uploadData. Otherwise it stays
     * registered. WIFI_AND_MOBILE without mobile falls through to the wifi check, and other types
     * are ignored.
     */
    private class ConnectionChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(ReflectionFragmentManager.class.getSimpleName(), "Inside Broadcast Reciever");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            AlarmManagerHelper.SynchronisationType synchronizationType = AlarmManagerHelper.SynchronisationType.valueOf(prefs.getString("SYNCHRONISATION_TYPE", AlarmManagerHelper.SynchronisationType.WIFI_ONLY.name()));

            ConnectivityManager conMngr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = conMngr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = conMngr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            switch (synchronizationType) {

                case WIFI_AND_MOBILE:
                    if (mobile != null && mobile.isConnected()) {
                        context.unregisterReceiver(this);
                        mConnectionChangeReceiver = null;
                        uploadData();
                        break;
                    }
                case WIFI_ONLY:
                    if (wifi != null && wifi.isConnected()) {
                        context.unregisterReceiver(this);
                        mConnectionChangeReceiver = null;
                        uploadData();
                    }
                    break;
            }
        }
    }
}
