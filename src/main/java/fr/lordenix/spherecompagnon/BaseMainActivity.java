package fr.lordenix.spherecompagnon;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;

import fr.lordenix.spherecompagnon.activities.ErrorActivity;
import fr.lordenix.spherecompagnon.activities.SettingsActivity;
import fr.lordenix.spherecompagnon.core.CompagnonRuntime;
import fr.lordenix.spherecompagnon.core.components.ExperienceReference;
import fr.lordenix.spherecompagnon.core.content.ExperienceActionHandler;
import fr.lordenix.spherecompagnon.core.content.ExperienceListener;
import fr.lordenix.spherecompagnon.core.content.ListChangeListener;
import fr.lordenix.spherecompagnon.core.utils.Initiator;
import fr.lordenix.spherecompagnon.core.utils.NetUtil;
import fr.lordenix.spherecompagnon.core.utils.PermissionUtil;
import fr.lordenix.spherecompagnon.core.utils.ResUtil;
import fr.lordenix.spherecompagnon.ui.ExpAddDialogFragment;
import fr.lordenix.spherecompagnon.ui.ExpInfosDialogFragment;
import fr.lordenix.spherecompagnon.ui.ExpListGestureController;
import fr.lordenix.spherecompagnon.ui.ExpRenameDialogFragment;
import fr.lordenix.spherecompagnon.utils.DialogUtil;
import fr.lordenix.spherecompagnon.utils.ExperienceUtil;

import java.io.IOException;

/**
 * the main and only activity of the app, the one we're seeing when we launch the app.
 * it contains the list of experiences, and manages calls to the framework, as well as UI interactions.
 */
public class BaseMainActivity
    extends AppCompatActivity
    implements ExperienceListener, ListChangeListener, ExperienceActionHandler
{
  // static methods //
  /**
   * stores the amount of items in the experience list, so we can show or hide the
   * "Still empty here..." overlay text.
   * the amount is kept in a static int even if the currentInstance is null, so it can be used when
   * the list view is initialized.
   * @param itemCount the amount of items in the list.
   */
  public static void checkEmpty(int itemCount)
  {
    // Negative counts are clamped to 0. The value is stored even with no live instance, so
    // initRecyclerView can set the overlay later.
    sExperienceCount = Math.max(0, itemCount);
    // if the instance is here, update the text...
    if(currentInstance() != null)
    {
      // mEmptyView stays null until initRecyclerView has run, for example while permissions are
      // still pending after onCreate.
      if(currentInstance().mEmptyView != null)
        currentInstance().mEmptyView.setVisibility(itemCount > 0? View.INVISIBLE : View.VISIBLE);
    }
  }
  /**
   * static property keeping the amount of experiences in the list, used to remember at start up
   * to activate or not the empty list message before the view is created.
   */
  private static int sExperienceCount = 0;
  // static members //
  /**
   * only instance of the BaseMainActivity, set in onCreate.
   */
  private static BaseMainActivity sInstance = null;
  /**
   * return the static instance of the BaseMainActivity
   * @return the single instance of the BaseMainActivity
   */
  public static BaseMainActivity currentInstance()
  {
    // This returns null until the first onCreate has passed super.onCreate.
    return sInstance;
  }
  // static properties //
  protected Boolean canGoBack = true;
  /**
   * whether the app runs on a VR headset, and whether the device has a native web browser
   */
  public static boolean vrdevice;
  public static boolean nativewebbrowser;
  // members //
  private static final String TAG = "BaseMainActivity";
  private RecyclerView.LayoutManager mRecLayoutManager;
  private ExpListAdapter mRecAdapter;
  private ExpListGestureController mRecGstrController;
  private ItemTouchHelper mRecItmTouchHelper;
  /**
   * view shown when the experience list is empty
   */
  @SuppressWarnings("WeakerAccess") public View mEmptyView;
  /**
   * main view, contains the ExperienceList.
   */
  @SuppressWarnings("WeakerAccess") public RecyclerView mRecView;
  /**
   * a swipe to down to refresh layout
   */
  protected SwipeRefreshLayout mSwipeRefreshLayout;

  /**
   * shows the dialog to add an experience, prefilled with the given url and title.
   * @param autoUrl a url already set by the application, the user will be able to change it.
   * @param autoTitle a title already set by the application, the user will be able to change it too.
   */
  public void onExperienceAdd(View view, String autoUrl, String autoTitle)
  {
    onExperienceAdd(autoUrl, autoTitle);
  }
  @Override public void onExperienceAdd(String autoUrl, String autoTitle)
  {
    DialogFragment dial = new ExpAddDialogFragment();
    // Arguments are attached only if a url or title was given. Otherwise the dialog opens empty.
    // onRename uses the same two keys.
    if(autoUrl != null || autoTitle != null)
    {
      Bundle args = new Bundle();
      Log.d(TAG, "onExperienceAdd: SETTING OLD URL TO [" + autoUrl + "] AND OLD TITLE TO [" + autoTitle + "]");
      args.putString(ExpAddDialogFragment.BUNDLE_STRING_DEF_URL, autoUrl);
      args.putString(ExpAddDialogFragment.BUNDLE_STRING_DEF_TITLE, autoTitle);
      dial.setArguments(args);
    }
    // show the dialog
    dial.show(getSupportFragmentManager(), "EXP_ADD_DIAL");
  }
  /**
   * This single-View signature matches an android:onClick handler.
   */
  public void onExperienceAdd(View v) { onExperienceAdd(); }
  /**
   * plays the experience at the given index, asking for confirmation first if it is not synchronized.
   */
  @Override public void onPlay(int refId) throws IOException
  {
    // get the reference from what we've got in the params..
    Log.d(TAG, "onPlay_NG: ONPLAYNG CALLED!");
    ExperienceReference ref = CompagnonRuntime.getInstance().getRefContentProvider().get(refId);
    // check that we have an item at refId
    if(ref == null)
    {
      Log.e(TAG, "onPlay_NG: could not find the experience with the index " + refId);
      showDiscretMessage(R.string.msg_unknown_err);
      return;
    }
    // if the experience is not ready, ask before playing it online
    if(ref.getState().BLOCKING)
    {
      showConfirmDialog(R.string.title_exp_not_sync, R.string.msg_exp_not_sync, R.string.general_yes, R.string.general_no,
          new View.OnClickListener() { @Override public void onClick(View view)
          {
            // Connectivity is checked when the user confirms, not when the dialog opens.
            if(NetUtil.isAcceptable(BaseMainActivity.currentInstance()))
            {
              try
              {
                startExperience(ref, true);
              }
              catch (IOException e)
              {
                // OnClickListener.onClick cannot throw checked exceptions, so an IOException from
                // starting the experience comes back unchecked.
                throw new RuntimeException(e);
              }
            }
            else
              showAlertDialog(R.string.title_no_conn, R.string.msg_no_connection);
          }},
          null );
    }
    else
      startExperience(ref, false);
  }
  @Override public void onDelete(int refId)
  {
    Log.d(TAG, "onDelete: ONDELETE CALLED!");
    ExperienceReference ref = CompagnonRuntime.getInstance().getRefContentProvider().get(refId);
    if(ref == null)
    {
      showDiscretMessage("EXPERIENCE REFERENCE " + refId + " NULL");
      return;
    }
    String refUrl = ref.getUrl();
    if(refUrl == null)
    {
      showDiscretMessage("EXPERIENCE REFERENCE " + refId + " URL NULL");
      return;
    }
    CompagnonRuntime.getInstance().getSynchronizer().scheduleDeletion(refUrl);
  }
  @Override public void onCancel(int refId)
  {
    Log.d(TAG, "onCancel: ONCANCEL CALLED!");
    ExperienceReference ref = CompagnonRuntime.getInstance().getRefContentProvider().get(refId);
    if(ref == null)
    {
      showDiscretMessage("NO REFERENCE CORRESPOND TO INDEX " + refId);
      return;
    }
    CompagnonRuntime.getInstance().getSynchronizer().cancelSync(ref);
  }
  @Override public void onDetails(int refId)
  {
    Log.d(TAG, "onDetails: ONDETAIL CALLED!");
    ExperienceReference ref = CompagnonRuntime.getInstance().getRefContentProvider().get(refId);
    if(ref == null)
    {
      showDiscretMessage("NO REFERENCE CORRESPOND TO INDEX " + refId);
      return;
    }
    // then show the modal
    DialogFragment fragment = new ExpInfosDialogFragment();
    Bundle params = new Bundle();
    params.putString(ExpInfosDialogFragment.BUNDLE_STRING_EXP_TITLE, ref.getTitle());
    params.putString(ExpInfosDialogFragment.BUNDLE_STRING_EXP_URL, ref.getUrl());
    // The state label and color are resolved here, so the dialog receives ready-made values rather
    // than the reference.
    params.putString(ExpInfosDialogFragment.BUNDLE_STRING_EXP_STATE, getString(ExperienceUtil.getStateStringID(ref)));
    params.putInt(ExpInfosDialogFragment.BUNDLE_COLOR_EXP_STATE, getColor(ExperienceUtil.getStateColorID(ref)));
    fragment.setArguments(params);
    showDialogFragment(fragment, "EXP_DETAILS_DIAL");
  }
  @Override public void onSync(int refId)
  {
    Log.d(TAG, "onSync: ONSYNC CALLED!");
    ExperienceReference ref = CompagnonRuntime.getInstance().getRefContentProvider().get(refId);
    if(ref == null)
    {
      showDiscretMessage("EXPERIENCE REFERENCE " + refId + " NULL");
      return;
    }

    // reset the reference progress before synchronizing
    ref.setProgress(0);
    CompagnonRuntime.getInstance().getSynchronizer().syncReference(ref.getUrl());
  }
  @Override public void onDesync(int refId)
  {
    Log.d(TAG, "onDesync: ONDESYNC CALLED!");
    ExperienceReference ref = CompagnonRuntime.getInstance().getRefContentProvider().get(refId);
    // A missing reference and a reference without a url give the same message and abort before
    // desync.
    String refUrl = ref == null ? null : ref.getUrl();
    if(refUrl == null)
    {
      showDiscretMessage("EXPERIENCE REFERENCE " + refId + " NULL");
      return;
    }
    CompagnonRuntime.getInstance().getSynchronizer().desyncReference(refUrl);
    // update this element
    itemChanged(refId);
  }
  @Override public void onRename(int refId)
  {
    Log.d(TAG, "onRename: ONRENAME CALLED!");
    // get the experience reference, if it exists
    ExperienceReference ref = CompagnonRuntime.getInstance().getRefContentProvider().get(refId);
    if(ref == null)
    {
      showDiscretMessage("EXPERIENCE REFERENCE " + refId + " NULL");
      return;
    }
    // now show the rename dialog, prefilled with the url and title
    DialogFragment dial = new ExpRenameDialogFragment();
    Bundle args = new Bundle();
    args.putString(ExpRenameDialogFragment.BUNDLE_STRING_DEF_URL, ref.getUrl());
    args.putString(ExpRenameDialogFragment.BUNDLE_STRING_DEF_TITLE, ref.getTitle());
    dial.setArguments(args);
    showDialogFragment(dial, "EXP_RENAME_DIAL");
  }
  @Override public void onUpdate(int refId)
  {
    Log.d(TAG, "onUpdate: ON UPDATE CALLED!");
    ExperienceReference ref = CompagnonRuntime.getInstance().getRefContentProvider().get(refId);
    CompagnonRuntime.getInstance().getSynchronizer().updateManifest(ref);
  }
  @Override public void itemInserted(int id)
  {
    // These notifications can come from outside the UI thread, so they are posted to it. They need
    // initRecyclerView to have created mRecAdapter.
    runOnUiThread(() -> mRecAdapter.notifyItemInserted(id));
  }
  @Override public void itemChanged(int id)
  {
    runOnUiThread(() -> mRecAdapter.notifyItemChanged(id));
  }
  @Override public void itemRemoved(int id)
  {
    runOnUiThread(() -> mRecAdapter.notifyItemRemoved(id));
  }
  @Override public void dataSetChanged()
  {
    runOnUiThread(() -> mRecAdapter.notifyDataSetChanged());
  }
  /**
   * show a toast message with the string resource
   *
   * @param msgId id of the message to show
   */
  public void showDiscretMessage(int msgId)
  {
    showDiscretMessage(getString(msgId));
  }
  /**
   * show a toast message with a string.
   *
   * @param msg the string to show
   */
  public void showDiscretMessage(String msg)
  {
    DialogUtil.showDiscretMessage(this, msg);
  }
  /**
   * creates and shows a simple AlertDialog with a title, a content and an "Ok" button to confirm what we've been told.
   *
   * @param titleId   id of the string for the dialog's title
   * @param contentId id of the string for the dialog's message to be shown
   */
  public void showAlertDialog(int titleId, int contentId)
  {
    DialogUtil.showDialog(this, ResUtil.getString(titleId), ResUtil.getString(contentId),
        ResUtil.getString(R.string.general_ok), null, null, null);
  }
  /**
   * creates and shows a simple AlertDialog with a title, a content, an "Yes" and a "No" button to confirm what we've been told.
   *
   * @param titleId   id of the string for the dialog's title
   * @param contentId id of the string for the dialog's message to be shown
   */
  public void showConfirmDialog(int titleId, int contentId, View.OnClickListener onPositive, View.OnClickListener onNegative)
  {
    DialogUtil.showDialog(this, ResUtil.getString(titleId), ResUtil.getString(contentId),
        ResUtil.getString(R.string.general_yes), ResUtil.getString(R.string.general_no), onPositive, onNegative);
  }
  /**
   * creates and shows a simple AlertDialog with a title, a content, an "Yes" and a "No" button to confirm what we've been told.
   *
   * @param titleId   id of the string for the dialog's title
   * @param contentId id of the string for the dialog's message to be shown
   * @param posId     id of the string which will serve as content for the "positive" button (yes, ok)
   * @param negId     id of the string which will serve as content for the "negative" button (no, cancel)
   */
  public void showConfirmDialog(int titleId, int contentId, int posId, int negId, View.OnClickListener onPositive, View.OnClickListener onNegative)
  {
    DialogUtil.showDialog(this, ResUtil.getString(titleId), ResUtil.getString(contentId), ResUtil.getString(posId),
        ResUtil.getString(negId), onPositive, onNegative);
  }
  /**
   * shows a DialogFragment with the support fragment manager.
   *
   * @param dial the DialogFragment we'll make visible.
   * @param tag  the tag we'll use to identify the DialogFragment as a fragment.
   */
  @SuppressWarnings("WeakerAccess")
  public void showDialogFragment(DialogFragment dial, String tag)
  {
    dial.show(getSupportFragmentManager(), tag);
  }
  /**
   * shows the progress bar telling the user that something is happening.
   */
  public void showUpdate()
  {
    // The swipe-refresh spinner doubles as the general busy indicator.
    mSwipeRefreshLayout.setRefreshing(true);
  }
  /**
   * hide a progress bar telling the user that something is happening.
   */
  public void hideUpdate()
  {
    mSwipeRefreshLayout.setRefreshing(false);
  }
  /**
   * create and show a popup menu aimed at the view.
   *
   * @param anchor              view where the menu will be anchored
   * @param menuId              id of the menu to load
   * @param onMenuItemClickLstnr listener of the onClick options
   */
  public void showPopupMenu(View anchor, int menuId, PopupMenu.OnMenuItemClickListener onMenuItemClickLstnr)
  {
    // The listener is set only when given. Without one, menu clicks go nowhere.
    PopupMenu popUp = new PopupMenu(this, anchor);
    if (onMenuItemClickLstnr != null)
      popUp.setOnMenuItemClickListener(onMenuItemClickLstnr);
    popUp.inflate(menuId);
    popUp.show();
  }
  /**
   * get the url of the expReference, then start the experience
   * @param expReference the expReference we'll get the url from
   * @param forceSync whether if we want to force the synchronisation of the experience if it was inexistent or corrupted
   * @throws IOException if needed
   */
  public void startExperience(ExperienceReference expReference, Boolean forceSync) throws IOException {
    if(expReference == null) {
      Log.e(TAG, "startExperience: tried to play a null reference!");
      return;
    }
    Log.d(TAG, "startExperience: " + expReference.getUrl());
    // Only the url is passed on. The String overload below does nothing here, so playing has an
    // effect only in a subclass that overrides it.
    startExperience(expReference.getUrl(), forceSync);
  }
  /**
   * empty methods, left to be overridden by subclasses.
   */
  public void startExperience(String url, Boolean forceSync) throws IOException {}
  public void onAddProfileClick(View view) {}
  public void onProfileClick(View view) {}
  /**
   * recreates the layout manager so the list has two columns in landscape and one in portrait.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    // if there is already a layout manager, then just update the layout
    if(mRecLayoutManager != null)
    {
      // The grid is rebuilt only when one already exists. Before initRecyclerView, that method
      // picks the span count itself. Rotating to landscape gives a 2-column grid, and back to
      // portrait gives 1.
      mRecLayoutManager = new GridLayoutManager(this, newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1);
      mRecView.setLayoutManager(mRecLayoutManager);
    }
    // then update everything
    super.onConfigurationChanged(newConfig);
  }
  /**
   * initialize the recyclerview and its gestion of items touch with a touchListener and a gestureController.
   */
  private void initRecyclerView()
  {
    // first init the emptyView
    mEmptyView = findViewById(R.id.view_empty);
    // first init the list
    mRecView = findViewById(R.id.rec_exp_list);
    // + optimization if we know the content won't change its size
    mRecView.setHasFixedSize(true);
    // don't animate when changing things or else the elements changing state would "flicker"...
    RecyclerView.ItemAnimator itmAnimator = mRecView.getItemAnimator();
    // The cast expects the default animator, which is a SimpleItemAnimator. Turning off change
    // animations stops the cross-fade on every notifyItemChanged, which fires on each sync
    // progress update.
    if (itmAnimator != null)
      ((SimpleItemAnimator) itmAnimator).setSupportsChangeAnimations(false);
    // then create the layoutManager if there is none yet
    if (mRecLayoutManager == null)
    {
      // The layout manager is created only once. Later calls keep the one chosen by
      // onConfigurationChanged. Span count is 2 in landscape and 1 in portrait.
      mRecLayoutManager = new GridLayoutManager(this, getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1);
      mRecView.setLayoutManager(mRecLayoutManager);
    }
    // init the recycler with the grid and all
    mRecAdapter = new ExpListAdapter();
    mRecView.setAdapter(mRecAdapter);
    // These callbacks keep the empty overlay in step with the item count. Item changes don't alter
    // the count, so onItemRangeChanged is not overridden.
    mRecAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
    {
      @Override public void onChanged() { super.onChanged(); checkEmpty(mRecAdapter.getItemCount()); }
      @Override public void onItemRangeInserted(int positionStart, int itemCount) { super.onItemRangeInserted(positionStart, itemCount); checkEmpty(mRecAdapter.getItemCount()); }
      @Override public void onItemRangeRemoved(int positionStart, int itemCount) { super.onItemRangeRemoved(positionStart, itemCount); checkEmpty(mRecAdapter.getItemCount()); }
    });
    // then we will init the touch + gesture helpers, except on VR devices
    if (!vrdevice && (mRecGstrController == null || mRecItmTouchHelper == null))
    {
      mRecGstrController = new ExpListGestureController();
      mRecItmTouchHelper = new ItemTouchHelper(mRecGstrController);
      mRecItmTouchHelper.attachToRecyclerView(mRecView);
    }
    mRecView.invalidate();
    // update the emptyView state
    mEmptyView.setVisibility(sExperienceCount > 0 ? View.INVISIBLE : View.VISIBLE);
  }
  @Override protected void onCreate(Bundle savedInstanceState)
  {
    // check if the device is a VR headset
    Log.i("BUILD app", Build.BRAND.toLowerCase());
    // Detection matches lowercase substrings of brand and model. Both flags are only ever set to
    // true here and are static, so they stay true for the process. The two lists differ: "htc"
    // counts only for the web browser, and a "focus" model counts only as VR.
    if(Build.BRAND.toLowerCase().contains("meta") || Build.BRAND.toLowerCase().contains("oculus") ||
        Build.BRAND.toLowerCase().contains("pico") || Build.MODEL.toLowerCase().contains("oculus") ||
            Build.MODEL.toLowerCase().contains("quest") || Build.MODEL.toLowerCase().contains("pico")
            || Build.MODEL.toLowerCase().contains("focus"))
      vrdevice = true;
    // check if the device has a native webbrowser
    if(Build.BRAND.toLowerCase().contains("meta") || Build.BRAND.toLowerCase().contains("oculus")
    || Build.MODEL.toLowerCase().contains("oculus")
        || Build.MODEL.toLowerCase().contains("quest") || Build.BRAND.toLowerCase().contains("htc") ||
        Build.BRAND.toLowerCase().contains("pico"))
      nativewebbrowser = true;
    Log.d("LAUNCH MODE", "VR : " + vrdevice + ", Native webbrowser : " + nativewebbrowser);

    super.onCreate(savedInstanceState);
    // The instance is published before the views are looked up, so any early checkEmpty call finds
    // it with a null mEmptyView and only stores the count.
    sInstance = this;
    // set layout and content
    setContentView(R.layout.activity_main);
    // initialize toolbar
    Toolbar toolbar = findViewById(R.id.main_toolbar);
    setSupportActionBar(toolbar);
    // get and customize the support bar
    ActionBar actionBar = getSupportActionBar();
    if (null != actionBar)
    {
      actionBar.setDisplayShowHomeEnabled(false);
      actionBar.setDisplayHomeAsUpEnabled(false);
    }
    // hook events
    mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_list);
    // The spinner is switched off as soon as load() returns, and the whole list is rebound.
    mSwipeRefreshLayout.setOnRefreshListener(() -> {
      Log.d(TAG, "onCreate: REFRESHING!!!!");
      CompagnonRuntime.getInstance().getSynchronizer().load();
      mRecAdapter.notifyDataSetChanged();
      mSwipeRefreshLayout.setRefreshing(false);
    });
    // do our main stuff
    if (PermissionUtil.askPermissions(this))
      return;
    doNext();
  }
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // The runtime is torn down only when the activity is really finishing, not when it is
    // recreated for a configuration change.
    if (isFinishing())
      CompagnonRuntime.destroy();
  }
  @Override protected void onResume()
  {
    super.onResume();
    // doNext runs on every resume once permissions are granted, so initRecyclerView and the
    // runtime attachments repeat each time. While a permission request is pending, updateRefs is
    // skipped too.
    if (PermissionUtil.askPermissions(this))
      return;
    else
      doNext();
    // update references
    CompagnonRuntime.getInstance().getSynchronizer().updateRefs();
  }
  /**
   * continues the initialization if the permissions were granted, otherwise shows the error activity.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // If permissions are refused, ErrorActivity is opened on top and this activity is not
    // finished.
    if (PermissionUtil.handleResponse(this, requestCode, permissions, grantResults))
      doNext();
    else
      startActivity(new Intent(this, ErrorActivity.class));
  }
  @Override public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.main_toolbar_menu, menu);
    MenuItem searchItem = menu.findItem(R.id.own_action_search);
    // configure the SearchView
    SearchView searchView = (SearchView) searchItem.getActionView();
    // set query hint
    searchView.setQueryHint(getString(R.string.placeholder_exp_search));
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
    {
      @Override public boolean onQueryTextSubmit(String query)
      {
        callSearch(query);
        // Returning false leaves the SearchView's default handling in place. Filtering runs on
        // every keystroke as well as on submit.
        return false;
      }
      @Override public boolean onQueryTextChange(String newText)
      {
        callSearch(newText);
        return false;
      }
      void callSearch(String str)
      {
        CompagnonRuntime.getInstance().getRefContentProvider().search(str);
      }
    });
    // reset the list when closed
    searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
    {
      @Override public boolean onMenuItemActionExpand(MenuItem item) { return true; }
      // Collapsing the search field clears the filter. Returning true in both callbacks lets the
      // item expand and collapse.
      @Override public boolean onMenuItemActionCollapse(MenuItem item)
      {
        CompagnonRuntime.getInstance().getRefContentProvider().disableSearch();
        return true;
      }
    });
    return true;
  }
  @Override public boolean onOptionsItemSelected(MenuItem item)
  {
    // Handle item selection
    if (item.getItemId() == R.id.own_action_settings)
    {
      startActivity(new Intent(this, SettingsActivity.class));
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
  private void doNext()
  {
    Log.d(TAG, "doNext: CALLED!");
    // we'll then update our view, anyway
    Initiator.fullInit(this);
    // register this instance as handler and listener of the runtime
    CompagnonRuntime.getInstance().attachExperienceActionHandler(this);
    CompagnonRuntime.getInstance().attachExperienceListener(this);
    CompagnonRuntime.getInstance().attachListChangeListener(this);
    CompagnonRuntime.getInstance().setMainNotifClass(BaseMainActivity.class);
    // then init our activity
    initRecyclerView();
  }
  //////////////////// ExperienceListener implements ///////////////////
  @Override public void onAddSuccessful(ExperienceReference expRef, int warningCode)
  {
    hideUpdate();
  }
  @Override public void onAddFailed(String url, String title, int errCode)
  {
    hideUpdate();
    int titleId, msgId;
    switch (errCode)
    {
      // Each known error code selects a title and message pair. Any code not listed falls back to
      // the unknown-error pair.
      case ADD_ALREADY_EXISTS:
        titleId = R.string.title_ref_exists;
        msgId = R.string.msg_ref_exists_2;
        break;

      case ADD_NOT_SPHERE:
        titleId = R.string.title_url_not_sphere;
        msgId = R.string.msg_url_not_sphere;
        break;

      case ADD_NO_PROTOCOL:
        titleId = R.string.title_no_proto;
        msgId = R.string.msg_no_proto;
        break;

      case ADD_NO_CONNECTION:
        titleId = R.string.title_no_conn;
        msgId = R.string.msg_addexp_no_conn;
        break;

      case ADD_BAD_URL:
        titleId = R.string.title_bad_url;
        msgId = R.string.msg_bad_url;
        break;

      default:
        titleId = R.string.title_unknown_error;
        msgId = R.string.msg_addexp_unknown_error;
        break;
    }
    // show an AlertDialog that will let the user try again
    DialogUtil.showAlert(titleId, msgId, R.string.general_ok, new View.OnClickListener()
    {
      @Override public void onClick(View view)
      {
        // restart the addExperience with the same content
        BaseMainActivity.this.onExperienceAdd(null, url, title);
      }
    });
  }
  @Override public void onThumbCreated(String url)
  {
    // The url is resolved by the synchronizer. Its position in the content provider is the
    // adapter index.
    itemChanged(CompagnonRuntime.getInstance().getRefContentProvider().indexOf(CompagnonRuntime.getInstance().getSynchronizer().get(url)));
  }
  @Override public void onUpdateSuccessful(ExperienceReference ref, int warningCode)
  {
    int refInd = CompagnonRuntime.getInstance().getRefContentProvider().indexOf(ref);
    itemChanged(refInd);
  }
  @Override public void onUpdateFailed(ExperienceReference ref, int errCode)
  {
    int refInd = CompagnonRuntime.getInstance().getRefContentProvider().indexOf(ref);
    itemChanged(refInd);
  }
  @Override public void onRemoveSuccessful(ExperienceReference ref, int position) {}
  @Override public void onChange(ExperienceReference ref)
  {
    itemChanged(CompagnonRuntime.getInstance().getRefContentProvider().indexOf(ref));
  }
  @Override public void onGlobalChange()
  {
    dataSetChanged();
  }
  @Override public void onPush(ExperienceReference ref, int type)
  {
    int refInd = CompagnonRuntime.getInstance().getRefContentProvider().indexOf(ref);

    if(type == PUSH_ADD)
      itemInserted(refInd);
    else if(type == PUSH_UPDATE)
      itemChanged(refInd);
    // The list now holds at least this item, so the overlay is hidden directly without waiting for
    // the observer.
    mEmptyView.setVisibility(View.INVISIBLE);
  }
  @Override public void onRemoveScheduled(ExperienceReference ref, int posInd)
  {
    // remove the view which will now seem frozen..
    itemRemoved(posInd);
    // then create and show the snackbar, so the user will have the choice to cancel the removal of the experience
    Snackbar snackBar = Snackbar.make(findViewById(R.id.main_coordinator), R.string.msg_exp_deleted, Snackbar.LENGTH_LONG);
    snackBar.setAction(R.string.general_cancel, view -> {
      CompagnonRuntime.getInstance().getSynchronizer().cancelDeletion(ref.getUrl());
    });
    snackBar.show();
  }
  @Override public void onSyncStarted(ExperienceReference exp) { }
  @Override public void onSyncUpdate(ExperienceReference exp, int prog, int total, boolean indeterminate)
  {
    if(exp != null)
      exp.setProgress(prog);
    int refInd = CompagnonRuntime.getInstance().getRefContentProvider().indexOf(exp);
    // A negative index means the reference is not in the current list, possibly because a search
    // filter is active, so nothing is notified.
    if(refInd >= 0) itemChanged(refInd);
  }
  @Override public void onSyncFailed(ExperienceReference exp, int err)
  {
    // A cancellation shows no dialog, but the item is still refreshed below.
    if(err != SYNC_CANCELLED)
      showAlertDialog(R.string.title_sync_fail, R.string.msg_sync_fail);
    int refInd = CompagnonRuntime.getInstance().getRefContentProvider().indexOf(exp);
    if(refInd >= 0) itemChanged(refInd);
  }
  @Override public void onSyncSuccessful(ExperienceReference ref, int err)
  {
    if(err == SYNC_SUCCESSFUL)
      showDiscretMessage(ref.getTitle() + " " + getString(R.string.word_synchronized));
    else
      showConfirmDialog(R.string.title_sync_with_errs, R.string.msg_sync_with_errs, R.string.action_retry, R.string.action_continue, new View.OnClickListener()
      {
        @Override public void onClick(View view)
        {
          CompagnonRuntime.getInstance().getSynchronizer().retrySync(ref.getUrl());
        }
      }, null);
    int refInd = CompagnonRuntime.getInstance().getRefContentProvider().indexOf(ref);
    if(refInd >= 0) itemChanged(refInd);
  }
}
