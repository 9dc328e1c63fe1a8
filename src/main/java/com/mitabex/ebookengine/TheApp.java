/*
 * Central application object for the ebook engine: Android creates it and stores it as a static
 * singleton, and static helpers reach device, display and memory facts through it. Startup runs in
 * two steps. onCreate sets up the singleton, the main-thread handler and bus registration. init()
 * then prepares locale, temp files, the wake lock and audio access, and starts a background job
 * that copies assets into the files directory before starting the native engine. Threads that need
 * the engine block on a shared condition variable until that job opens it. It also caches the
 * background bitmap, purchase state, process runners and asset copy helpers.
 */
package com.mitabex.ebookengine;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.mitabex.ebookengine.bookinfo.BookInfo;
import com.mitabex.ebookengine.bookinfo.BookInfoStore;
import com.mitabex.ebookengine.ebrentity.MetaInfoExtractor;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.UpdateStatusProgressTextEvent;
import com.mitabex.ebookengine.eventbus.UpdateVolumeEvent;
import com.mitabex.ebookengine.nativeiface.NativeIface;
import com.mitabex.ebookengine.online.DataKeeper;
import com.mitabex.ebookengine.treebook.analytics.YandexAppMetrica;
import com.mitabex.ebookengine.treebook.tree.Tree;
import com.mitabex.ebookengine.treebook.tree.TreeNode;
import com.mitabex.ebookengine.utils.AsyncEbrTask;
import com.mitabex.ebookengine.utils.DirectoryCoordinator;
import com.mitabex.ebookengine.utils.FontManager;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.MemoryUtils;
import com.mitabex.ebookengine.utils.MiscNetwork;
import com.mitabex.ebookengine.utils.MiscText;
import com.squareup.otto.Produce;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.onepf.oms.appstore.googleUtils.Purchase;

public abstract class TheApp extends Application {

    public static final DeviceType DEVICE_TYPE = DeviceType.tablets;

    public static final StoreType IAB_STORE = StoreType.Google;

    private static final String LOG_TAG = "TheApp";

    private static final String LOG_TAG_WAKELOCK = "WakeLock";

    private static final String INTERNAL_STORAGE_MOUNTPOINT = "/";

    public static final String XMLNS = "http://com.mitabex.ebookengine/schema";

    /**
     * Created in onCreate, which Android runs on the main thread, so anything posted here runs on
     * the UI thread.
     */
    public static Handler mainThreadHandler;

    /**
     * Filled lazily by the subclass's createResourceManager when RM() first finds it null.
     */
    protected IResourceManager mResourceManager;
    private AudioManager m_audioManager;
    /**
     * Set in onCreate, so getInstance() returns null until Android has created the application
     * object.
     */
    protected static TheApp s_instance;

    /**
     * Lazily builds the resource manager through the abstract createResourceManager, which must
     * assign mResourceManager, and returns it. Any call before onCreate fails because
     * getInstance() is still null.
     */
    public static IResourceManager RM() {
        if (TheApp.getInstance().mResourceManager == null) {
            TheApp.getInstance().createResourceManager();
        }
        return TheApp.getInstance().mResourceManager;
    }

    public static int getDisplayMinWidth() {
        return Math.min(getDisplayWidth(), getDisplayHeight());
    }

    public static int getDisplayMaxWidth() {
        return Math.max(getDisplayWidth(), getDisplayHeight());
    }

    public static int getDisplayWidth() {
        return getContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDisplayHeight() {
        return getContext().getResources().getDisplayMetrics().heightPixels;
    }

    public static float getDisplayDensity() {
        return getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * -1 marks "not yet queried"; the first getMemoryClass call replaces it with the system value,
     * which is then reused.
     */
    private static int mMemoryClass = -1;

    public static int getMemoryClass() {
        if (mMemoryClass == -1) {
            mMemoryClass = ((ActivityManager) (getStaticApplicationContext().getSystemService(Context.ACTIVITY_SERVICE))).getMemoryClass();
        }
        return mMemoryClass;
    }

    /**
     * Pixel count divided twice by the memory class, compared with a fixed threshold. For example,
     * 1080x1920 with a memory class of 64 gives 2073600/64/64 ≈ 506, which is above 170 and
     * returns true. With a class of 256 it gives about 31.6, which returns false.
     */
    public static boolean isBigScreenAndLowMemory() {
        final float BWM_THRESHOLD = 170.0f;
        float bigWidthMemory = (float) (getDisplayWidth() * getDisplayHeight()) / getMemoryClass() / getMemoryClass();
        return bigWidthMemory > BWM_THRESHOLD;
    }

    /**
     * Also reports low memory on any API level below 12, whatever the memory class is.
     */
    public static boolean isMemoryClassLow() {
        return getMemoryClass() <= 32 || !isHoneycombOrLater_12();
    }

    public static boolean isLowMemoryNow() {
        // used memory in MB
        final Runtime runtime = Runtime.getRuntime();
        final long usedMem = (runtime.totalMemory() - runtime.freeMemory());
        // Multiplying by 1.0f and casting back leaves the memory class unchanged, so the check is
        // used heap in whole MB against the full memory class.
        int memClass = (int) (getMemoryClass() * 1.0f);
        return (usedMem / 1024 / 1024) >= memClass;
    }

    /**
     * Converts the current width to density-independent units. For example, 720 px at density 2.0
     * is 360 dp, which is below 400 and returns true. The result changes with orientation, because
     * widthPixels follows the current rotation.
     */
    public static boolean isLowScreen() {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        float width = dm.widthPixels / dm.density;
        return width < 400;
    }

    /**
     * Closed at the start of init() and opened by the background unpack job once the native engine
     * has started.
     */
    private static ConditionVariable m_engineInitialized = new ConditionVariable();

    /**
     * Blocks the calling thread until the unpack job opens the condition. If init() was never
     * called, the condition variable stays in its initial closed state and this waits forever.
     */
    public static void WaitForEngineInitialized() {
        Log.e(LOG_TAG, "InitEngine begin wait");
        m_engineInitialized.block();
        Log.e(LOG_TAG, "InitEngine end wait");
    }

    public static boolean isLandscapeOrientation() {
        return TheApp.getContext().getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Reads the stored language, makes it the JVM default and pushes it into the base context's
     * resources, so strings loaded afterwards use that language.
     */
    public static void UpdateLocale(ContextWrapper cw) {
        final GeneralSettings p = new GeneralSettings();
        Locale locale = new Locale(p.getLanguage());
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.locale = locale;
        cw.getBaseContext().getResources().updateConfiguration(config, cw.getBaseContext().getResources()
            .getDisplayMetrics());
    }

    /**
     * Saves logcat to a file only when the "logcats" downloads directory already exists, so
     * creating that directory turns the dump on. The "logs" directory is deleted in every case.
     */
    private void readLogcat() {
        String logsPath = DirectoryCoordinator.getDownloadsDir("logcats", false);
        if (new File(logsPath).exists()) {
            Process process = null;
            try {
                // "-d" makes logcat dump the current buffer and exit, so the read loop below ends
                // once that dump is fully read.
                process = Runtime.getRuntime().exec("logcat -d -v time");

                BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

                final File logfile = new File(
                    DirectoryCoordinator.getDownloadsDir("logcats", true), "logcat_"
                    + System.currentTimeMillis() + ".txt");

                try {
                    FileWriter fout = new FileWriter(logfile);
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        fout.write(line);
                        fout.write("\n");
                    }
                    fout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                bufferedReader.close();

            } catch (IOException e) {
            } finally {
                if (process != null)
                    process.destroy();
            }
        }
        DirectoryCoordinator.deleteDirectoryOrFile(DirectoryCoordinator.getDownloadsDir("logs", false));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mainThreadHandler = new Handler();
        s_instance = this;
        BusProvider.register(this);
    }

    public void init() {
        // Closes the condition before the unpack job starts, so that WaitForEngineInitialized
        // blocks until this run's engine start has finished.
        m_engineInitialized.close();

        MetaInfoExtractor.initInstance();

        UpdateLocale(this);

        readLogcat();
        try {
            final File tmpDir = getTempDir();
            tmpDir.mkdirs();
            // Empties leftovers from earlier runs. cleanDirectory throws IllegalArgumentException
            // when the path is not a directory, so that case is logged rather than stopping
            // startup.
            FileUtils.cleanDirectory(tmpDir);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        m_audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        final PowerManager powerManager = (PowerManager) getContext().getSystemService(
            Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off. The acquire and release
        // helpers below depend on this field, so they work only after init().
        m_wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName()
            + ":" + "TheApp");

        Log_debug.e(LOG_TAG, "getFilesDir()=" + TheApp.getInstance().getFilesDir());
        Log_debug.e(LOG_TAG, "getCacheDir()=" + TheApp.getInstance().getCacheDir());
        Log_debug.e(LOG_TAG, "getExternalFilesDir(null)=" + TheApp.getInstance().getExternalFilesDir(null));
        Log_debug.e(LOG_TAG, "getExternalCacheDir()=" + TheApp.getInstance().getExternalCacheDir());

        YandexAppMetrica.init();

        // Runs asynchronously. Everything after this line continues before the assets are copied
        // or the engine has started.
        unpack();

        ActivityManager am = ((ActivityManager) getStaticApplicationContext().getSystemService(
            Context.ACTIVITY_SERVICE));
        Log.e(LOG_TAG, "oldKeeper onCreate " + am.getMemoryClass() + "  "
            + am.getLargeMemoryClass());
        startUpdateSync(getContext());
        MemoryUtils.start();
    }

    /**
     * Background job. It copies and unzips assets into the files directory, then optionally
     * downloads two JSON lists, and only then starts the native engine with the files path. After
     * that it opens m_engineInitialized. The order matters because the engine is started only once
     * the files are in place. Any slow network fetch also delays the engine start. Each copy with
     * override false keeps a file that already exists.
     */
    protected void unpack() {
        new AsyncEbrTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                unpackAssetFile("patterns.zip",
                    new File(TheApp.getInstance().getFilesDir(), "patterns.ini"), true);
                FontManager.init();
                copyAssetFile("bukvica.png",
                    new File(TheApp.getInstance().getFilesDir(), "bukvica.png"), false);
                copyAssetFile("bukvica_night.png",
                    new File(TheApp.getInstance().getFilesDir(), "bukvica_night.png"), false);
                copyAssetFile("bukvica_treebook.png",
                    new File(TheApp.this.getFilesDir(), "bukvica_treebook.png"), false);
                copyAssetFile("bukvica_treebook_night.png",
                    new File(TheApp.this.getFilesDir(), "bukvica_treebook_night.png"), false);
                copyAssetFile("bukvica_treebook_big.png",
                    new File(TheApp.this.getFilesDir(), "bukvica_treebook_big.png"), false);
                copyAssetFile("bukvica_treebook_f.png",
                    new File(TheApp.this.getFilesDir(), "bukvica_treebook_f.png"), false);
                copyAssetFile("bukvica_treebook_f_big.png",
                    new File(TheApp.this.getFilesDir(), "bukvica_treebook_f_big.png"), false);
                copyAssetFile("bukvica_treebook_f_night.png",
                    new File(TheApp.this.getFilesDir(), "bukvica_treebook_f_night.png"), false);
                copyAssetFile("bukvica_treebook_f_night_big.png", new File(TheApp.this.getFilesDir(),
                    "bukvica_treebook_f_night_big.png"), false);
                copyAssetFile("bukvica_treebook_m.png",
                    new File(TheApp.this.getFilesDir(), "bukvica_treebook_m.png"), false);
                copyAssetFile("bukvica_treebook_m_big.png",
                    new File(TheApp.this.getFilesDir(), "bukvica_treebook_m_big.png"), false);
                copyAssetFile("bukvica_treebook_m_night.png",
                    new File(TheApp.this.getFilesDir(), "bukvica_treebook_m_night.png"), false);
                copyAssetFile("bukvica_treebook_m_night_big.png", new File(TheApp.this.getFilesDir(),
                    "bukvica_treebook_m_night_big.png"), false);
                copyAssetFile("bukvica_treebook_night_big.png", new File(TheApp.this.getFilesDir(),
                    "bukvica_treebook_night_big.png"), false);
                copyAssetFile("zoom.png",
                    new File(TheApp.getInstance().getFilesDir(), "zoom.png"), false);

                copyAssetFile("placeholder.png",
                    new File(TheApp.getInstance().getFilesDir(), "placeholder.png"), false);
                copyAssetFile("placeholder_night.png",
                    new File(TheApp.getInstance().getFilesDir(), "placeholder_night.png"), false);

                // File.setExecutable/setWritable/setReadable with an owner-only flag exist only
                // from API 9, so the converter is set up only on those versions.
                if (isGingerbreadOrLater_9()) {
                    PrepareAntiword();
                }

                // The resource manager returns -1 when no achievement layout is present, and the
                // downloads are skipped in that case. A failed download is logged and startup
                // continues.
                if (RM().get_layout_activity_achievement() != -1) {
                    // download fanbooks and achievements lists
                    String fanbooksListUrl = "http://books.example/updates/fanbooks.json";
                    InputStream inputStream;
                    try {
                        inputStream = MiscNetwork.getFromNetworkInThisThread(fanbooksListUrl);
                        MiscText.StringToFile(MiscText.InputStreamToString(inputStream), new File(
                            TheApp.getContext().getFilesDir(), "fanbooks.json"));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    String achievementsListUrl = "http://books.example/updates/achievements.json";
                    try {
                        inputStream = MiscNetwork.getFromNetworkInThisThread(achievementsListUrl);
                        MiscText.StringToFile(MiscText.InputStreamToString(inputStream), new File(
                            TheApp.getContext().getFilesDir(), "achievements.json"));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                Log.e(LOG_TAG, "InitEngine begin");
                // Must stay after all asset copies, because the engine gets the files directory
                // that now holds them.
                NativeIface.InitEngine(TheApp.getInstance().getFilesDir().getAbsolutePath());
                m_engineInitialized.open();
                Log.e(LOG_TAG, "InitEngine end");

                return null;
            }

            // Copies the executable with override, then gives execute, write and read permission
            // to the owner only. It then unpacks its UTF-8 data archive beside it.
            @TargetApi(9)
            protected void PrepareAntiword() {
                File antiwordPath = new File(TheApp.getInstance().getFilesDir(), "antiword");
                TheApp.getInstance().copyAssetFile("antiword", antiwordPath, true);
                antiwordPath.setExecutable(true, true);
                antiwordPath.setWritable(true, true);
                antiwordPath.setReadable(true, true);
                TheApp.getInstance().unpackAssetFile("UTF-8.zip",
                    new File(TheApp.getInstance().getFilesDir(), "UTF-8.txt"), true);
            }
        }.FileworkLongExecute();
    }

    @SuppressLint("NewApi")
    public static void disableHardware(View v) {
    }

    public static TheApp getInstance() {
        return s_instance;
    }

    /**
     * Returns null before onCreate, so callers that run that early must handle null.
     */
    public static Context getContext() {
        return s_instance != null ? s_instance.getApplicationContext() : null;
    }

    public static Context getStaticApplicationContext() {
        return s_instance != null ? s_instance.getApplicationContext() : null;
    }

    /**
     * Builds a query-string style identifier, for example
     * "app=<package>&platform=android&ver=1.2&device=Maker_Model" with spaces removed from the
     * device part. If the package lookup fails, ver holds the text "NameNotFoundException"
     * instead.
     */
    public String getUserAgent() {
        PackageInfo pi = null;
        try {
            pi = getStaticApplicationContext().getPackageManager().getPackageInfo(
                getStaticApplicationContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        final String platform = "android";
        final String app = getPackageName();
        final String ver = (pi == null) ? "NameNotFoundException" : pi.versionName;
        String device = Build.MANUFACTURER + "_" + Build.MODEL;
        device = MiscText.removeSpaces(device);
        return "app=" + app + "&platform=" + platform + "&ver=" + ver + "&device=" + device;
    }

    /**
     * Returns the app's internal files directory.
     */
    public static File getEbrDir() {
        return TheApp.getInstance().getFilesDir();
    }

    private PowerManager.WakeLock m_wakeLock;

    /**
     * Shared counter used only in the log output. It is reset to 0 whenever the lock is found not
     * held, and the timed acquire does not change it.
     */
    private static int m_wlCount = 0;

    /**
     * Timed acquire. The system releases the lock after timeout milliseconds even if
     * releaseWakeLock is never called.
     */
    public static void acquireWakeLock(long timeout) {
        if (!getInstance().m_wakeLock.isHeld())
            m_wlCount = 0;
        getInstance().m_wakeLock.acquire(timeout);
        Log_debug.d(LOG_TAG_WAKELOCK, "acquireWakeLock(" + timeout + ") -> " + m_wlCount + " >"
            + getInstance().m_wakeLock.toString());
    }

    /**
     * Untimed acquire. Each call should be matched by a releaseWakeLock so the CPU is allowed to
     * sleep again.
     */
    public static void acquireWakeLock() {
        if (!getInstance().m_wakeLock.isHeld())
            m_wlCount = 0;
        getInstance().m_wakeLock.acquire();
        Log_debug.d(LOG_TAG_WAKELOCK, "acquireWakeLock() -> " + (++m_wlCount) + " >"
            + getInstance().m_wakeLock.toString());
    }

    /**
     * Releases one hold and decrements the logged counter.
     */
    public static void releaseWakeLock() {
        getInstance().m_wakeLock.release();
        Log_debug.d(LOG_TAG_WAKELOCK, "releaseWakeLock() -> " + (--m_wlCount) + " >"
            + getInstance().m_wakeLock.toString());
    }

    /**
     * Converts the list to an array and delegates to the array overload.
     */
    public static String runExecutable(List<String> command, String[] env, File workDir) {
        return runExecutable(command.toArray(new String[command.size()]), env, workDir);
    }

    /**
     * Runs the command with the given environment and working directory and returns everything it
     * wrote to stdout, decoded as UTF-8. On an IOException or interruption it returns whatever was
     * collected so far, possibly an empty string.
     */
    public static String runExecutable(String[] command, String[] env, File workDir) {
        final StringBuffer sb = new StringBuffer();
        try {
            Process p;

            p = Runtime.getRuntime().exec(command, env, workDir);
            final InputStream errorStream = p.getErrorStream();
            // Reads and throws away stderr on its own thread. Otherwise a child writing a lot of
            // error output could fill the pipe and stall, and the stdout loop below would never
            // finish.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        byte[] errBuffer = new byte[4096];
                        while (errorStream.read(errBuffer) != -1) {
                        }
                        errorStream.close();
                    } catch (IOException e) {
                    }
                }
            }).start();
            InputStream inputStream = p.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset
                .forName("UTF-8")));
            char[] buffer = new char[4096];
            int readCount = 0;
            while ((readCount = reader.read(buffer)) > 0) {
                sb.append(buffer, 0, readCount);
            }
            reader.close();
            // Waits for the exit only after stdout has reached end of stream, then destroys the
            // process. The exit code is not part of the result.
            p.waitFor();
            p.destroy();
        } catch (IOException e) {
            Log_debug.e(LOG_TAG, "runExecutable()", e);
        } catch (InterruptedException e) {
            Log_debug.e(LOG_TAG, "runExecutable()", e);
        }
        return sb.toString();
    }

    /**
     * Same as the overload above, but it uses the inherited environment and directory.
     * redirectErrorStream merges stderr into stdout, so error text appears in the returned string
     * and needs no separate drain thread.
     */
    public static String runExecutable(String[] command) {
        final StringBuffer sb = new StringBuffer();
        try {
            ProcessBuilder pb = new ProcessBuilder().command(command).redirectErrorStream(true);
            Process p = pb.start();
            InputStream inputStream = p.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset
                .forName("UTF-8")));
            char[] buffer = new char[4096];
            int readCount = 0;
            while ((readCount = reader.read(buffer)) > 0) {
                sb.append(buffer, 0, readCount);
            }
            reader.close();
            p.waitFor();
            p.destroy();
        } catch (IOException e) {
            Log_debug.e(LOG_TAG, "runExecutable()", e);
        } catch (InterruptedException e) {
            Log_debug.e(LOG_TAG, "runExecutable()", e);
        }
        return sb.toString();
    }

    /**
     * Creates only one directory level under the files directory. If it already exists it is
     * returned as is.
     */
    public static File getTempDir() {
        File filesDir = getContext().getFilesDir();
        File tmpPath = new File(filesDir, "tmp");
        tmpPath.mkdir();
        return tmpPath;
    }

    /**
     * Truncates the float result. For example, 10 dp at density 1.5 gives 15, and at density 1.33
     * gives 13.3, which becomes 13.
     */
    public int dipsToPixels(int dip) {
        return (int) dipsToPixelsF(dip);
    }

    public float dipsToPixelsF(float dip) {
        Resources r = getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r
            .getDisplayMetrics());
        return px;
    }

    /**
     * The event bus calls this when a subscriber to UpdateVolumeEvent registers, so new
     * subscribers get the current music volume at once. postUpdateVolumeEvent pushes the same
     * event to existing subscribers.
     */
    @Produce
    public UpdateVolumeEvent produceUpdateVolumeEvent() {
        return createUpdateVolumeEvent();
    }

    public void postUpdateVolumeEvent() {
        BusProvider.post(createUpdateVolumeEvent());
    }

    /**
     * Uses the audio manager obtained in init(), so it needs init() to have run.
     */
    private UpdateVolumeEvent createUpdateVolumeEvent() {
        int max = m_audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int vol = m_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        UpdateVolumeEvent event = new UpdateVolumeEvent(vol, max);
        return event;
    }

    public enum StoreType {
        Google, Yandex
    }

    public enum DeviceType {
        devices, tablets
    }

    public abstract String get_YANDEX_PUBLIC_KEY();

    public abstract String get_base64EncodedPublicKey();

    public String get_YouTube_API_KEY() {
        return null;
    }

    /**
     * Copies the zip asset to the temp directory, unpacks it into outputFile's parent directory,
     * then deletes the temp copy. The archive's contents decide which files appear. outputFile
     * serves only for the exists check and the delete that comes first, so it should be a file the
     * archive contains. Unzip failures are logged and reported to analytics.
     */
    public void unpackAssetFile(String inputFileName, File outputFile, boolean override) {
        if (override || !outputFile.exists()) {
            outputFile.delete();
            File tmpDir = getTempDir();
            tmpDir.mkdirs();
            File tmpFile = new File(tmpDir, inputFileName);
            copyAssetFile(inputFileName, tmpFile, override);
            try {
                DirectoryCoordinator.unpackZip(tmpFile, outputFile.getParent(), null);
            } catch (IOException e) {
                e.printStackTrace();
                YandexAppMetrica.exception("unpackAssetFile(" + inputFileName + ")", e);
            }
            tmpFile.delete();
        }
    }

    /**
     * Like unpackAssetFile, but the target is a whole folder. With override, or when the folder is
     * missing, it deletes the folder recursively and recreates it empty before unpacking.
     */
    public void unpackAssetFilesToFolder(String zipName, File outputFolder, boolean override) {
        if (override || !outputFolder.exists()) {
            DirectoryCoordinator.deleteDirectoryOrFile(outputFolder.getAbsolutePath());
            outputFolder.mkdirs();

            File tmpDir = getTempDir();
            tmpDir.mkdirs();
            File tmpFile = new File(tmpDir, zipName);
            copyAssetFile(zipName, tmpFile, override);
            try {
                Log.e(LOG_TAG, "unpackAssetFilesToFolder " + outputFolder.getAbsolutePath());
                DirectoryCoordinator.unpackZip(tmpFile, outputFolder.getAbsolutePath(), null);
            } catch (IOException e) {
                e.printStackTrace();
                YandexAppMetrica.exception("unpackAssetFilesToFolder(" + zipName + ")", e);
            }
            tmpFile.delete();
        }
    }

    /**
     * When override is false and the target exists, nothing happens. Otherwise it deletes the
     * target, creates the parent directories and streams the asset into place. A missing asset or
     * write error is reported to analytics, not thrown, and may leave the target missing. The
     * input stream is closed in finally, even after a failure.
     */
    public void copyAssetFile(String inputFileName, File outputFile, boolean override) {
        if (override || !outputFile.exists()) {
            outputFile.delete();
            File parent = outputFile.getParentFile();
            if (parent == null)
                YandexAppMetrica.exception("copyAssetFile(" + inputFileName + ") parent=" + parent,
                    new Throwable());
            parent.mkdirs();
            if (!parent.exists())
                YandexAppMetrica.exception("copyAssetFile(" + inputFileName + ") not exist("
                    + parent.getAbsolutePath() + ")", new Throwable());

            AssetManager assets = getContext().getAssets();
            InputStream inputStream = null;
            try {
                inputStream = assets.open(inputFileName);
                FileUtils.copyInputStreamToFile(inputStream, outputFile);
            } catch (IOException e) {
                YandexAppMetrica.exception("copyAssetFile(" + inputFileName + ")", e);
            } finally {
                if (inputStream != null)
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
            }
        }

    }

    /**
     * Copies each direct entry listed under basePath into outputFile. With override, it clears the
     * destination first and overwrites each file. An IOException from listing the assets is passed
     * to the caller.
     */
    public void copyAssetAllFile(String basePath, File outputFile, boolean override) throws IOException {
        if (override) {
            DirectoryCoordinator.deleteDirectoryOrFile(outputFile, null);
        }

        outputFile.mkdirs();
        final AssetManager assetManager = getContext().getAssets();

        String[] filenames = assetManager.list(basePath);
        for (String filename : filenames) {
            Log.e(LOG_TAG, "copyAssetAllFile filename=" + basePath + "/" + filename);
            copyAssetFile(basePath + "/" + filename, new File(outputFile, filename), override);
        }
    }

    // percent
    private int asPercent(int val, int total) {
        // Widens to float and delegates, so integer inputs are not cut off by integer division.
        return asPercent(val * 1.0f, total * 1.0f);
    }

    // percent
    private int asPercent(float val, float total) {
        // Rounds to the nearest whole percent. For example, 1 of 3 gives 33.33, which becomes 33,
        // and 2 of 3 gives 66.67, which becomes 67. A zero total gives a float infinity or NaN
        // before rounding.
        return Math.round(val * 100.0f / total);
    }

    /**
     * Static cache shared by all callers. It is decoded again only when the required colour
     * variant changes.
     */
    protected static Bitmap background = null;

    private static TreeNode.ColorType mBackgroundColorType = null;

    /**
     * Picks a gradient from the current tree node's colour type: pink and blue have their own
     * drawables, and any other type uses white. With no current node, the plain gradient is used,
     * and the cache is marked with a null colour type. It decodes again only when the cache is
     * empty or the wanted variant differs from the one stored in mBackgroundColorType.
     */
    public Bitmap getBackgroung() {
        TreeNode curNode = null;
        if ((curNode = Tree.getInstance().getCurrentNode()) != null) {
            TreeNode.ColorType colorType = curNode.getColorType();
            if (background == null || mBackgroundColorType != colorType) {
                if (colorType == TreeNode.ColorType.PINK) {
                    background = BitmapFactory.decodeResource(getContext().getResources(),
                        RM().get_drawable_background_gradient_pink());
                } else {
                    if (colorType == TreeNode.ColorType.BLUE) {
                        background = BitmapFactory.decodeResource(getContext().getResources(),
                            RM().get_drawable_background_gradient_blue());
                    } else {
                        background = BitmapFactory.decodeResource(getContext().getResources(),
                            RM().get_drawable_background_gradient_white());
                    }
                }
                mBackgroundColorType = colorType;
            }
        } else {
            // A non-null stored colour type means the cache still holds a node-specific gradient,
            // so the plain one has to be decoded.
            if (background == null || mBackgroundColorType != null) {
                background = BitmapFactory.decodeResource(getContext().getResources(),
                    RM().get_drawable_background_gradient());
            }
            mBackgroundColorType = null;
        }
        return background;
    }

    /**
     * Scales the bitmap to the full canvas width, keeping its aspect ratio, and tiles it downward
     * until the height is covered. The last tile may extend past the bottom edge.
     */
    public static void DrawBackground(Canvas canvas, int width, int height) {
        final Bitmap background = getInstance().getBackgroung();
        Rect srcRect = new Rect(0, 0, background.getWidth(), background.getHeight());
        // Integer arithmetic. For example, a 100x200 bitmap drawn 300 wide gives 200*300/100 =
        // 600. With height 1000, tiles start at y = 0 and y = 600.
        int height_scaled = background.getHeight() * width / background.getWidth();
        Log_debug.i(LOG_TAG, "orig " + background.getWidth() + "," + background.getHeight()
            + " new " + width + "," + height_scaled);
        int curY = 0;
        while (curY < height) {
            Rect dstRect = new Rect(0, curY, width, curY + height_scaled);
            canvas.drawBitmap(background, srcRect, dstRect, null);
            curY += height_scaled;
        }
    }

    public static boolean isHoneycombOrLater_12() {
        return android.os.Build.VERSION.SDK_INT >= 12;
    }

    public static boolean isHoneycombOrLater_11() {
        return android.os.Build.VERSION.SDK_INT >= 11;
    }

    public static boolean isAPI11OrLater() {
        return Build.VERSION.SDK_INT >= 11;
    }

    public static boolean isGingerbreadOrLater_9() {
        return android.os.Build.VERSION.SDK_INT >= 9;
    }

    public static boolean isJellybeanOrLater_16() {
        return android.os.Build.VERSION.SDK_INT >= 16;
    }

    public static boolean isJellybeanOrLater_17() {
        return android.os.Build.VERSION.SDK_INT >= 17;
    }

    /**
     * Strict greater-than, so this is true from API 21 onward.
     */
    public static boolean isLaterOf_4_4_W_20() {
        return android.os.Build.VERSION.SDK_INT > 20;
    }

    public static boolean isAndroid_4_4_eq19() {
        return android.os.Build.VERSION.SDK_INT == 19;
    }

    public static boolean isAndroid_4_4_OrLater_19() {
        return android.os.Build.VERSION.SDK_INT >= 19;
    }

    public static boolean isIceCreamSandwichOrLater_14() {
        return android.os.Build.VERSION.SDK_INT >= 14;
    }

    /**
     * RGB_565 uses 2 bytes per pixel and has no alpha channel, half the memory of ARGB_8888.
     */
    public static Bitmap.Config getSafeBitmapConfig() {
        return Bitmap.Config.RGB_565;
    }

    /**
     * Static reference set and read by other code through the accessors below.
     */
    private static View mCurrentView = null;

    public static View getCurrentView() {
        return mCurrentView;
    }

    public static void setCurrentView(View currentView) {
        mCurrentView = currentView;
    }

    /**
     * Always posts to the queue, even when called on the UI thread, so the runnable runs later and
     * not inline.
     */
    public static void runOnUiThread(Runnable r) {
        mainThreadHandler.post(r);
    }

    public static void runOnUiThreadDelayed(Runnable r, long delay) {
        mainThreadHandler.postDelayed(r, delay);
    }

    public static void nativeCrashed() {
        new RuntimeException("crashed here (native trace should follow after the Java trace)")
            .printStackTrace();
    }

    public static boolean isTesting() {
        return TESTING_AND_TESTERS_SHOULD_THIS_BE_FALSE_FOR_RELEASE_BUILDS;
    }

    private static final boolean TESTING_AND_TESTERS_SHOULD_THIS_BE_FALSE_FOR_RELEASE_BUILDS = true;

    public static boolean isAllUpdatesDisabled() {
        return false;
    }

    /**
     * Returns early, doing nothing, when updates are disabled, the stored setting is off or there
     * is no network. Otherwise it posts a status-text event and then starts the book-info, data
     * and subclass-specific updates in that order.
     */
    public static void startUpdateSync(Context context) {
        if (isAllUpdatesDisabled())
            return;

        final GeneralSettings settings = new GeneralSettings();

        if (!settings.getLJOnOff())
            return;

        if (MiscNetwork.isNetworkConnected(context) == false)
            return;

        Log.e(LOG_TAG, "startUpdate");

        BusProvider.post(new UpdateStatusProgressTextEvent(context.getResources().getString(
            RM().get_string_strUpdating())));

        BookInfoStore.startUpdateSync(context);

        DataKeeper.startUpdateSync(context);

        getInstance().AdditionalUpdate(context);
    }

    protected void AdditionalUpdate(Context context) {
    }

    public void AdditionalBookListUpdate(Context context) {
    }

    public static void LOG(String message) {
        Log.e("TreeBook", message);
    }

    public static boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        // TODO: verify that the developer payload of the purchase is correct.

        return true;
    }

    public static void complain(Context context, String message) {
        Log_debug.e(LOG_TAG, "**** In-App Billing Error: " + message);
    }

    public boolean isFreeVersionInitialy() {
        return !isPaidVersionInitialy();
    }

    private String mBulkPrice = null;

    public abstract boolean isPaidVersionInitialy();

    /**
     * A confirmed bulk purchase counts as paid even when the initial build is free.
     */
    public boolean isPaidVersion() {
        if (isBulkPurchaseConfirmed())
            return true;
        return isPaidVersionInitialy();
    }

    public boolean isFreeVersion() {
        return !isPaidVersion();
    }

    /**
     * Loads the stored price from settings on the first call and caches it. setBulkPrice replaces
     * both the cache and the stored value.
     */
    public String getBulkPrice() {
        if (mBulkPrice == null) {
            final GeneralSettings generalSettings = new GeneralSettings();
            mBulkPrice = generalSettings.getBulkPurchasePrice();
        }
        return mBulkPrice;
    }

    public float getBulkPriceNumber() {
        return BookInfo.parcePrice(getBulkPrice());
    }

    public void setBulkPrice(String bulkPrice) {
        mBulkPrice = bulkPrice;

        final GeneralSettings generalSettings = new GeneralSettings();
        generalSettings.setBulkPurchasePrice(mBulkPrice);
    }

    /**
     * Updates the cached flag and the stored setting together, so isBulkPurchaseConfirmed returns
     * true from then on without reading settings again.
     */
    public void setBulkPurchaceTrue() {
        isBulkPurchaseConfirmed = true;

        final GeneralSettings generalSettings = new GeneralSettings();
        generalSettings.setBulkPurchaseConfirmed(true);
    }

    /**
     * Null means "not yet read from settings". isBulkPurchaseConfirmed fills it on first use.
     */
    protected Boolean isBulkPurchaseConfirmed = null;

    public boolean isBulkPurchaseConfirmed() {
        if (isBulkPurchaseConfirmed == null) {
            final GeneralSettings generalSettings = new GeneralSettings();
            isBulkPurchaseConfirmed = generalSettings.isBulkPurchaseConfirmed();
        }
        return isBulkPurchaseConfirmed;
    }

    /**
     * Always "/", the root path.
     */
    public static String getInternalStorageMountpoint() {
        return INTERNAL_STORAGE_MOUNTPOINT;
    }

    /**
     * Implementations must assign mResourceManager, because RM() returns the field right after
     * calling this.
     */
    protected abstract void createResourceManager();
}
