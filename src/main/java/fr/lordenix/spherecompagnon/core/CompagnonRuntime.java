package fr.lordenix.spherecompagnon.core;

import android.content.Context;

import fr.lordenix.spherecompagnon.core.content.ExperienceActionHandler;
import fr.lordenix.spherecompagnon.core.content.ExperienceContentProvider;
import fr.lordenix.spherecompagnon.core.content.ExperienceListener;
import fr.lordenix.spherecompagnon.core.content.ListChangeListener;
import fr.lordenix.spherecompagnon.core.net.Synchronizer;

/**
 * The app's one shared runtime: its Synchronizer, the content provider over the list, and the
 * handler and listeners that the main screen attaches. Initiator.initShared creates it.
 */
public class CompagnonRuntime {

    private static CompagnonRuntime sInstance = null;

    /**
     * Creates the runtime once, on the application context, and returns it; later calls return
     * the same one. The Synchronizer loads the saved library while it is built, before the
     * runtime is published, so the syncs it restarts find no runtime yet and notify nobody.
     */
    public static synchronized CompagnonRuntime create(Context context) {
        if (sInstance == null) {
            sInstance = new CompagnonRuntime(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * @return the runtime, or null before create
     */
    public static CompagnonRuntime getInstance() {
        return sInstance;
    }

    public static synchronized void destroy() {
        sInstance = null;
    }

    private final Context mAppContext;
    private final ExperienceContentProvider mRefContentProvider;
    private final Synchronizer mSynchronizer;

    private ExperienceActionHandler mExperienceActionHandler;
    private ExperienceListener mExperienceListener;
    private Class<?> mMainNotifClass;

    private CompagnonRuntime(Context appContext) {
        mAppContext = appContext;
        mRefContentProvider = new ExperienceContentProvider();
        mSynchronizer = new Synchronizer(appContext);
    }

    public Context getAppContext() {
        return mAppContext;
    }

    public Synchronizer getSynchronizer() {
        return mSynchronizer;
    }

    public ExperienceContentProvider getRefContentProvider() {
        return mRefContentProvider;
    }

    public void attachExperienceActionHandler(ExperienceActionHandler handler) {
        mExperienceActionHandler = handler;
    }

    public ExperienceActionHandler getExperienceActionHandler() {
        return mExperienceActionHandler;
    }

    /**
     * The Synchronizer, and the tasks it starts, call the listener attached here.
     */
    public void attachExperienceListener(ExperienceListener listener) {
        mExperienceListener = listener;
        mSynchronizer.setExperienceListener(listener);
    }

    /**
     * @return the attached listener, or one that does nothing
     */
    public ExperienceListener getExperienceListener() {
        return mExperienceListener != null ? mExperienceListener : ExperienceListener.getDefault();
    }

    /**
     * The content provider notifies the listener attached here of the rows a search changes.
     */
    public void attachListChangeListener(ListChangeListener listener) {
        mRefContentProvider.setListChangeListener(listener);
    }

    /**
     * @return the listener attached to the content provider, or one that does nothing
     */
    public ListChangeListener getListChangeListener() {
        if (mRefContentProvider.getListChangeListener() != null) {
            return mRefContentProvider.getListChangeListener();
        }
        return new ListChangeListener() {
            @Override public void itemInserted(int position) { }
            @Override public void itemRemoved(int position) { }
            @Override public void itemChanged(int position) { }
            @Override public void dataSetChanged() { }
        };
    }

    public void setMainNotifClass(Class<?> mainNotifClass) {
        mMainNotifClass = mainNotifClass;
    }

    public Class<?> getMainNotifClass() {
        return mMainNotifClass;
    }
}
