/*
 * A DialogFragment that shows either a custom layout or a platform AlertDialog, configured through
 * a Bundle built by builder() and read in onCreate. onCreate resolves button labels, title,
 * message and which layout to use; onCreateDialog and onCreateView then apply the same test,
 * layoutResId or layoutView, to choose between a bare themed Dialog filled with the inflated view
 * and an AlertDialog with its own buttons. Button clicks and detaching are reported to an
 * ICloseHandler, whose return value keeps a custom-layout dialog open. Setters such as
 * setSysDefaultDialog and setPopupView are read in onCreate, so they take effect only when called
 * before the dialog is shown.
 */
package com.privetix.happycam.presentation.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.privetix.happycam.R;
import com.privetix.happycam.application.App;
import com.privetix.happycam.infrastructure.builder.FragmentBuilder;
import com.privetix.happycam.presentation.activitys.BaseActivity;

public class DialogEx extends DialogFragment {
    public static final String ARG_LAYOUT_RES_ID = "layoutResId";
    /**
     * 0 means no layout resource; onCreate replaces it with the default layout unless a system
     * dialog or popup view was requested.
     */
    private int layoutResId = 0;
    private View layoutView;
    /**
     * 0 hides all buttons; in a custom layout 1 hides the No button; in a system dialog 1 to 3 add
     * that many buttons, and other values add none.
     */
    private int closeButtonNum;
    private String[] closeButtonLabels;    
    public static final String ARG_BUTTON_NUM = "closeButtonNum";
    public static final String ARG_BUTTON_LABELS = "closeButtonLabels";
    private boolean cancelOnOutSideClick = true;
    /**
     * Set by setSysDefaultDialog; onCreate reads it, so it must be set before show.
     */
    private boolean userSysDiloag;
    /**
     * In a custom layout, returning true from onClose keeps the dialog open; the return value is
     * ignored for system dialog buttons and for CLOSE.
     */
    public static interface ICloseHandler {
        boolean  onClose(CloseButton button);
    }
    
    public static enum CloseButton{
        YES,NO,CANCEL,CLOSE
    }

    private int iconResId;
    public static final String ARG_ICON_RES = "iconResId";

    private String title;
    public static final String ARG_TITLE = "title";

    private int titleResId;
    public static final String ARG_TITLE_RES = "titleResId";

    private String message;
    public static final String ARG_MESSAGE = "message";

    private int messageResId;
    public static final String ARG_MESSAGE_RES = "messageResId";
    ViewGroup dialogBtnBox;
    TextView messageView;
    TextView titleView;
    String noLabel;
    String yesLabel;
    String cancelLabel;
    Button btnYes;
    Button btnNo;
    ICloseHandler mICloseHandler;

    
    /**
     * Taken at construction; show(String) uses it to find the activity to attach to.
     */
    App app = App.getApp();   
    
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Resources resources_ = getActivity().getResources();
        noLabel = resources_.getString(R.string.no);
        yesLabel = resources_.getString(R.string.yes);
        cancelLabel = resources_.getString(R.string.cancel);

        layoutResId = getArguments().getInt(ARG_LAYOUT_RES_ID, 0);
        // With no arguments and no setters the default dialog_view layout is used; after
        // setSysDefaultDialog the id stays 0 and the AlertDialog path is taken.
        if(layoutResId==0 && !userSysDiloag && layoutView==null){
        	layoutResId = R.layout.dialog_view;
        }
        
        closeButtonNum = getArguments().getInt(ARG_BUTTON_NUM, 0);
        closeButtonLabels = getArguments().getStringArray(ARG_BUTTON_LABELS);
        // Labels are padded to three from the defaults: ["OK"] becomes ["OK", no, cancel]; arrays
        // of three or more are kept as given.
        if (closeButtonLabels == null || closeButtonLabels.length == 0) {
            closeButtonLabels = new String[] {
                    yesLabel,
                    noLabel,
                    cancelLabel
            };
        }else{
            if(closeButtonLabels.length==1){
                closeButtonLabels = new String[] {
                    closeButtonLabels[0],
                    noLabel,
                    cancelLabel
                };
            }else if(closeButtonLabels.length==2){
                closeButtonLabels = new String[] {
                        closeButtonLabels[0],
                        closeButtonLabels[1],
                        cancelLabel
                    };
            }
        }

        iconResId = getArguments().getInt(ARG_ICON_RES, 0);

        title = getArguments().getString(ARG_TITLE);
        // The current field value is the default, so setTipTitle and its siblings called before
        // show survive unless ARG_TITLE_RES is in the arguments.
        titleResId = getArguments().getInt(ARG_TITLE_RES, titleResId);

        message = getArguments().getString(ARG_MESSAGE);
        messageResId = getArguments().getInt(ARG_MESSAGE_RES, messageResId);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View hasViews = null;
        // A layout resource wins over a popup view, and the inflated view replaces layoutView so
        // getPopupView returns it; returning null for a system dialog lets the AlertDialog supply
        // its own content.
        if (layoutResId != 0 || layoutView != null) {
            if (layoutResId != 0) {
                hasViews = inflater.inflate(layoutResId, container, false);
                layoutView = hasViews;
            } else if (layoutView != null) {
                hasViews = layoutView;
            }
            if (hasViews != null) {
                injectView(hasViews);
            }
        }
        return hasViews;
    }

    private IOnViewCreated mOnViewCreated;

    public static interface IOnViewCreated {
        void onViewCreated(DialogEx fragment);
    }

    public void setOnViewCreated(IOnViewCreated pOnViewCreated) {
        mOnViewCreated = pOnViewCreated;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Lets the caller reach the finished views, for example through getPopupView, once they
        // exist.
        if (mOnViewCreated != null) {
            mOnViewCreated.onViewCreated(this);
        }
    }

    private void injectView(View hasViews) {
        // Any id missing from the layout leaves its field null, and later steps skip it.
        dialogBtnBox = (ViewGroup) hasViews.findViewById(R.id.dialog_btn_box);
        messageView = (TextView) hasViews.findViewById(R.id.dialog_message);
        titleView = (TextView) hasViews.findViewById(R.id.dialog_title);
        btnYes = (Button) hasViews.findViewById(R.id.dialog_yes);
        btnNo = (Button) hasViews.findViewById(R.id.dialog_no);
        addViewAction();
        afterView();
    }

    private void addViewAction() {
        if (btnYes != null) {
            btnYes.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                	// Dismisses unless the handler asks to stay; with no handler the dialog always
                	// closes.
                	boolean stayFlag = false;
                    if (mICloseHandler != null) {
                        stayFlag = mICloseHandler.onClose(CloseButton.YES);
                    }
                    if(!stayFlag){
                    	dismiss();
                    }   
                }
            });
        }
        if (btnNo != null) {
            btnNo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                	boolean stayFlag = false;
                    if (mICloseHandler != null) {
                        stayFlag = mICloseHandler.onClose(CloseButton.NO);
                    }
                    if(!stayFlag){
                    	dismiss();
                    }   
                }
            });
        }
    }
    
    @Override
    public void onDetach() {	
    	super.onDetach();
    	// Reports CLOSE on every detach, including after a YES or NO dismiss, so a handler can
    	// receive two calls for one dialog.
    	if(mICloseHandler!=null){
            mICloseHandler.onClose(CloseButton.CLOSE);
        }
    }

    private void afterView() {
        if (dialogBtnBox != null) {
            // A value of 2 leaves both buttons as laid out, and values above 2 do the same.
            if (closeButtonNum == 0) {
                dialogBtnBox.setVisibility(View.GONE);
            }else{
            	if (closeButtonNum == 2) {
                    
                }else if (closeButtonNum == 1 && btnNo != null) {
                    btnNo.setVisibility(View.GONE);
                }
            }
        }
        if (titleView != null) {
            // A resource id wins over a string; the message string is parsed with Html.fromHtml,
            // so markup is rendered here but not in the system dialog.
            if (titleResId != 0) {
                titleView.setText(titleResId);
            } else if (title != null) {
                titleView.setText(title);
            }
        }
        if (messageView != null) {
            if (messageResId != 0) {
                messageView.setText(messageResId);
            } else if (message != null) {
                messageView.setText(Html.fromHtml(message));
            }
        }
        if (btnYes != null) {
            // Indexes 0 and 1 always exist because onCreate padded the labels.
            btnYes.setText(closeButtonLabels[0]);
        }
        if (btnNo != null) {
            btnNo.setText(closeButtonLabels[1]);
        }       
    }
    /**
     * Kept so setCancelOnOutSideClick can update a dialog that already exists.
     */
    private Dialog dialog;

    @Override
    @SuppressLint("NewApi")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog retDialog = null;
        // Same test as onCreateView: a custom layout gets a bare themed Dialog whose content comes
        // from onCreateView; otherwise an AlertDialog is built from the arguments.
        if (layoutResId != 0 || layoutView != null) {
            retDialog = new Dialog(getActivity(),R.style.app_theme_dialog);
            retDialog.setCanceledOnTouchOutside(cancelOnOutSideClick);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.app_theme_dialog);
            if (iconResId != 0) {
                builder.setIcon(iconResId);
            }
            if (titleResId != 0) {
                builder.setTitle(titleResId);
            } else if (title != null) {
                builder.setTitle(title);
            }

            if (messageResId != 0) {
                builder.setMessage(messageResId);
            } else if (message != null) {
                builder.setMessage(message);
            }
            // Buttons map as 1 to positive YES; 2 to positive YES and negative NO; 3 to positive
            // YES, neutral NO and negative CANCEL. AlertDialog buttons dismiss the dialog
            // themselves, whatever the handler returns.
            if (closeButtonNum == 0) {
                // no button
            } else if (closeButtonNum == 1) {
                builder.setPositiveButton(closeButtonLabels[0], new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mICloseHandler != null) {
                            mICloseHandler.onClose(CloseButton.YES);
                        }
                    }
                });
            } else if (closeButtonNum == 2) {
                builder.setPositiveButton(closeButtonLabels[0], new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mICloseHandler != null) {
                            mICloseHandler.onClose(CloseButton.YES);
                        }
                    }
                });
                builder.setNegativeButton(closeButtonLabels[1], new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mICloseHandler != null) {
                            mICloseHandler.onClose(CloseButton.NO);
                        }
                    }
                });
            } else if (closeButtonNum == 3) {
                builder.setPositiveButton(closeButtonLabels[0], new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mICloseHandler != null) {
                            mICloseHandler.onClose(CloseButton.YES);
                        }
                    }
                });
                builder.setNeutralButton(closeButtonLabels[1], new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mICloseHandler != null) {
                            mICloseHandler.onClose(CloseButton.NO);
                        }
                    }
                });
                builder.setNegativeButton(closeButtonLabels[2], new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mICloseHandler != null) {
                            mICloseHandler.onClose(CloseButton.CANCEL);
                        }
                    }
                });
            }
            retDialog = builder.create();
        }
        dialog = retDialog;
        return retDialog;
    }

    public void show(String tag) {
        // Attaches to whichever activity the app reports as current; if there is none, nothing is
        // shown and no error is raised.
        BaseActivity activity = app.getCurrentActivity();
        if (activity != null) {
            this.show(activity.getSupportFragmentManager(), tag);
        }
    }

    /**
     * Applied at once if the dialog already exists, otherwise stored for onCreateDialog.
     */
    public DialogEx setCancelOnOutSideClick(boolean cancelOnOutSideClick) {
        this.cancelOnOutSideClick = cancelOnOutSideClick;
        if(dialog!=null){
            dialog.setCanceledOnTouchOutside(cancelOnOutSideClick);
        }
        return this;
    }

    public DialogEx setDialogCancelable(boolean flag) {
        setCancelable(flag);
        return this;
    }
    
    /**
     * Must be set before onCreate; a layout resource in the arguments still takes precedence and
     * replaces this view.
     */
    public DialogEx setPopupView(View view) {
        layoutView = view;
        return this;
    }
    
    public View getPopupView() {
        return layoutView;
    }
    
    /**
     * Sets a resource title, which wins over any title string.
     */
    public DialogEx setTipTitle() {
        titleResId = R.string.dialog_tip;
        return this;
    }
    
    public DialogEx setWarnTitle() {
        titleResId = R.string.dialog_warn;
        return this;
    }
    
    public DialogEx setErrorTitle() {
        titleResId = R.string.dialog_error;
        return this;
    }

    public DialogEx setOnCloseHandler(ICloseHandler pICloseHandler) {
        mICloseHandler = pICloseHandler;
        return this;
    }

    public DialogEx setSysDefaultDialog() {
        userSysDiloag = true;
        return this;
    }

	/**
	 * Creates the fragment with the builder's collected arguments, which onCreate later reads.
	 */
	public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, DialogEx> {
        @Override
        public DialogEx build() {
            DialogEx fragment_ = new DialogEx();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
