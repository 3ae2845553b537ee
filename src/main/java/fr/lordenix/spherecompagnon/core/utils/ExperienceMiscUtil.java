package fr.lordenix.spherecompagnon.core.utils;

import android.util.Log;

import fr.lordenix.spherecompagnon.core.CompagnonRuntime;
import fr.lordenix.spherecompagnon.core.components.ExpFileState;
import fr.lordenix.spherecompagnon.core.components.ExpSyncState;
import fr.lordenix.spherecompagnon.core.components.ExperienceFile;
import fr.lordenix.spherecompagnon.core.components.ExperienceReference;
import fr.lordenix.spherecompagnon.core.content.ExperienceListener;
import fr.lordenix.spherecompagnon.core.content.search.SearchDescriptor;
import fr.lordenix.spherecompagnon.core.net.HttpHelper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that keep an ExperienceReference's manifest, its files on disk and its sync state
 * consistent with each other.
 */
public class ExperienceMiscUtil {
  /**
   * {@link String} tag used to identify instances of this class
   * (mostly used for logging purposes)
   */
  public static final String TAG = "ExperienceMiscUtil";

  /**
   * Updates a {@link ExperienceReference}.
   *
   * @param ref the {@link ExperienceReference} to update
   * @return UPDATE_DONE if the process succeeded, UPDATE_NO_CONNECTION if the network can't be
   * used, UPDATE_NO_MORE_AVAILABLE if the reference URL is invalid, UPDATE_IO_ERROR on I/O error
   */
  public static int updateManifest(ExperienceReference ref) {
    //	CHECK IF WE CAN USE NET
    if ( !NetUtil.isAcceptable(CompagnonRuntime.getInstance().getAppContext()) ) {
      return ExperienceListener.UPDATE_NO_CONNECTION;
    }
    if ( !HttpHelper.isValidSphereURL(ref.getUrl()) ) {
      return ExperienceListener.UPDATE_NO_MORE_AVAILABLE;
    }

    String url = ref.getUrl();
    FileUtil.initFolderURL(url, false);
    File manifestFile = FileUtil.getManifestPath(url);

    //	DOWNLOAD THE MANIFEST
    URL manifestURL;
    String manifestPathStr = UriUtil.combine(url, FileUtil.DEFAULT_MANIFEST_PATH);
    try {
      // The network is checked again right before downloading, so no request starts if the network
      // stopped being acceptable after the first check.
      if ( /* MUST NOT DOWNLOAD IF THE NETWORK IS NOT ACCEPTABLE */
        !NetUtil.isAcceptable(CompagnonRuntime.getInstance().getAppContext())
      ) {
        return ExperienceListener.UPDATE_NO_CONNECTION;
      }
      manifestURL = new URL(manifestPathStr);
      HttpHelper.getToFile(manifestURL, manifestFile);
    } catch (IOException ioe) {
      Log.e(TAG, "updateManifest: an error occured during the update of reference ["+url+"]", ioe);
      return ExperienceListener.UPDATE_IO_ERROR;
    }

    // Built from the manifest just downloaded, keeping the old reference's title.
    ExperienceReference newRef = ExperienceReference.getFromDOMNode(url, ref.getTitle(), manifestFile);
    Log.d(TAG, "updateManifest: newRef IS "+(newRef == null ? "" : "NOT ")+"NULL");
    // A manifest that cannot be read counts as an I/O error.
    if ( newRef == null ) {
      return ExperienceListener.UPDATE_IO_ERROR;
    }

    //	DELETE UNUSED FILES
    for (ExperienceFile unused: getUnusedFiles(ref, newRef)) {
      // Files listed by the old manifest but not the new one are removed from disk; only regular
      // files are deleted.
      Log.d(TAG, "updateManifest: DELETING UNUSED FILE: ["+unused.HREF+"]");
      File file = FileUtil.getFilePath(url, unused.HREF);
      if ( file.isFile() ) {
        file.delete();
      }
    }

    //	LINK STATE FOR IGNORED FILES
    for (ExperienceFile newFile: newRef.getFiles()) {
      // A file present in both manifests keeps an ignore state, so updateSyncState does not queue
      // it for download again.
      ExperienceFile ourFile = ref.getFile(newFile.HREF);
      if ( ourFile != null ) {
        if ( ourFile.getState().SHOULD_IGNORE ) {
          Log.d(TAG, "updateManifest: SETTING STATE ["+ourFile+"] to file ["+newFile.HREF+"]");
          newFile.setState(ourFile.getState());
        }
      }
    }

    //	UPDATE
    ref.updateFrom(newRef);
    // Reset before the state is recomputed from the files on disk.
    ref.setState( ExpSyncState.TO_CHECK );
    updateSyncState(ref);

    return ExperienceListener.UPDATE_DONE;
  }

  /**
   * Creates a specific string to be used as the identifier for deletion workers.
   *
   * @param url the URL of the {@link ExperienceReference}
   * @return The unique string for the {@code url} parameter
   */
  public static String makeUniqueWorkerNameForDeletion(String url) {
    return "deletion_exp_url_@"+url;
  }

  /**
   * Update a {@link ExperienceReference}'s state.
   * @param ref The {@link ExperienceReference} to process
   * @return {@code false} if the state of the {@link ExperienceReference} is kept, {@code true} otherwise
   */
  public static boolean updateSyncState(ExperienceReference ref) {
    // A SHOULD_KEEP state is never recomputed.
    if ( ref.getState().SHOULD_KEEP ) {
      return false;
    }

    ref.setState( ExpSyncState.TO_CHECK );
    boolean maybePlayable = false;

    // Stops at the first missing file: that file and the reference become TO_DOWNLOAD, and later
    // files keep their previous state.
    for (ExperienceFile expFile: ref.getFiles()) {
      // Ignored files are not looked up on disk; they only turn the result into MAYBE_PLAYABLE.
      if ( expFile.getState().SHOULD_IGNORE ) {
        maybePlayable = true;
        continue;
      }

      File fileToCheck = FileUtil.getFilePath(ref.url, expFile.HREF);

      if ( !fileToCheck.isFile() ) {
        ref.setState( ExpSyncState.TO_DOWNLOAD );
        expFile.setState( ExpFileState.TO_DOWNLOAD );
        return true;
      } else {
        expFile.setState( ExpFileState.DOWNLOADED );
      }
    }

    // Reached only when every non-ignored file exists; an empty file list gives PLAYABLE.
    ref.setState( maybePlayable ? ExpSyncState.MAYBE_PLAYABLE : ExpSyncState.PLAYABLE );
    return true;
  }

  @Deprecated
  public static void updateFileStates(ExperienceReference ref) {
    for (ExperienceFile expFile: ref.getFiles()) {
      if ( !expFile.getState().SHOULD_IGNORE ) {
        File fileToCheck = FileUtil.getFilePath(ref.url, expFile.HREF);

        if ( !fileToCheck.isFile() ) {
          expFile.setState( ExpFileState.TO_DOWNLOAD );
        }
      }

    }
  }

  /**
   * Finds the {@link ExperienceFile} instances which exist in
   * a given {@link ExperienceReference} but not in another one.
   * @param ref the process scope
   * @param newRef the youngest {@link ExperienceReference}
   * @return array of {@link ExperienceFile} instances
   */
  public static ExperienceFile[] getUnusedFiles(ExperienceReference ref, ExperienceReference newRef) {
    // Uses ExperienceFile.equals and keeps the order of ref's files.
    List<ExperienceFile> out = new ArrayList<>();

    for (ExperienceFile file : ref.getFiles()) {
      boolean drop = false;

      for (ExperienceFile oFile : newRef.getFiles()) {
        if ( file.equals(oFile) ) {
          drop = true;
          break;
        }
      }

      if ( !drop ) {
        out.add(file);
      }
    }

    return out.toArray(new ExperienceFile[0]);
  }

	/**
	 * Creates a {@link SearchDescriptor} instance for an {@link ExperienceReference}
	 * @param exp the {@link ExperienceReference} to get the descriptor for (the referent)
	 * @return the {@link SearchDescriptor} describing the given {@link ExperienceReference}
	 */
	public static SearchDescriptor<ExperienceReference> getSearchDescriptor(ExperienceReference exp){
		// A null reference gives a null descriptor rather than an empty one.
		if ( exp == null ) {
			return null;
		}
		// The title and the URL are the strings searched.
		return new SearchDescriptor<>(exp, new String[]{exp.getTitle(), exp.getUrl()});
	}
}
