package com.synetro.android.fragments;

import android.app.ActionBar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synetro.android.R;

/**
 * Base of the settings screens that edit and then confirm: once the user changes something,
 * showDoneCancel() puts Done and Cancel buttons in the action bar (in the dialog's own bar on big
 * tablets), and a tap on them calls onActionBarDoneClicked / onActionBarCancelClicked. The base
 * hooks put the bar back as it was; a subclass that keeps the screen open (e.g. while a save is
 * retried) leaves the buttons by not calling them.
 */
public class SettingsBaseFragment extends TabletFragment {

	private static final String DONE = "Done";

	private boolean isShowingDoneCancel;
	private View doneCancelView;
	// What the phone action bar showed before Done/Cancel replaced it
	private View previousCustomView;
	private int previousDisplayOptions;

	/**
	 * Shows Done and Cancel; does nothing when they are already shown.
	 */
	protected void showDoneCancel() {
		if (isShowingDoneCancel || getActivity() == null) {
			return;
		}

		if (resources.getBoolean(R.bool.isBigTablet) && dialogActionbarContainer != null) {
			doneCancelView = createDoneCancelView(LinearLayout.LayoutParams.WRAP_CONTENT);
			dialogActionbarContainer.addView(doneCancelView);
		} else {
			ActionBar actionBar = getActivity().getActionBar();
			if (actionBar == null) {
				return;
			}
			previousCustomView = actionBar.getCustomView();
			previousDisplayOptions = actionBar.getDisplayOptions();
			doneCancelView = createDoneCancelView(LinearLayout.LayoutParams.MATCH_PARENT);
			actionBar.setCustomView(doneCancelView, new ActionBar.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		}
		isShowingDoneCancel = true;
	}

	/**
	 * Removes Done and Cancel and brings back what the bar showed before.
	 */
	private void hideDoneCancel() {
		if (!isShowingDoneCancel) {
			return;
		}
		isShowingDoneCancel = false;

		if (dialogActionbarContainer != null && doneCancelView.getParent() == dialogActionbarContainer) {
			dialogActionbarContainer.removeView(doneCancelView);
		} else if (getActivity() != null) {
			ActionBar actionBar = getActivity().getActionBar();
			// Only while the bar still shows our buttons: another screen may have set it up since
			if (actionBar != null && actionBar.getCustomView() == doneCancelView) {
				actionBar.setCustomView(previousCustomView);
				actionBar.setDisplayOptions(previousDisplayOptions);
			}
		}
		doneCancelView = null;
		previousCustomView = null;
	}

	private View createDoneCancelView(int width) {
		LinearLayout bar = new LinearLayout(context);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));

		TextView cancel = createBarButton(resources.getString(R.string.cancel), width);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onActionBarCancelClicked();
			}
		});

		TextView done = createBarButton(DONE, width);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onActionBarDoneClicked();
			}
		});

		bar.addView(cancel);
		bar.addView(done);
		return bar;
	}

	/**
	 * A flat white text button; on a full-width bar the two buttons share it equally.
	 */
	private TextView createBarButton(String text, int barWidth) {
		TextView button = new TextView(context);
		boolean fill = barWidth == LinearLayout.LayoutParams.MATCH_PARENT;
		button.setLayoutParams(new LinearLayout.LayoutParams(
				fill ? 0 : LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, fill ? 1f : 0f));
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, resources.getDisplayMetrics());
		button.setPadding(padding, 0, padding, 0);
		button.setGravity(Gravity.CENTER);
		button.setText(text);
		button.setTextColor(resources.getColor(R.color.White));
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		button.setClickable(true);
		return button;
	}

	/**
	 * Done was tapped. Subclasses save here; this base puts the bar back as it was.
	 */
	protected void onActionBarDoneClicked() {
		hideDoneCancel();
	}

	/**
	 * Cancel was tapped. Subclasses drop the edits here; this base puts the bar back as it was.
	 */
	protected void onActionBarCancelClicked() {
		hideDoneCancel();
	}

	@Override
	public void onDestroyView() {
		hideDoneCancel();
		super.onDestroyView();
	}
}
