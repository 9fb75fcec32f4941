/*
 * Lays out a subclass's view inside a shared container and adapts it to the device size.
 * onCreateView inflates the shared layout and inserts the view from getSubView();
 * onActivityCreated then finds the containers and either turns the content into a fixed-size
 * dialog on big tablets or sets up the activity action bar elsewhere. Subclasses must set
 * actionbarTitleResource and shouldDarkenBackground in onCreate, which runs before both callbacks
 * read them. Orientation locks are posted on the default EventBus for small tablets, and
 * onDestroyView posts the matching unlock unless isAttachingAnother is set.
 */
package com.synetro.android.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synetro.android.R;
import com.synetro.android.events.CheckShowInviteNowDialogEvent;
import com.synetro.android.events.LockOrientationEvent;
import com.synetro.android.utils.Utils;

import de.greenrobot.event.EventBus;

public class TabletFragment extends Fragment {

	/**
	 * Sizes are in dp and are scaled by the factor from Utils.getNumberPxInDp; with a factor of
	 * 2.0 the dialog becomes 1080 by 1200 pixels.
	 */
	protected static final int DIALOG_HEIGHT = 600;
	protected static final int DIALOG_WIDTH = 540;
	/**
	 * Static, so every instance shares it; onAttach reassigns it each time, and onDestroyView
	 * still reads it after the view is gone.
	 */
	protected static Resources resources;
	protected Context context;
	protected int actionbarTitleResource; // set this in onCreate
	protected boolean shouldDarkenBackground; // set this in onCreate
	protected ViewGroup dialogActionbarContainer;
	/**
	 * A subclass that sets this true before onActivityCreated gets the background darkened at once
	 * instead of after the 300 ms delay.
	 */
	protected boolean hasDarkened; // is the background currently darkened
	/**
	 * onResume clears this, so a subclass must set it after resuming and before its view is
	 * destroyed for onDestroyView to skip its cleanup.
	 */
	protected boolean isAttachingAnother; // used to determine whether resume
											// will include attaching another
											// fragment
	protected EventBus eventBus = EventBus.getDefault();

	private View childFragmentContainer;
	private boolean hasSetupActionbarOnce = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for inflating the action bar view and for the dp-to-pixel conversion.
		context = activity;
		resources = getResources();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The container is passed only for layout parameters; the fragment manager attaches the
		// returned view itself.
		View v = inflater.inflate(R.layout.fragment_tablet, container, false);

		ViewGroup childFragmentContainer = (ViewGroup) v.findViewById(R.id.child_fragment_container);

		// getSubView is called once for each view creation, so a subclass builds a new view on
		// every call.
		childFragmentContainer.addView(getSubView());

		return v;
	}

	// to be overridden by subclasses
	protected View getSubView() {
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// This runs here and not in onCreateView because initializeViews needs getView(), which
		// returns a view only after onCreateView has returned.
		setupUI();
	}

	private void setupUI() {
		initializeViews();

		checkShouldSetupTabletUI(childFragmentContainer, dialogActionbarContainer);
	}

	private void initializeViews() {
		View v = getView();
		childFragmentContainer = v.findViewById(R.id.child_fragment_container);
		// This may be null if the layout lacks the view; checkShouldSetupTabletUI tests for that
		// before using it.
		dialogActionbarContainer = (ViewGroup) v.findViewById(R.id.dialog_actionbar_container);
	}

	/**
	 * Big tablets get the dialog sizing, the title, the darkening and the setupTabletUI hook,
	 * while other devices get only the activity action bar. The small-tablet lock is checked
	 * separately, so a device flagged as both big and small gets both behaviours.
	 */
	protected void checkShouldSetupTabletUI(View childFragmentContainer, View dialogActionbarContainer) {
		if (resources.getBoolean(R.bool.isBigTablet)) {
			double pxInDp = Utils.getNumberPxInDp(context);
			int height = (int) (DIALOG_HEIGHT * pxInDp);
			int width = (int) (DIALOG_WIDTH * pxInDp);

			// Layout params are changed in place and set back so the container measures again at
			// the new size.
			ViewGroup.LayoutParams lp = childFragmentContainer.getLayoutParams();
			lp.height = height;
			lp.width = width;
			childFragmentContainer.setLayoutParams(lp);

			if (dialogActionbarContainer != null) {
				dialogActionbarContainer.setVisibility(View.VISIBLE);
				// Zero means no title resource was set, so the title view keeps its layout text.
				if (actionbarTitleResource > 0) {
					TextView dialogActionbarTitle = (TextView) dialogActionbarContainer.findViewById(R.id.dialog_actionbar_title);
					dialogActionbarTitle.setText(actionbarTitleResource);
				}
			}

			// Three cases darken: wanted and not yet done (delayed), wanted and already done
			// (immediate), and not wanted but already flagged (immediate).
			if (shouldDarkenBackground) {
				if (!hasDarkened) {
					// A Handler made with no arguments posts to the current thread's looper, which
					// here is the main thread, so the delayed task touches the view on the UI
					// thread.
					Handler handler = new Handler();
					// darken after a short delay
					handler.postDelayed(darkenBackgroundTask, 300);
				} else {
					darkenBackground();
				}
			} else {
				if (hasDarkened) {
					darkenBackground();
				}
			}

			// give subclasses a chance to setup tablet-specific UI
			setupTabletUI();
		} else {
			// This path calls getString(actionbarTitleResource), so subclasses shown on these
			// devices need a real title resource.
			setupActionbar();
		}

		if (resources.getBoolean(R.bool.isSmallTablet)) {
			// Small tablets lock orientation here; the lock is released in onDestroyView.
			eventBus.post(new LockOrientationEvent(true));
		}
	}

	protected void setupTabletUI() {
		// to be overridden by subclasses
	}

	/**
	 * Kept in a field so the same Runnable object is the one posted to the Handler.
	 */
	Runnable darkenBackgroundTask = new Runnable() {

		@Override
		public void run() {
			darkenBackground();
		}
	};

	private void darkenBackground() {
		// The delayed task can run after the view is destroyed; the flag is still set so later
		// checks treat the background as darkened.
		if (getView() != null) {
			getView().setBackgroundResource(R.color.transparent_black);
		}

		hasDarkened = true;
	}

	protected void setupActionbar() {
		setupActionbar(resources.getString(actionbarTitleResource));
	}

	protected void setupActionbar(String actionbarTitleText) {
		// Needed so the fragment receives onCreateOptionsMenu, where subclasses can change the
		// menu.
		setHasOptionsMenu(true);
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setBackgroundDrawable(resources.getDrawable(R.drawable.ab_background));
		// Inflated with no parent because the action bar takes the view through setCustomView.
		View v = LayoutInflater.from(context).inflate(R.layout.actionbar_cluster_detail, null);
		TextView actionbarTitle = (TextView) v.findViewById(R.id.actionbar_title);
		actionbarTitle.setText(actionbarTitleText);
		actionbarTitle.setAlpha(1f);
		actionBar.setCustomView(v);
	}

	@Override
	public void onResume() {
		// The flag is cleared before super.onResume so any code that super.onResume reaches sees
		// the reset value.
		isAttachingAnother = false;
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// don't toggle the view if a fragment is replacing this one
		if (!isAttachingAnother && shouldDarkenBackground && getView() != null) {
			// The background reset, the unlock and the invite check happen only when the fragment
			// is leaving and not being replaced.
			getView().setBackgroundResource(android.R.color.transparent);
			eventBus.post(new LockOrientationEvent(false));

			// SelectPhotosFragment is left out of the invite-dialog check.
			if (!(this instanceof SelectPhotosFragment)) {
				eventBus.post(new CheckShowInviteNowDialogEvent());
			}
		} else if (!isAttachingAnother && resources.getBoolean(R.bool.isSmallTablet)) {
			// The small tablet's lock is released whether or not the background darkened.
			eventBus.post(new LockOrientationEvent(false));
		}
		// super.onDestroyView comes last, so getView() above still returns the view being torn
		// down.
		super.onDestroyView();
	}
}
