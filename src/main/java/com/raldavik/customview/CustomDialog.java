/*
 * Shows a dialog whose content is either a layout resource inflated at creation or a view passed
 * in ready-made. It sends taps on its views with ids negative and positive to listeners stored by
 * the setters. The constructors choose the content source and theme, and the setters only store
 * listeners. onCreate sets the content and attaches one inner click handler to both views. That
 * handler reads the stored listener at tap time, so setters work before or after the dialog is
 * shown.
 */
package com.raldavik.customview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.raldavik.R;

public class CustomDialog extends Dialog {
    /**
     * Layout resource inflated in onCreate, used only when layoutView is still null at that point.
     */
    int layoutRes=0;
    /**
     * When non-null it is used as the content directly and the resource is ignored; after onCreate
     * it also holds the inflated view, which is the root for the button lookups.
     */
    View layoutView=null;
    Context context;

    public CustomDialog(Context context) {
        super(context);
        this.context = context;
    }

    public CustomDialog(Context context, int resLayout) {
        super(context);
        this.context = context;
        this.layoutRes = resLayout;
    }
    
    public CustomDialog(Context context, int theme,int resLayout) {
        super(context,theme);
        this.context = context;
        this.layoutRes = resLayout;
    }
    
    public CustomDialog(Context context, int theme,View resLayout) {
        super(context,theme);
        this.context = context;
        this.layoutView = resLayout;
    }
 
     //提供两种设置按钮的方法 

        public void setPositiveButton(final int positiveButtonText,final DialogInterface.OnClickListener listener) {
    	    this.positiveButtonClickListener = listener;
        }
        public void setPositiveButton(final String positiveButtonText, final DialogInterface.OnClickListener listener) {
    	    this.positiveButtonClickListener = listener;
        }
        /**
         * Stores the listener for the view with id negative, read by the inner handler on tap.
         */
        public void setNegativeButton(final int negativeButtonText, final DialogInterface.OnClickListener listener) {
    	    this.negativeButtonClickListener = listener;
        }
        public void setNegativeButton(final String negativeButtonText, final DialogInterface.OnClickListener listener) {
    	    this.negativeButtonClickListener = listener;
        }
    private DialogInterface.OnClickListener positiveButtonClickListener,negativeButtonClickListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Inflating with a null parent means the root's layout params are not tied to a parent
    	// before setContentView.
    	if(layoutView==null){
		    LayoutInflater inflater = getLayoutInflater();
		    layoutView = inflater.inflate(layoutRes, null);
		    setContentView(layoutView);
    	}
    	else{
    		setContentView(layoutView);
    	}
    	// Both ids must exist in the content layout; findViewById returns null otherwise and the
    	// listener calls below throw.
    	TextView negative=(TextView) layoutView.findViewById(R.id.negative);
    	TextView positive=(TextView) layoutView.findViewById(R.id.positive);
    	negative.setOnClickListener(new MyOnClickListener());
    	positive.setOnClickListener(new MyOnClickListener());
    }
    /**
     * Dispatches by view id so one class serves both buttons; with no listener stored the tap does
     * nothing, and the dialog is not dismissed here.
     */
    class MyOnClickListener implements android.view.View.OnClickListener{
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.negative:
				if (negativeButtonClickListener != null) {
					negativeButtonClickListener.onClick(CustomDialog.this, DialogInterface.BUTTON_NEGATIVE);
				}
				break;
			case R.id.positive:
				if (positiveButtonClickListener != null) {
					positiveButtonClickListener.onClick(CustomDialog.this, DialogInterface.BUTTON_POSITIVE);
				}
				break;
			default:break;
			}
		}
    }
}
