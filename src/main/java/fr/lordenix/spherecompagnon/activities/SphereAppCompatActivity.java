package fr.lordenix.spherecompagnon.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import fr.lordenix.spherecompagnon.R;

public class SphereAppCompatActivity extends AppCompatActivity
{
	/**
	 * Manage given layout so it looks good whatever the size or ratio of the
	 * device screen.
	 *
	 * Each layout for a Compagnon Activity should have, as parent element,
	 * a RelativeLayout which id is "main_coordinator".
	 */
	protected void manageLayout()
	{
		RelativeLayout layout = findViewById( R.id.main_coordinator );
		ViewTreeObserver observer = layout.getViewTreeObserver();
		if( observer != null )
		{
			observer.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					// Removed first because setLayoutParams triggers another layout pass; without
					// this the size would double again on every pass.
					layout.getViewTreeObserver().removeOnGlobalLayoutListener( this );
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( layout.getWidth() * 2, layout.getHeight() * 2 );
					Log.d( "SIZE", layout.getWidth() + "" );
					layout.setLayoutParams( params );
					// getWidth() still returns the pre-resize size here, since the new params are
					// only applied on the next layout pass.
					layout.setTranslationX( - layout.getWidth() / 2 );
					layout.setTranslationY( - layout.getHeight() / 2 );
					layout.setScaleX( 0.5f );
					layout.setScaleY( 0.5f );
				}
			} );
		}
	}
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
	}
}
