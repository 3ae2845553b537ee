package fr.lordenix.spherecompagnon.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import fr.lordenix.spherecompagnon.R;
import fr.lordenix.spherecompagnon.ui.GuideInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Touch handling below only detects horizontal swipes and always forwards the event to super, so
 * no click semantics are lost.
 */
@SuppressLint("ClickableViewAccessibility")
public class GuideActivity extends SphereAppCompatActivity
{
	private static final String TAG = "GuideActivity";

	/**
	 * This intent has a boolean flag to indicate if the SplashScreen should
	 * be called when this activity ends.
	 */
	public static final String INTENT_BOOL_SHOULD_SPLASHSCREEN = "fr.lordenix.spherecompagnon.activities.GuideActivity.BOOL_SHOULD_SPLASHCREEN";

	/** Minimum distance in px to make a swipe move */
	private static final int MINIMUM_SWIPE_DISTANCE = 160;

	/** List of all guide information objects */
	private List<GuideInfo> mInfos;
	/** Index of the current guide information to show to the user */
	private int mIndex = 0;
	/** Set to true if the splashscreen should show itself when this activity ends */
	private boolean mShouldSplashscreen;

	/**
	 * Order matters: the guide pages must exist and the content view must be set before
	 * setGuide(0), because updateUI reads mInfos and looks up the layout views.
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		mShouldSplashscreen = getIntent().getBooleanExtra( INTENT_BOOL_SHOULD_SPLASHSCREEN, false );

		mInfos = new ArrayList<>();

		createGuide();

		setContentView( R.layout.activity_guide );

		setSupportActionBar( findViewById( R.id.guide_toolbar ) );
		ActionBar supportActionBar = getSupportActionBar();
		if( supportActionBar != null )
		{
			supportActionBar.setHomeAsUpIndicator( R.drawable.close );
			supportActionBar.setDisplayHomeAsUpEnabled( true );
		}

		setGuide( 0 );

		// The guide is marked as seen as soon as it opens, even if the user closes it on the first
		// page.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( this ).edit();
		editor.putBoolean( getString( R.string.pref_guide_flag ), true );
		editor.apply();

		manageLayout();
	}

	/** X position where the last touch started */
	private float mX_down;

	/**
	 * Add all the information about the availables guide descriptions
	 */
	private void createGuide()
	{
		// Page order here is the display order; the last entry is the page where the next button
		// reads OK and closes the guide.
		createInfo( R.string.guide_title_welcome, R.string.guide_msg_welcome,
				R.drawable.logo_app, null, false );
		// Passing null picks the ColorStateList overload, which leaves the illustration untinted.
		createInfo( R.string.guide_0_title_add, R.string.guide_0_msg_add,
				R.drawable.guide_0_add, null, false );
		// Color.BLACK is an int, so this picks the int overload and tints the illustration black.
		createInfo( R.string.guide_1_title_sync, R.string.guide_1_msg_sync,
				R.drawable.bookmark_add, Color.BLACK, true );
		createInfo( R.string.guide_2_title_cancel, R.string.guide_2_msg_cancel,
				R.drawable.guide_2_cancel, null, false );
		createInfo( R.string.guide_3_title_desync, R.string.guide_3_msg_desync,
				R.drawable.guide_3_desync, null, false );
		createInfo( R.string.guide_4_title_delete, R.string.guide_4_msg_delete,
				R.drawable.guide_4_delete, null, false );
		createInfo( R.string.guide_5_title_other, R.string.guide_5_msg_other,
				R.drawable.guide_5_other, null, false );
		createInfo( R.string.guide_6_title_search, R.string.guide_6_msg_search,
				R.drawable.guide_6_search, null, false );
		createInfo( R.string.guide_7_title_params, R.string.guide_7_msg_params,
				R.drawable.guide_7_params, null, false );
		createInfo( R.string.guide_title_bye, R.string.guide_msg_bye,
				R.drawable.thumb_up_24, null, true );
	}

	private void createInfo( int titleId, int detailsId, int illustrationId, int color, boolean hasSmall )
	{
		createInfo( titleId, detailsId, illustrationId, ColorStateList.valueOf( color ), hasSmall );
	}

	private void createInfo( int titleId, int detailsId, int illustrationId, ColorStateList colorList, boolean hasSmall )
	{
		mInfos.add( new GuideInfo( titleId, detailsId, illustrationId, colorList, hasSmall ) );
	}

	/**
	 * Callback called when the "next guide" button is touched.
	 * Closes the guide when the last page is passed.
	 *
	 * @param v View that was touched.
	 **/
	public void onNext( View v )
	{
		// Moving past the last page closes the guide instead of wrapping around.
		final int index = mIndex + 1;
		if( index >= mInfos.size() )
		{
			finish();
			return;
		}
		setGuide( index );
	}

	/**
	 * Callback called when the "previous guide" button is touched.
	 *
	 * @param v View that was touched.
	 **/
	public void onPrevious( View v )
	{
		final int index = mIndex - 1;
		// Clamped at 0, so pressing previous on the first page only redraws that page.
		setGuide( index >= 0 ? index : 0 );
	}

	/**
	 * Set the new displayed index guide information.
	 *
	 * @param index Index of the guide information to use
	 */
	private void setGuide( final int index )
	{
		// Out-of-range indexes are logged and ignored, leaving mIndex and the screen unchanged.
		if( index < 0 || index >= mInfos.size() )
		{
			Log.e( TAG, "setGuide: tried to set an index out of bound [index=" + index + ",size=" + mInfos.size() + "]" );
			return;
		}

		mIndex = index;
		updateUI();
	}

	/**
	 * Update the UI and replace the elements with the information to display.
	 */
	private void updateUI()
	{
		TextView title = findViewById( R.id.guide_title );
		TextView details = findViewById( R.id.guide_details );
		ImageView illustration = findViewById( R.id.guide_image );
		Button bpNext = findViewById( R.id.guide_next );
		Button bpPrevious = findViewById( R.id.guide_previous );

		GuideInfo info = mInfos.get( mIndex );

		title.setText( info.getTitleId() );
		details.setText( info.getDetailsId() );

		illustration.setImageResource( info.getIllustrationId() );
		illustration.setImageTintList( info.getTint() );

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// Sizes are in dp and converted to pixels, rounded up; for example, density 2.75 gives 352
		// px for the small size and 528 px for the large one.
		final int scaledSizeDp = (info.hasLittleIllustration() ? 128 : 192);
		int dimension = (int) Math.ceil( scaledSizeDp * displayMetrics.density );
		illustration.getLayoutParams().height = dimension;
		illustration.getLayoutParams().width = dimension;
		illustration.requestLayout();

		// The previous button is greyed out and disabled only on the first page.
		if( mIndex <= 0 )
		{
			bpPrevious.setEnabled( false );
			bpPrevious.setTextColor( Color.GRAY );
		}
		else
		{
			bpPrevious.setEnabled( true );
			bpPrevious.setTextColor( getColor( android.R.color.holo_blue_dark ) );
		}

		if( mIndex >= mInfos.size() - 1 )
			bpNext.setText( R.string.general_ok );
		else
			bpNext.setText( R.string.general_next );
	}

	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		switch( event.getAction() )
		{
			case MotionEvent.ACTION_DOWN:
				mX_down = event.getX();
				break;
			case MotionEvent.ACTION_UP:
				final float diff = event.getX() - mX_down;
				if( Math.abs( diff ) > MINIMUM_SWIPE_DISTANCE )
				{
					// A swipe to the right goes back. A swipe to the left advances but never past
					// the last page, so a swipe cannot close the guide as the next button does.
					if( diff > 0 )
						onPrevious( null );
					else if( mIndex + 1 < mInfos.size() )
						onNext( null );
				}
				break;
		}
		return super.onTouchEvent( event );
	}

	/*
	 * Go back to the previous page if there's a previous, otherwise leave the guide.
	 */
	@Override
	public void onBackPressed()
	{
		// Back steps through the pages first and leaves the guide only from the first page.
		if( mIndex > 0 )
			onPrevious( null );
		else
			super.onBackPressed();
	}

	@Override
	public boolean onSupportNavigateUp()
	{
		finish();
		return false;
	}

	@Override
	public void finish()
	{
		// Every exit that goes through finish() relaunches the splash screen when the flag was
		// set, including the up button and the last next.
		if( mShouldSplashscreen )
			startActivity( new Intent( this, SplashActivity.class ) );
		super.finish();
	}
}
