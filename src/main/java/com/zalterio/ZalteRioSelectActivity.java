/*
 * Lists the device's audio files from MediaStore in a searchable RecyclerView and hands a chosen,
 * opened or to-be-recorded file to the editor activity through an ACTION_EDIT intent. onCreate
 * sets up bug reporting and ads, then asks for storage permissions. The list is built either at
 * once or from onRequestPermissionsResult once read access is granted. Recording follows the same
 * path through the audio permission. The adapter reports taps and delete requests back through its
 * listener interface. A delete removes the file, rescans its path, rebuilds the list and
 * re-applies the current search text.
 */
package com.zalterio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.instabug.bug.BugReporting;
import com.instabug.library.Instabug;
import com.instabug.library.invocation.InstabugInvocationEvent;
import com.instabug.library.invocation.util.InstabugFloatingButtonEdge;
import com.instabug.library.ui.onboarding.WelcomeMessage;
import com.kobakei.ratethisapp.RateThisApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the adapter's listener, so rows report selection and deletion through onItemSelected and
 * onItemDeleting.
 */
public class ZalteRioSelectActivity extends AppCompatActivity implements AudioListAdapter.AudioListAdapterListener{

    private static final String LOG_TAG = ZalteRioSelectActivity.class.getSimpleName();
    public static final String FORCE_TOUR_GUIDE = "EnableTourGuide";
    public static final String SKIP_TOUR_GUIDE = "SkipTourGuide";
    /**
     * The key is prefixed with the class's simple name, giving
     * "ZalteRioSelectActivityTourGuideFinished".
     */
    private static final String TOUR_GUIDE_FINISHED = LOG_TAG + "TourGuideFinished";
    /**
     * Request code that onActivityResult matches to recognise the file chooser's result.
     */
    private static final int CHOOSE_FILE = 1234;
    /**
     * These three codes let onRequestPermissionsResult tell apart which permission request is
     * answering.
     */
    private static final int PERMISSION_READ_REQUEST_CODE = 1;
    private static final int PERMISSION_WRITE_REQUEST_CODE = 2;
    private static final int PERMISSION_RECORD_AUDIO = 3;
    private static final int INTERNAL_CURSOR_ID = 0;
    private static final int EXTERNAL_CURSOR_ID = 1;

    /**
     * Set by the first back press and cleared 2000 ms later, so only a second press within that
     * window leaves to the home screen.
     */
    private boolean mDoubleBackToExitPressedOnce;
    private ListView listView;
    RecyclerView audioListView;
    public static final String ALBUM_NAME = "ZalteRio";
    private boolean mStorageReadPermission = false;
    /**
     * Kept in a field because the scanner callbacks are built before the connection exists and
     * must reach it later to scan and disconnect.
     */
    MediaScannerConnection mediaScannerConnection;
    /**
     * Holds the currently shown failure dialog so a new one can replace it and onDestroy can
     * dismiss it.
     */
    private AlertDialog mFinalAlert;
    /**
     * Null until getSongs runs, which the search callbacks check for before filtering.
     */
    AudioListAdapter audioListAdapter;
    /**
     * Set when the options menu is created; the delete flow reads its query to re-filter the
     * rebuilt list.
     */
    private SearchView mFilter;

    /**
     * The list is built here only when read access is already held or the device is below Android
     * M. Otherwise it waits for the permission result. The open-file button stays hidden until
     * setupOpenAudioFab runs as the last step.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        Logger.verbose(LOG_TAG, "onCreate called");
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // mInstabug is static, so this setup runs once per process even when the activity is
        // recreated.
        if (mInstabug == null)
        {
            mInstabug =  new Instabug.Builder(getApplication(), "YOUR_INSTABUG_TOKEN")
                    .setInvocationEvents(InstabugInvocationEvent.FLOATING_BUTTON, InstabugInvocationEvent.SCREENSHOT)
                    .build();

            Instabug.setWelcomeMessageState(WelcomeMessage.State.DISABLED);

            // set the default invocation button (bug button) position to be left
            BugReporting.setFloatingButtonEdge(InstabugFloatingButtonEdge.LEFT);

            // offset the default invocation button by half the display width
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            // The button is offset by half the display width, e.g. 540 px on a 1080 px wide
            // screen.
            BugReporting.setFloatingButtonOffset(width/2);
        }

        // Initialization is asynchronous; the callback only logs completion.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.v(LOG_TAG, "MobileAds initialization complete");
            }
        });

        Logger.setAndroidId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        Logger.verbose(LOG_TAG, "Crashlytics init.");
        setContentView(R.layout.media_select);
        findViewById(R.id.open_audio_fab).setVisibility(View.GONE);


        // for android version newer than marshmallow, we need to ask for read permission
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            int readPermissionCheck = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (readPermissionCheck == PackageManager.PERMISSION_DENIED) {
                Logger.verbose(LOG_TAG, "Permission denied to READ_EXTERNAL_STORAGE - requesting it");
                String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
                requestPermissions(permissions, PERMISSION_READ_REQUEST_CODE);
            }
            else
            {
                Logger.verbose(LOG_TAG, "Permission was granted to READ_EXTERNAL_STORAGE");
                mStorageReadPermission = true;
                setupListView();
            }

        }
        else
        {
            setupListView();
        }
        // Write access is requested apart from read access; each answer comes back with its own
        // request code.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            int writePermissionCheck = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (writePermissionCheck == PackageManager.PERMISSION_DENIED) {
                Logger.verbose(LOG_TAG, "Permission denied to WRITE_EXTERNAL_STORAGE - requesting it");
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                requestPermissions(permissions, PERMISSION_WRITE_REQUEST_CODE);
            }
        }

        setupRecordFab();
        setupOpenAudioFab();
    }

    /**
     * Holds the built bug-reporting instance; its only role here is to mark that setup has already
     * run.
     */
    private static Object mInstabug = null;

    /**
     * Returns true only when Play Services reports SUCCESS. Otherwise it logs the error and, if
     * the user can resolve it, shows the library's dialog with request code 9000.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        Log.v(LOG_TAG, "isGooglePlayServicesAvailable() result = " + result);
        if (result != ConnectionResult.SUCCESS) {
            Log.v(LOG_TAG, googleAPI.getErrorString(result));
            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, 9000).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Each request asks for a single permission, so only the first grant result is checked. An
     * empty result array, as when the request is interrupted, is skipped. Granted read access
     * builds the list and granted audio access starts recording. Write access only shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == PERMISSION_READ_REQUEST_CODE && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getResources().getString(R.string.storage_read_permission_granted), Toast.LENGTH_LONG).show();
                Logger.verbose(LOG_TAG, "Permission was granted to PERMISSION_READ_REQUEST_CODE after request");
                mStorageReadPermission = true;
                setupListView();
            } else {
                Toast.makeText(this, getResources().getString(R.string.storage_read_permission_not_granted), Toast.LENGTH_LONG).show();
                Logger.verbose(LOG_TAG, "Permission was denied to PERMISSION_READ_REQUEST_CODE after request");
            }
        }

        if (requestCode == PERMISSION_WRITE_REQUEST_CODE && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getResources().getString(R.string.storage_write_permission_granted), Toast.LENGTH_LONG).show();
                Logger.verbose(LOG_TAG, "Permission was granted to PERMISSION_WRITE_REQUEST_CODE after request");
            } else {
                Toast.makeText(this, getResources().getString(R.string.storage_write_permission_not_granted), Toast.LENGTH_LONG).show();
                Logger.verbose(LOG_TAG, "Permission was denied to PERMISSION_WRITE_REQUEST_CODE after request");
            }
        }

        if (requestCode == PERMISSION_RECORD_AUDIO && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getResources().getString(R.string.record_audio_permission_granted), Toast.LENGTH_LONG).show();
                Logger.verbose(LOG_TAG, "Permission was granted to PERMISSION_RECORD_AUDIO after request");
                onRecord();
            } else {
                Toast.makeText(this, getResources().getString(R.string.record_audio_permission_not_granted), Toast.LENGTH_LONG).show();
                Logger.verbose(LOG_TAG, "Permission was denied to PERMISSION_RECORD_AUDIO after request");
            }
        }


    }



    /**
     * Builds a fresh adapter from a new MediaStore query each call, replacing any previous one and
     * dropping its filter. audioListView must already be set by setupListView.
     */
    public void getSongs() {
        List<AudioModel> audioList = getAllAudioFromDevice(ZalteRioSelectActivity.this);
        audioListAdapter = new AudioListAdapter(ZalteRioSelectActivity.this, audioList, this);
        audioListView.setLayoutManager(new LinearLayoutManager(this));
        audioListView.setAdapter(audioListAdapter);
    }

    /**
     * Queries every audio row on external storage with no selection or sort, so rows come in the
     * provider's default order. A null cursor yields an empty list.
     */
    public List getAllAudioFromDevice(final Context context) {

        final List<AudioModel> tempAudioList = new ArrayList<>();

        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Audio.AudioColumns.DATA, MediaStore.Audio.AudioColumns.ALBUM, MediaStore.Audio.ArtistColumns.ARTIST,MediaStore.Audio.Media.TITLE};
        Cursor c = context.getContentResolver().query(uri, projection, null, null, null);

        if (c != null) {
            while (c.moveToNext()) {

                AudioModel audioModel = new AudioModel();
                // Indexes 0 to 3 follow the projection order (path, album, artist, title);
                // reordering the projection means changing these indexes.
                String path = c.getString(0);
                String album = c.getString(1);
                String artist = c.getString(2);
                String audioTitle = c.getString(3);

                audioModel.setaName(audioTitle);
                audioModel.setaAlbum(album);
                audioModel.setaArtist(artist);
                audioModel.setaPath(path);

                tempAudioList.add(audioModel);
            }
            c.close();
        }
        return tempAudioList;
    }


    /**
     * The read-only and shared checks must come before the generic mounted check. Neither state
     * equals MEDIA_MOUNTED, so otherwise they would get the no-sdcard message. Any failing state
     * shows a dialog that ends the activity, and the list is never built.
     */
    void setupListView()
    {
        Logger.verbose(LOG_TAG, "setupListView called");

        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
        {
            showFinalAlert(getResources().getText(R.string.sdcard_readonly));
            Logger.verbose(LOG_TAG, "Environment.getExternalStorageState() = MEDIA_MOUNTED_READ_ONLY");
            return;
        }
        if (status.equals(Environment.MEDIA_SHARED))
        {
            showFinalAlert(getResources().getText(R.string.sdcard_shared));
            Logger.verbose(LOG_TAG, "Environment.getExternalStorageState() = MEDIA_SHARED");
            return;
        }
        if (!status.equals(Environment.MEDIA_MOUNTED))
        {
            showFinalAlert(getResources().getText(R.string.no_sdcard));
            Logger.verbose(LOG_TAG, "Environment.getExternalStorageState() = MEDIA_MOUNTED");
            return;
        }
        // The rating prompt is reached only once storage is usable.
        RateThisApp.onCreate(this);
        RateThisApp.showRateDialogIfNeeded(this);

        audioListView = (RecyclerView) findViewById(R.id.media_list);
        audioListView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        getSongs();
    }

    /**
     * Opens a document chooser for any MIME type. The pick returns to onActivityResult under
     * CHOOSE_FILE.
     */
    private void setupOpenAudioFab()
    {
        findViewById(R.id.open_audio_fab).setVisibility(View.VISIBLE);

        FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.open_audio_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentOpenAudio = new Intent()
                        .setType("*/*")
                        .setAction(Intent.ACTION_OPEN_DOCUMENT);
                startActivityForResult(Intent.createChooser(intentOpenAudio, "Select a file"), CHOOSE_FILE);
                Logger.postAction("Selecting song with open document action");
            }
        });
    }

    /**
     * On Android M and later, a missing audio permission is requested, and recording then starts
     * from onRequestPermissionsResult. Otherwise recording starts at once.
     */
    private void setupRecordFab()
    {
        FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.record_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.postAction("Recording audio");
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    int recordPermissionCheck = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
                    if (recordPermissionCheck == PackageManager.PERMISSION_DENIED) {
                        Logger.verbose(LOG_TAG, "Permission denied to WRITE_EXTERNAL_STORAGE - requesting it");
                        String[] permissions = {Manifest.permission.RECORD_AUDIO};
                        requestPermissions(permissions, PERMISSION_RECORD_AUDIO);
                    } else {
                        onRecord();
                    }
                }
                else {
                    onRecord();
                }
            }
        });
    }


    /**
     * A chosen document's URI is passed as a string to the editor. Then any RESULT_OK, whatever
     * the request code, is forwarded as this activity's result with the same intent.
     */
    protected void onActivityResult(
            int requestCode, int resultCode, Intent results)
    {
        Logger.verbose(LOG_TAG, "onActivityResult called with requestCode: " + requestCode + ", resultCode: " + resultCode);
        String filePath = "";
        if ((requestCode == CHOOSE_FILE) && (resultCode == RESULT_OK))
        {
            Uri selectedMedia = results.getData();
            filePath = selectedMedia.toString();
            Logger.verbose(LOG_TAG, results.toString());
            startZalteRioEditorWithFile(filePath);
        }

        switch (resultCode)
        {
            case RESULT_OK:
                setResult(RESULT_OK, results);
                return;
        }


    }

    /**
     * The search box pushes both typed and submitted text into the adapter's filter. The adapter
     * check covers a menu created before the list exists, e.g. while read permission is pending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Logger.verbose(LOG_TAG, "onCreateOptionsMenu called");
        getMenuInflater().inflate(R.menu.select_options, menu);

        MenuItem filterItem = menu.findItem(R.id.action_search_filter);
        mFilter = (SearchView) filterItem.getActionView();
        if (mFilter != null)
        {
            mFilter.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String s) {
                    Logger.verbose(LOG_TAG, "onQueryTextChange called");
                    if (audioListAdapter != null) audioListAdapter.getFilter().filter(s);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String s) {
                    Logger.verbose(LOG_TAG, "onQueryTextSubmit called");
                    if (audioListAdapter != null) audioListAdapter.getFilter().filter(s);
                    return true;
                }
            });
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        Logger.verbose(LOG_TAG, "onPrepareOptionsMenu called");
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    /**
     * Returning false lets the system go on with its default handling for every menu item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Logger.verbose(LOG_TAG, "onOptionsItemSelected called with itemId: " + item.getItemId());

        return false;
    }

    /**
     * Skipped while the activity is finishing. Any shown alert is dismissed first, so at most one
     * is visible. The dialog cannot be cancelled, and its only button finishes the activity.
     */
    private void showFinalAlert(CharSequence message)
    {
        if (!isFinishing())
        {
            if ((mFinalAlert != null) && mFinalAlert.isShowing()) {
                mFinalAlert.dismiss();
            }
            mFinalAlert = new AlertDialog.Builder(this)
                    .setTitle(getResources().getText(R.string.alert_title_failure))
                    .setMessage(message)
                    .setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Recording passes an empty path with the recording flag set, so the editor gets an empty URI
     * and isRecording true.
     */
    private void onRecord() {
        startZalteRioEditorWithFile("", true);
    }

    private void startZalteRioEditorWithFile(final String filePath) {
        startZalteRioEditorWithFile(filePath, false);
    }

    /**
     * A null path returns without doing anything. Only spaces are encoded, e.g. /sdcard/My
     * Song.mp3 becomes /sdcard/My%20Song.mp3, and other characters go into Uri.parse unchanged.
     * The target is named by explicit class, and a failed start is caught, so the user simply
     * stays on this screen.
     */
    private void startZalteRioEditorWithFile(final String filePath, boolean record)
    {
        Logger.verbose(LOG_TAG, "startZalteRioEditorWithFile called");
        if (filePath == null)
        {
            return;
        }

        try
        {
            hideKeyboard(this);

            Intent zalteRioIntent = new Intent(Intent.ACTION_EDIT, Uri.parse(filePath.replaceAll(" ", "%20")));
            zalteRioIntent.putExtra("isRecording", record);
            zalteRioIntent.setClassName("com.zalterio", "com.zalterio.ZalteRioEditActivity");
            startActivity(zalteRioIntent);

        }
        catch (Exception e)
        {
            // silently catch no-activities exception
            Logger.verbose(LOG_TAG, "Couldn't start com.zalterio.ZalteRioEditActivity");
        }
    }

    private void refreshListView()
    {
        Logger.verbose(LOG_TAG, "refreshListView called");
    }

    private String getSelectedFilename()
    {
        return "";
    }

    protected void onNewIntent(Intent intent)
    {
        Logger.verbose(LOG_TAG, "onNewIntent");
        super.onNewIntent(intent);
    }

    /**
     * The second press starts the home screen rather than finishing, so this activity stays in its
     * task. The Handler uses the calling thread's looper, here the main thread.
     */
    @Override
    public void onBackPressed()
    {
        if (mDoubleBackToExitPressedOnce)
        {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        }
        else
        {
            mDoubleBackToExitPressedOnce = true;
            Toast.makeText(this, getResources().getString(R.string.click_back_again_to_exit), Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    mDoubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Dismissing here keeps the failure dialog from outliving the activity's window.
     */
    @Override
    public void onDestroy()
    {
        Logger.verbose(LOG_TAG, "onDestroy called");
        if ((mFinalAlert != null) && mFinalAlert.isShowing()) {
            mFinalAlert.dismiss();
        }

        super.onDestroy();
    }

    /**
     * Runs the Play Services check on every resume, so its error dialog can appear again each time
     * the user returns.
     */
    @Override
    protected void onResume()
    {
        Logger.verbose(LOG_TAG, "onResume called");
        super.onResume();
        checkPlayServices();
    }

    @Override
    protected void onStop()
    {
        Logger.verbose(LOG_TAG, "onStop called");
        super.onStop();
    }

    /**
     * Passes the MediaStore file path, not a content URI, so the editor receives a URI with no
     * scheme.
     */
    @Override
    public void onItemSelected(AudioModel item) {
        Logger.verbose(LOG_TAG, item.getaPath() + " selected");
        startZalteRioEditorWithFile(item.getaPath());
    }

    /**
     * Asks for confirmation with the item's name in quotes in the title. On confirm it deletes the
     * file through a FileProvider URI built from its path. It then scans that path so MediaStore
     * catches up, and rebuilds the list once the scan completes.
     */
    @Override
    public void onItemDeleting(final AudioModel audioModel) {
        Logger.verbose(LOG_TAG, "onItemDeleting called");
        CharSequence message = getResources().getText(R.string.confirm_delete_zalterio);
        CharSequence title = getResources().getText(R.string.delete_audio) + " \"" + audioModel.getaName() + "\"";
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.delete_ok_button, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        Uri fileUriOfSelected = FileProvider.getUriForFile(ZalteRioSelectActivity.this,
                                "com.milgo.fileprovider",
                                new File(audioModel.getaPath()));
                        Logger.verbose(LOG_TAG, fileUriOfSelected.toString());
                        ContentResolver cr = getContentResolver();
                        cr.delete(fileUriOfSelected, null, null);

                        // The callbacks read the field, which is assigned before connect() is
                        // called below, so it is set by the time they run.
                        mediaScannerConnection = new MediaScannerConnection(ZalteRioSelectActivity.this, new MediaScannerConnection.MediaScannerConnectionClient() {
                            @Override
                            public void onMediaScannerConnected() {
                                Logger.verbose(LOG_TAG, "Scanning deleted file: " + audioModel.getaPath());
                                mediaScannerConnection.scanFile(audioModel.getaPath(), null);
                            }

                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Logger.verbose(LOG_TAG, "Scanning deleted file completed: " + path);
                                mediaScannerConnection.disconnect();
                                // The scan callback can arrive off the main thread, and getSongs
                                // touches views, so the rebuild is moved to the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        getSongs();
                                        // getSongs installs a new, unfiltered adapter, so the
                                        // current search text is applied again in a post that runs
                                        // after the view takes the new adapter.
                                        audioListView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                audioListAdapter.getFilter().filter(mFilter.getQuery());
                                            }
                                        });
                                    }
                                });
                            }
                        });
                        mediaScannerConnection.connect();
                    }
                })
                .setNegativeButton(R.string.delete_cancel_button, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // no-op
                    }
                })
                .setCancelable(true)
                .show();
    }


}
