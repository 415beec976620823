/*
 * Shows and removes on-screen feedback: DialogEx dialogs, progress popups, a shared top banner,
 * toasts, and views laid over an activity's content frame. The dialog overloads fill in defaults
 * and end in popupDialog or popupViewDialog, which first dismiss whatever sCurrentDaialog holds,
 * so one dialog at a time is tracked here. The banner path reuses one TopMessage view and one
 * Timer, cancelling the pending removal task whenever a new message arrives. Work that touches
 * views goes through runOnUiThread, which runs inline on the main thread and posts to a
 * main-looper Handler otherwise. The in-content methods add views to android.R.id.content,
 * optionally inside a dimming ModalView, and removeContentView takes them off again.
 */
package com.privetix.happycam.infrastructure.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privetix.happycam.R;
import com.privetix.happycam.application.App;
import com.privetix.happycam.infrastructure.utils.StringUtil;
import com.privetix.happycam.presentation.activitys.BaseActivity;
import com.privetix.happycam.presentation.dialog.DialogEx;
import com.privetix.happycam.presentation.dialog.DialogEx.ICloseHandler;
import com.privetix.happycam.presentation.dialog.DialogEx.IOnViewCreated;
import com.privetix.happycam.presentation.popup.PopupProgress;
import com.privetix.happycam.presentation.popup.TopMessage;

import java.util.Timer;
import java.util.TimerTask;

public class UIHelper {

	/**
	 * Dialog last opened by popupDialog or popupViewDialog; each new open dismisses it first, and
	 * removePopupDialog dismisses and clears it.
	 */
	private static DialogEx sCurrentDaialog;
	/**
	 * Read once at class load, so App.getApp() must already return the application before UIHelper
	 * is first used.
	 */
	private static App sApp = App.getApp();
	/**
	 * Bound to the main looper, so anything posted here runs on the UI thread whatever thread
	 * posted it.
	 */
	private static Handler handler_ = new Handler(Looper.getMainLooper());
	/**
	 * One banner view shared by the three showTop*Message methods; it is built with the
	 * application context rather than an activity.
	 */
	private static TopMessage topMessage = new TopMessage(sApp, null);
	/**
	 * Created on the first banner and reused afterwards; sTimerTask is the pending removal for the
	 * banner now showing.
	 */
	private static Timer sTimer;
	private static TimerTask sTimerTask;
	
	public static DialogEx popupTipDialog(String message, ICloseHandler pCallback) {
		return popupTipDialog(message, pCallback, null);
	}

	public static DialogEx popupTipDialog(String message, ICloseHandler pCallback, IOnViewCreated pOnViewCreated) {
		return popupTipDialog(sApp.getApplicationContext().getResources()
				.getString(R.string.dialog_tip), message, pCallback, pOnViewCreated);
	}
	
	public static DialogEx popupTipDialog(String title, String message, ICloseHandler pCallback, IOnViewCreated pOnViewCreated) {
		return popupTipDialog(title, message, null, pCallback, pOnViewCreated);
	}

	public static DialogEx popupTipDialog(String title, String message, String label, ICloseHandler pCallback, IOnViewCreated pOnViewCreated) {
		return popupTipDialog(title, message, label, pCallback, pOnViewCreated, 0);
	}

	/**
	 * labels stays null when label is null or empty, leaving the button text to DialogEx.
	 */
	public static DialogEx popupTipDialog(String title, String message, String label, ICloseHandler pCallback, IOnViewCreated pOnViewCreated, int contentViewResId) {
		String[] labels = null;
		if (!StringUtil.isEmptyOrNull(label)) {
			labels = new String[] { label };
		}
		
		// closeNum 1 asks for a single button; the confirm overloads pass 2.
		return popupDialog(title, message, 1, labels, pCallback, pOnViewCreated, contentViewResId);
	}
	
	public static DialogEx popupConfirmDialog(String message,
			ICloseHandler pCallback) {
		return popupConfirmDialog(message, pCallback, null);
	}

	public static DialogEx popupConfirmDialog(String message,
			ICloseHandler pCallback, IOnViewCreated pOnViewCreated) {
		return popupConfirmDialog(sApp.getApplicationContext().getResources()
				.getString(R.string.dialog_tip), message, pCallback,
				pOnViewCreated, 0);
	}

	public static DialogEx popupConfirmDialog(String message,
			ICloseHandler pCallback, IOnViewCreated pOnViewCreated, int contentViewResId) {
		return popupConfirmDialog(sApp.getApplicationContext().getResources()
				.getString(R.string.dialog_tip), message, pCallback,
				pOnViewCreated, contentViewResId);
	}

	public static DialogEx popupConfirmDialog(String title, String message,
			ICloseHandler pCallback, IOnViewCreated pOnViewCreated) {
		return popupConfirmDialog(title, message, pCallback, pOnViewCreated, 0);
	}
	
	public static DialogEx popupConfirmDialog(String title, String message,
			ICloseHandler pCallback, IOnViewCreated pOnViewCreated, int contentViewResId) {
		return popupConfirmDialog(title, message, null, pCallback, pOnViewCreated, contentViewResId);
	}
	
	public static DialogEx popupConfirmDialog(String title, String message,
			String[] labels, ICloseHandler pCallback, IOnViewCreated pOnViewCreated) {
		return popupConfirmDialog(title, message, labels, pCallback, pOnViewCreated, 0);
	}

	public static DialogEx popupConfirmDialog(String title, String message,
			String[] labels, ICloseHandler pCallback, IOnViewCreated pOnViewCreated, int contentViewResId) {
		return popupDialog(title, message, 2, labels, pCallback, pOnViewCreated, contentViewResId);
	}

	/**
	 * Example: popupTipDialog("Saved", cb) arrives here with the dialog_tip title, null labels,
	 * closeNum 1 and resource id 0, so the layout falls back to dialog_view. A null title is
	 * replaced, but an empty one is kept. Any dialog already tracked is dismissed before the new
	 * one is built and shown with the tag "dialog".
	 */
	public static DialogEx popupDialog(String title, String message, int closeNum, String[] labels, ICloseHandler pCallback, IOnViewCreated pOnViewCreated, int contentViewResId) {
		UIHelper.removePopupDialog();

		if (title == null) {
			title = sApp.getApplicationContext().getString(R.string.dialog_tip);
		}
		
		if (contentViewResId <= 0) {
			contentViewResId = R.layout.dialog_view;
		}
		
		sCurrentDaialog = DialogEx.builder()
				.arg(DialogEx.ARG_LAYOUT_RES_ID, contentViewResId)
				.arg(DialogEx.ARG_TITLE, title)
				.arg(DialogEx.ARG_MESSAGE, message)
				.arg(DialogEx.ARG_BUTTON_NUM, closeNum)
				.arg(DialogEx.ARG_BUTTON_LABELS, labels)
				.build();
		sCurrentDaialog.setOnViewCreated(pOnViewCreated);
		sCurrentDaialog.setOnCloseHandler(pCallback).show("dialog");

		return sCurrentDaialog;			
	}

	public static DialogEx updateProgressDialog(String text, boolean cancelOnOutSideClick, boolean cancelOnBack, ICloseHandler pICloseHandler) {
		return updateProgressDialog(text, false, cancelOnOutSideClick, cancelOnBack, pICloseHandler);
	}
	
	/**
	 * Reuses the open dialog only when its popup view is a PopupProgress: the text is updated on
	 * the UI thread and the cancel flags and close handler are replaced, even with a null handler.
	 * The reuse path can turn a transparent background on but never off. Any other case opens a
	 * new progress dialog.
	 */
	public static DialogEx updateProgressDialog(final String text, final boolean backgroundTransparent, boolean cancelOnOutSideClick, boolean cancelOnBack, ICloseHandler pICloseHandler) {
		if (sCurrentDaialog != null && sCurrentDaialog.getPopupView() instanceof PopupProgress) {
			final PopupProgress p = (PopupProgress)sCurrentDaialog.getPopupView();
			
			UIHelper.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					p.setText(text);
					if (backgroundTransparent) {
						p.setBackroundTransparent();
					}
				}
			});
			
			sCurrentDaialog.setCancelOnOutSideClick(cancelOnOutSideClick)
			.setDialogCancelable(cancelOnBack)
			.setOnCloseHandler(pICloseHandler);				
		} else {
			// A non-progress dialog held here is dismissed inside popupViewDialog before the
			// progress dialog replaces it.
			sCurrentDaialog = popupProgressDialog(text, backgroundTransparent, cancelOnOutSideClick, cancelOnBack, pICloseHandler);
		}
		
		return sCurrentDaialog;
	}
	
	/**
	 * Called on the main thread, the text is set before the dialog is shown; from a background
	 * thread the setText is posted and may land after show.
	 */
	public static DialogEx popupProgressDialog(final String text, final boolean backgroundTransparent, boolean cancelOnOutSideClick, boolean cancelOnBack, ICloseHandler pICloseHandler) {
		final PopupProgress p = new PopupProgress(sApp, null);
		
		UIHelper.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				p.setText(text);
				if (backgroundTransparent) {
					p.setBackroundTransparent();
				}
			}
		});
		sCurrentDaialog = UIHelper.popupViewDialog(p, cancelOnOutSideClick, cancelOnBack, pICloseHandler);
		
		return sCurrentDaialog;
	}
	
	public static DialogEx popupProgressDialog(String text, boolean cancelOnOutSideClick, boolean cancelOnBack, ICloseHandler pICloseHandler) {
		return popupProgressDialog(text, false, cancelOnOutSideClick, cancelOnBack, pICloseHandler);
	}
	
	/**
	 * Nulling the field makes a second call a no-op instead of dismissing the same dialog again.
	 */
	public static void removePopupDialog() {
		if (sCurrentDaialog != null) {
			sCurrentDaialog.dismiss();
			sCurrentDaialog = null;
		}
	}
	
	/**
	 * Unlike the overload below, no close handler is set on this dialog.
	 */
	public static DialogEx popupViewDialog(View popupView, boolean cancelOnOutSideClick, boolean cancelOnBack, int x, int y, int width, int height) {
		removePopupDialog();
		
		sCurrentDaialog = DialogEx.builder().build()
				.setCancelOnOutSideClick(cancelOnOutSideClick)
				.setDialogCancelable(cancelOnBack)
				.setPopupView(popupView);
				
		sCurrentDaialog.show("dialog");
		
		return sCurrentDaialog;
	}
	
	public static DialogEx popupViewDialog(View popupView, boolean cancelOnOutSideClick, boolean cancelOnBack, ICloseHandler pICloseHandler) {
		removePopupDialog();
		
		sCurrentDaialog = DialogEx.builder().build();
		sCurrentDaialog.setCancelOnOutSideClick(cancelOnOutSideClick)
				.setDialogCancelable(cancelOnBack)
				.setPopupView(popupView)
				.setOnCloseHandler(pICloseHandler);
				
		sCurrentDaialog.show("dialog");
			
		return sCurrentDaialog;
	}	
	
	/**
	 * The banner's style and text are set and it is re-attached on the UI thread, so these methods
	 * can be called from any thread.
	 */
	public static void showTopTipMessage(Activity activity, final String message) {
		UIHelper.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				topMessage.setTip(message);
				popupTopMessage(activity);
			}
		});
	}
	
	public static void showTopWornMessage(Activity activity, final String message) {
		UIHelper.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				topMessage.setWorn(message);
				popupTopMessage(activity);
			}
		});
	}
	
	public static void showTopErrorMessage(Activity activity, final String message) {
		UIHelper.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				topMessage.setError(message);
				popupTopMessage(activity);
			}
		});
	}
	
	/**
	 * Order matters: the old removal task is cancelled, the banner is detached from any parent,
	 * possibly another activity's, and only then re-added, since a View with a parent cannot be
	 * added again. The new task is scheduled after the view is attached.
	 */
	private static void popupTopMessage(Activity activity) {
		if (sTimer == null) {
			sTimer = new Timer();
		}
		
		if (sTimerTask != null) {
			// A task that has already fired has posted its removal; that runnable sees sTimerTask
			// changed and returns without touching the new banner.
			sTimerTask.cancel();
		}
		
		removeTopMessage();
		sTimerTask = new TimerTask() {
			
			@Override
			public void run() {
				// TimerTask runs on the Timer's own thread, so the view removal is posted to the
				// main thread, where it only acts if no newer message has replaced this task.
				final TimerTask task = this;
				UIHelper.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (sTimerTask != task) {
							return;
						}
						removeTopMessage();
						sTimerTask = null;
					}
				});
			}
		};
		
		// Full width and wrap-content height with no gravity set, so FrameLayout places the banner
		// at the top of the content.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT); 
		
		// Non-modal, so touches still reach the screen; this runs on the UI thread, so the view is
		// added inline before the timer starts.
		popupViewInContent(activity, topMessage, params, false);
		
		// the top message is removed again after 3 seconds
		sTimer.schedule(sTimerTask, 3000);
	}
	
	/**
	 * A no-op when the banner is not attached to any parent.
	 */
	private static void removeTopMessage() {
		ViewGroup parent = (ViewGroup)topMessage.getParent();
		if (parent != null) {
			parent.removeView(topMessage);
		}
	}
	
	/**
	 * Uses the application context, so the toast does not depend on any activity being alive.
	 */
	public static void toast(final CharSequence message){
		UIHelper.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(sApp, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * On the main thread the runnable finishes before this returns; from any other thread it is
	 * queued and runs later in post order.
	 */
	public static void runOnUiThread(Runnable runnable) {
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			runnable.run();
		} else {
			handler_.post(runnable);
		}
	}

	/**
	 * Always posts, even from the main thread; delay is in milliseconds.
	 */
	public static void runOnUiThread(Runnable runnable, long delay) {
		handler_.postDelayed(runnable, delay);
	}

	/**
	 * Scratch objects reused by every inViewBounds call instead of allocating per call.
	 */
	private static Rect outRect = new Rect();
	private static int[] location = new int[2];

	/**
	 * The drawing rect is in the view's own coordinates; shifting it by the screen location gives
	 * a screen-space rect, so x and y must be screen coordinates. Example: a 50x40 view at screen
	 * (100,200) gives (100,200,150,240); (120,230) is inside, while (150,230) is outside because
	 * Rect.contains excludes the right and bottom edges.
	 */
	public static boolean inViewBounds(View view, int x, int y) {
		view.getDrawingRect(outRect);
		view.getLocationOnScreen(location);
		outRect.offset(location[0], location[1]);
		return outRect.contains(x, y);
	}
	
	/**
	 * The view is returned whether or not it could be attached, since the result of
	 * popupViewInContent is not checked.
	 */
	public static View popupProgressBarInContext(Activity activity, final String text,
			boolean modal) {
		final PopupProgress p = new PopupProgress(sApp.getApplicationContext(), null);

		UIHelper.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				p.setText(text);
			}
		});
		
		popupViewInContent(activity, p, modal);
		
		return p;
	}
	
	public static View popupTipInContent(Activity activity, final String message,
			boolean modal){
		return popupTipInContent(activity, message, modal, 0, 0, 0, 0);
	}

	public static View popupTipInContent(final Activity activity, final String message,
			boolean modal, int leftMargin, int rightMargin, int topMargin, int bottomMargin){  
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT); 
		params.gravity = Gravity.CENTER;
		params.leftMargin = leftMargin;
		params.rightMargin = rightMargin;
		params.topMargin = topMargin;
		params.bottomMargin = bottomMargin;
		
		return popupTipInContent(activity, message, params, modal);
	}

	/**
	 * A PopupProgress with its bar hidden serves as a plain text tip.
	 */
	public static View popupTipInContent(final Activity activity, final String message, 
			FrameLayout.LayoutParams params, boolean modal){  
		PopupProgress p = new PopupProgress(sApp.getApplicationContext(), null);
		
		final PopupProgress progress = p;
		UIHelper.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				progress.setText(message);
				progress.setShowProgressBar(false);
			}
		});
		
		// A null return tells the caller the content frame was not found and nothing was added.
		if (!popupViewInContent(activity, p, params, modal)) {
			p = null;
		} 
		
		return p;
	}
	
	/**
	 * Centred, wrap-content placement for callers that pass no layout params.
	 */
	public static boolean popupViewInContent(final Activity activity, final View view,
			boolean modal){
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT); 
		
		params.gravity = Gravity.CENTER;
		return popupViewInContent(activity, view, params, modal);
	}
	
	/**
	 * True means only that the content frame was found; called off the main thread, the view is
	 * added later by a posted runnable. A modal popup sits inside a full-screen ModalView, which
	 * removeContentView(activity, view) later removes as a whole.
	 */
	public static boolean popupViewInContent(final Activity activity, final View view,
			final FrameLayout.LayoutParams params,final boolean modal){
		final FrameLayout contentView = (FrameLayout)activity.findViewById(android.R.id.content); 
		boolean added = false;
		
		if (contentView != null) {  
			UIHelper.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (modal) {
						ModalView modalView = new ModalView(activity);
						FrameLayout.LayoutParams modalParams = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.MATCH_PARENT); 

						contentView.addView(modalView, modalParams);
						modalView.addView(view, params);
					} else {
						contentView.addView(view, params);
					}
				}
			});
			
			added = true;
		}  
		
		return added;
	}
	
	/**
	 * Removes children from the last one down until only index 0 is left, the first view placed in
	 * the content frame. Example: with three children it removes index 2, then index 1.
	 */
	public static void removeContentView(final Activity activity) {
		UIHelper.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				FrameLayout contentView = (FrameLayout)activity.findViewById(android.R.id.content); 
				
				if (contentView != null) {  
					while (contentView.getChildCount() > 1) {
						View view = contentView.getChildAt(contentView.getChildCount() - 1);
						contentView.removeView(view);
					}
				}  
			}
		});
	}

	/**
	 * Runs directly on the calling thread, so it must be called on the main thread. For a modal
	 * popup the ModalView backdrop is removed, taking the popup with it; nothing happens when the
	 * view has no parent.
	 */
	public static void removeContentView(Activity activity, View view) {
		FrameLayout contentView = (FrameLayout)activity.findViewById(android.R.id.content); 
		
		if (contentView != null) {  
			View parent = (View)view.getParent();
			
			if (parent != null) {
				if (parent instanceof ModalView) {
					contentView.removeView(parent);
				} else {
					contentView.removeView(view);
				}
			}
		}  
	}
	
	public static View popupTipDialogInContent(Activity context, String message, boolean modal, ICloseHandler pCloseHandler){
		return popupTipDialogInContent(context, null, message, null, modal, pCloseHandler);
	}
	
	public static View popupTipDialogInContent(Activity context, String title, String message, String label, boolean modal, ICloseHandler pCloseHandler){
		// An empty or null label leaves labels null, so the Yes button falls back to R.string.yes.
		String[] labels = StringUtil.isEmptyOrNull(label) ? null : new String[]{label};
		return popupDialogViewInContent(context, title, message, 1, labels, modal, pCloseHandler);
	}
	
	public static View popupConfirmDialogInContent(Activity context, String message, boolean modal, ICloseHandler pCloseHandler){
		return popupConfirmDialogInContent(context, null, message, null, modal, pCloseHandler);
	}
	
	public static View popupConfirmDialogInContent(Activity context, String title, String message, String[] labels, boolean modal, ICloseHandler pCloseHandler){
		return popupDialogViewInContent(context, title, message, 2, labels, modal, pCloseHandler);
	}

	/**
	 * Inflates dialog_view with no parent and records it in BaseActivity.popupView while it is
	 * shown. btnNum below 1 hides Yes and below 2 hides No; missing labels fall back to the yes
	 * and no strings. Example: btnNum 1 with labels ["OK"] shows a single OK button.
	 */
	public static View popupDialogViewInContent(final Activity context, final String title, final String message, int btnNum, 
			String[] btnLabels, boolean modal, final ICloseHandler pCloseHandler) {
		final BaseActivity activity = (context instanceof BaseActivity ? (BaseActivity)context : null);
		final View view = LayoutInflater.from(context).inflate(R.layout.dialog_view, null);
		
		if (activity != null) {
			activity.popupView = view;
		}
		
		// dialog_view must contain dialog_message, dialog_yes and dialog_no, since the lookups are
		// used without null checks.
		TextView messageLabel = (TextView)view.findViewById(R.id.dialog_message);
		messageLabel.setText(message);
		
		Button yesBtn = (Button)view.findViewById(R.id.dialog_yes);
		
		if (btnNum < 1) {
			yesBtn.setVisibility(View.GONE);
		}
		
		if (btnLabels != null && btnLabels.length > 0) {
			yesBtn.setText(btnLabels[0]);
		} else {
			yesBtn.setText(context.getString(R.string.yes));
		}

		yesBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A handler returning true keeps the popup on screen; with no handler the popup
				// always closes.
				boolean stayFlag = false;
				if (pCloseHandler != null) {
					stayFlag = pCloseHandler.onClose(DialogEx.CloseButton.YES);
				}
				
				// Clearing popupView keeps BaseActivity from pointing at a view no longer on
				// screen.
				if (!stayFlag) {
					removeContentView(context, view);
					
					if (activity != null) {
						activity.popupView = null;
					}
				}
			}
		});
		
		Button noBtn = (Button)view.findViewById(R.id.dialog_no);
		
		if (btnLabels != null && btnLabels.length > 1) {
			noBtn.setText(btnLabels[1]);
		} else {
			noBtn.setText(context.getString(R.string.no));
		}
		
		if (btnNum < 2) {
			noBtn.setVisibility(View.GONE);
		}
		
		noBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean stayFlag = false;
				if (pCloseHandler != null) {
					stayFlag = pCloseHandler.onClose(DialogEx.CloseButton.NO);
				}
				
				if (!stayFlag) {
					removeContentView(context, view);
					
					if (activity != null) {
						activity.popupView = null;
					}
				}
			}
		});
		
		// The view is returned even if the content frame was missing and nothing was attached.
		popupViewInContent(context, view, modal);
		
		return view;
	}
	
	// Dimmed backdrop that swallows touches behind a modal popup
	private static class ModalView extends FrameLayout {

		/**
		 * 0x99000000 is black at alpha 0x99 (153 of 255, about 60 percent); being clickable, it
		 * consumes touches that would otherwise reach the views underneath.
		 */
		public ModalView(Context context) {
			super(context);

			setBackgroundColor(0x99000000);
			setClickable(true);
		}
	}

}
