/*
 * Settings screen that hosts a preference fragment built from root_preferences. The static
 * sInstance field lets the static fragment's click listeners reach the activity and show a yes/no
 * confirmation. Confirming either reset preference calls the synchronizer from CompagnonRuntime to
 * desynchronize or delete everything.
 */
package fr.lordenix.spherecompagnon.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import fr.lordenix.spherecompagnon.R;
import fr.lordenix.spherecompagnon.core.CompagnonRuntime;
import fr.lordenix.spherecompagnon.core.utils.ResUtil;
import fr.lordenix.spherecompagnon.utils.DialogUtil;

public class SettingsActivity extends AppCompatActivity
{
	private static SettingsActivity sInstance;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// Set before the fragment is committed so its listeners can use it. It holds whichever
		// SettingsActivity was created last.
		sInstance = this;

		setContentView(R.layout.settings_activity);

		getSupportFragmentManager()
				.beginTransaction()
				.replace( R.id.settings, new SettingsFragment() )
				.commit();

		ActionBar actionBar = getSupportActionBar();
		if( actionBar != null )
		{
			actionBar.setHomeAsUpIndicator( R.drawable.back_button );
			actionBar.setDisplayHomeAsUpEnabled( true );
		}
	}

	/**
	 * The titles, message and Yes/No labels are resolved through ResUtil. Either listener may be
	 * null; both callers pass null for No, so that choice does nothing.
	 */
	public void showConfirmDialog( int titleId, int msgId, View.OnClickListener onYesClicked, View.OnClickListener onNoClicked )
	{
		DialogUtil.showDialog( this,
				ResUtil.getString( titleId ),
				ResUtil.getString( msgId ),
				ResUtil.getString( R.string.general_yes ),
				ResUtil.getString( R.string.general_no ),
				onYesClicked,
				onNoClicked );
	}

	public static class SettingsFragment extends PreferenceFragmentCompat
	{
		@Override
		public void onCreatePreferences( Bundle savedInstanceState, String rootKey )
		{
			setPreferencesFromResource( R.xml.root_preferences, rootKey );

			// Both keys must exist in root_preferences, since the results are used below without a
			// null check.
			Preference syncReset = findPreference("syncReset");
			Preference refsReset = findPreference("refsReset");

			syncReset.setOnPreferenceClickListener( p -> {
				sInstance.showConfirmDialog( R.string.title_del_syncs, R.string.msg_del_syncs, new View.OnClickListener()
				{
					@Override
					public void onClick( View v )
					{
						CompagnonRuntime.getInstance().getSynchronizer().desyncAll();
					}
				}, null );
				return true;
			});
			refsReset.setOnPreferenceClickListener( p -> {
				sInstance.showConfirmDialog( R.string.title_del_refs, R.string.msg_del_refs, new View.OnClickListener()
				{
					@Override
					public void onClick( View v )
					{
						CompagnonRuntime.getInstance().getSynchronizer().deleteAll();
					}
				}, null );
				return true;
			});
		}
	}


}
