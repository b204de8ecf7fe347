/*
 * Base activity that wires content, toolbar and ad timing for its subclasses through overridable
 * hooks. The order is fixed: onCreate sets the content and installs the toolbar, onPostCreate
 * reads the toolbar colour for onToolbarSwatchReady and posts delayedAdLoad, and onDestroy removes
 * that post. With the defaults shown, isToolbarEnabled is false, so no toolbar is installed, and
 * getParentClassNamesArray is empty, so Up only finishes the screen. ParentChecker and
 * onOptionsItemSelected share findParentClass, so the reachability test and Up pick the same
 * parent.
 */
package com.jalnoto.hq;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. onCreate sets the content through the setContentView() hook and
 * installs the layout's Toolbar (id toolbar) as the action bar, with Up when a parent screen is
 * reachable. Once the subclass's onCreate has run, onToolbarSwatchReady hands it the toolbar
 * colours, and onDelayedAdLoad follows on the main thread.
 */
public class AndromoActivity extends AppCompatActivity
{
	/** Colour value that stands for "no colour" in onToolbarSwatchReady. */
	private static final int NO_COLOR = 0xffffffff;

	/**
	 * Bound to the main looper, so delayedAdLoad runs on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * One shared instance, so onDestroy's removeCallbacks cancels exactly what onPostCreate
	 * posted.
	 */
	private final Runnable delayedAdLoad = new Runnable()
	{
		@Override
		public void run()
		{
			// A post that runs after finish() skips the ad load for a screen that is going away.
			if (!isFinishing())
			{
				onDelayedAdLoad();
			}
		}
	};

	/**
	 * Tells whether the parent screens an activity names can be started.
	 */
	public static class ParentChecker
	{
		public ParentChecker()
		{
		}

		/**
		 * True when activity is an AndromoActivity whose getParentClassNamesArray() names an
		 * activity class that loads. themeName names the look of the Up arrow ("material").
		 */
		public boolean isParentReachable(Activity activity, String themeName)
		{
			// A plain Activity has no parent list, so it is never reachable.
			return activity instanceof AndromoActivity
					&& findParentClass(((AndromoActivity) activity).getParentClassNamesArray()) != null;
		}

		/**
		 * The first of classNames that is an activity class, or null.
		 */
		static Class<?> findParentClass(String[] classNames)
		{
			// A null or empty array gives null, and Up then only finishes the screen.
			if (classNames != null)
			{
				for (String className : classNames)
				{
					try
					{
						// Names are tried in order. For example, with {"a.Missing", "a.Helper",
						// "a.Main"}, where Helper loads but is not an Activity and Main is one,
						// the result is Main.
						Class<?> parentClass = Class.forName(className);
						// A class that loads but is not an Activity is skipped, since an Intent
						// could not start it.
						if (Activity.class.isAssignableFrom(parentClass))
						{
							return parentClass;
						}
					}
					catch (ClassNotFoundException e)
					{
						// not part of this app: try the next name
					}
				}
			}
			return null;
		}
	}

	/**
	 * Subclasses call findViewById right after this returns: the content and the action bar are
	 * set up here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before the toolbar lookup, because findViewById sees only the views of the
		// content set here.
		setContentView();
		// False by default, so a subclass must override isToolbarEnabled to use its toolbar as the
		// action bar.
		if (isToolbarEnabled())
		{
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			// A layout without R.id.toolbar leaves the action bar untouched.
			if (toolbar != null)
			{
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null)
				{
					// The Up arrow is shown only when isParentReachable() returns true, and the
					// default is false.
					actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
				}
			}
		}
	}

	/**
	 * Runs after the subclass's onCreate (its ViewStubs are inflated by then). The swatch is the
	 * toolbar's background colour; the text colour is left for the subclass to take from the
	 * toolbar theme.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Stays NO_COLOR when there is no toolbar or its background is not a plain ColorDrawable,
		// such as a gradient.
		int swatchColor = NO_COLOR;
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null)
		{
			Drawable background = toolbar.getBackground();
			if (background instanceof ColorDrawable)
			{
				swatchColor = ((ColorDrawable) background).getColor();
			}
		}
		// The text colour passed from here is always NO_COLOR.
		onToolbarSwatchReady(swatchColor, NO_COLOR);
		// Posted rather than called, so onDelayedAdLoad runs after the current main-thread message
		// instead of inside onPostCreate.
		handler.post(delayedAdLoad);
	}

	@Override
	protected void onDestroy()
	{
		// Drops a post that has not run yet, so the callback never reaches a destroyed screen.
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/**
	 * Sets the content view. Subclasses call setContentView(layout) here.
	 */
	protected void setContentView()
	{
	}

	protected void setToolbarTitle(int resId)
	{
		// When no action bar exists, the activity title is set instead.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setTitle(resId);
		}
		else
		{
			setTitle(resId);
		}
	}

	/**
	 * Adds the items all screens share to menu (there are none); subclasses call it last from
	 * onCreateOptionsMenu(Menu).
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag)
	{
		// Always true, which the caller's onCreateOptionsMenu can return so the menu is displayed.
		return true;
	}

	/**
	 * Up goes to the first parent screen that loads, or closes this one.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			// Uses the same lookup as ParentChecker, so Up goes where reachability was judged.
			Class<?> parentClass = ParentChecker.findParentClass(getParentClassNamesArray());
			if (parentClass != null)
			{
				Intent intent = new Intent(this, parentClass);
				// If the parent is already in the task, the screens above it are closed and it is
				// brought forward instead of stacked again.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			// Finishes in both cases, so with no parent Up just closes this screen.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called on the main thread after onCreate, when ads may load.
	 */
	public void onDelayedAdLoad()
	{
	}

	/**
	 * Class names of the screens Up leads to.
	 */
	public String[] getParentClassNamesArray()
	{
		// A new empty array on each call, so findParentClass finds nothing.
		return new String[0];
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isParentReachable()
	{
		return false;
	}

	protected boolean isToolbarEnabled()
	{
		return false;
	}

	protected String getActivityTypeForAnalytics()
	{
		return "";
	}

	protected String getActivityTitleForAnalytics()
	{
		return "";
	}

	/**
	 * swatchColor is the background for panels that match the toolbar, textColor the colour for
	 * icons and text on it; 0xffffffff means none.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
	}

	/**
	 * Hook the track-info helpers call after removing the loading dialog; a screen that keeps a
	 * pending fetch clears it here. Does nothing here.
	 */
	void clearPendingTrackInfo()
	{
	}

	/**
	 * Hook the track-info helpers call once the track-info fields are set. Does nothing here: the
	 * dialog fills its views in onPrepareDialog.
	 */
	void updateTrackInfoViews()
	{
	}

	/**
	 * Hook the track-info helpers call before showing the track-info dialog. Does nothing here.
	 */
	void prepareTrackInfoDialog()
	{
	}
}
