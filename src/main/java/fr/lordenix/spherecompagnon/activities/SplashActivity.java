/*
 * Launch screen with no layout of its own. It asks for permissions and, once they are granted,
 * runs initialization and sends the user to the guide on first launch or to MainActivity
 * afterwards. A refused request leads to ErrorActivity instead.
 */
package fr.lordenix.spherecompagnon.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import fr.lordenix.spherecompagnon.MainActivity;
import fr.lordenix.spherecompagnon.R;
import fr.lordenix.spherecompagnon.core.utils.Initiator;
import fr.lordenix.spherecompagnon.core.utils.PermissionUtil;

public class SplashActivity extends AppCompatActivity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// A true result means a request is pending, so doNext runs later from
		// onRequestPermissionsResult rather than here.
		if( ! PermissionUtil.askPermissions( this ) )
			doNext();
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults )
	{
		super.onRequestPermissionsResult( requestCode, permissions, grantResults );

		if( PermissionUtil.handleResponse( this, requestCode, permissions, grantResults ) )
			doNext();
		else
			startActivity( new Intent( this, ErrorActivity.class ) );
	}

	private void doNext()
	{
		// Initialization completes before the next screen starts, whichever one is chosen.
		Initiator.fullInit( this );

		// On the first launch the guide shows instead, and starts the splash again when it ends
		if( ! PreferenceManager.getDefaultSharedPreferences( this ).getBoolean( getString( R.string.pref_guide_flag ), false ) )
			startActivity( new Intent( this, GuideActivity.class ).putExtra( GuideActivity.INTENT_BOOL_SHOULD_SPLASHSCREEN, true ) );
		else
			// Start the MainActivity and close this one
			startActivity( new Intent( this, MainActivity.class ) );
		// Runs in both branches, so the splash never stays on the back stack.
		finish();
	}

}
