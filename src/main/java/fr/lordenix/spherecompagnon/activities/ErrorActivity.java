/*
 * Screen shown when the permission request at launch is refused. Its button asks for the
 * permissions again, and once PermissionUtil accepts the response it starts SplashActivity so the
 * normal launch resumes.
 */
package fr.lordenix.spherecompagnon.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import fr.lordenix.spherecompagnon.R;
import fr.lordenix.spherecompagnon.core.utils.PermissionUtil;

public class ErrorActivity extends SphereAppCompatActivity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_error );

		// Must come after setContentView, because manageLayout looks up the main_coordinator
		// RelativeLayout in the inflated layout.
		manageLayout();
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults )
	{
		super.onRequestPermissionsResult( requestCode, permissions, grantResults );
		if( PermissionUtil.handleResponse( this, requestCode, permissions, grantResults ) )
			startActivity( new Intent( this, SplashActivity.class ) );
	}

	public void onButtonPressed( View v )
	{
		PermissionUtil.askPermissions( this );
	}
}
