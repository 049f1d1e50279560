/*
 * Shows a message dialog whose title, message, note, button labels and progress visibility are
 * held in fields, so the fluent setters work both before and after its views exist. Before the
 * views are created, a setter only records its value. onCreateView looks up the views, and
 * initializeViews then wires the buttons and replays every stored value. The fields are saved into
 * the instance state and restored in onCreate, and on phones onResume widens the window to a fixed
 * share of the screen.
 */
package io.tm.k.dictation.common;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.tm.k.dictation.R;
import io.tm.k.dictation.base.BaseDialogFragment;

public class MessageDialog extends BaseDialogFragment
{
	public static final String TAG = "MessageDialog";
	
	/**
	 * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String TAG_TITLE = "title";
	private static final String TAG_MESSAGE = "message";
	private static final String TAG_POSITIVE_LABEL = "positive_label";
	private static final String TAG_NEGATIVE_LABEL = "negative_label";
	private static final String TAG_SHOW_PROGRESS = "show_progress";
	private static final String TAG_NOTI = "noti";
	
	/**
	 * Last values passed to the setters. They outlive the views and are what gets saved and
	 * replayed.
	 */
	private String title;
	private String message;
	private String positiveLabel;
	private String negativeLabel;
	private boolean showProgress;
	private String noti;
	
	private TextView titleText;
	private LinearLayout titleLayout;
	private TextView messageText;
	private ProgressBar progressBar;
	private View buttonLayout;
	private Button positiveButton;
	private Button negativeButton;
	private TextView notiText;
	
	/**
	 * Only the title is passed here; the other fields stay null or false until their setters run.
	 */
	public static MessageDialog newInstance(String title)
	{
		MessageDialog frg = new MessageDialog();
		frg.createArguments(title);
	    return frg;
	}

	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Restoring overwrites anything set before recreation with the saved values.
		if(savedInstanceState != null)
		{
			title = savedInstanceState.getString(TAG_TITLE);
			message = savedInstanceState.getString(TAG_MESSAGE);
			positiveLabel = savedInstanceState.getString(TAG_POSITIVE_LABEL);
			negativeLabel = savedInstanceState.getString(TAG_NEGATIVE_LABEL);
			showProgress = savedInstanceState.getBoolean(TAG_SHOW_PROGRESS);
			noti = savedInstanceState.getString(TAG_NOTI);
		}
		else
		{
			// A null title becomes empty, which hides the title row while leaving the title text
			// itself visible.
			if(title == null)
			{
				title = "";
			}
		}
    }
    
    @Override
    public void onCreateView(Bundle savedInstanceState)
    {
    	// All lookups must finish before initializeViews, because the setters treat a non-null
    	// negativeButton as a sign that the views exist.
    	titleText = fv(R.id.text_dlg_title);
    	titleLayout = fv(R.id.layout_dlg_title);
    	messageText = fv(R.id.text_message);
    	progressBar = fv(R.id.progress);
    	buttonLayout= fv(R.id.layout_button);
    	positiveButton = fv(R.id.button_positive);
    	negativeButton = fv(R.id.button_negative);
    	notiText = fv(R.id.text_noti);
    	
		initializeViews();
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	// On non-tablets the window width becomes 80% of the display width, so 1080 px gives 864.
    	if(!Util.isTablet(getActivity()))
    	{
    		WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
    		DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
    		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = (int)(metrics.widthPixels * 0.8f);
            getDialog().getWindow().setAttributes(params);
    	}
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	outState.putString(TAG_TITLE, title);
		outState.putString(TAG_MESSAGE, message);
		outState.putString(TAG_POSITIVE_LABEL, positiveLabel);
		outState.putString(TAG_NEGATIVE_LABEL, negativeLabel);
		outState.putBoolean(TAG_SHOW_PROGRESS, showProgress);
		outState.putString(TAG_NOTI, noti);
    }
    
    /**
     * Stores the title and, once the views exist, updates them. A null title hides the title text,
     * and a null or empty title hides the whole title row.
     */
    public MessageDialog setTitle(String title)
    {
    	this.title = title;
    	if(!isViewCreated())
    	{
    		return this;
    	}
    	
    	if(title != null)
    	{
			titleText.setText(title);
    	}
		this.titleText.setVisibility(title == null ? View.GONE : View.VISIBLE);
    	
    	this.titleLayout.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    	return this;
    }
    
    /**
     * A null message is shown as empty text rather than hiding the message view.
     */
    public MessageDialog setMessage(String message)
    {
    	this.message = message;
    	if(!isViewCreated())
    	{
    		return this;
    	}
    	this.messageText.setText(message == null ? "" : message);
    	return this;
    }
    
    /**
     * A null note hides the note text; any other value, even an empty one, shows it.
     */
    public MessageDialog setNoti(String noti)
    {
    	this.noti = noti;
    	if(!isViewCreated())
    	{
    		return this;
    	}
		
		if(noti != null)
    	{
			notiText.setText(noti);
    	}
		this.notiText.setVisibility(noti == null ? View.GONE : View.VISIBLE);
    	return this;
    }
    
    /**
     * A null label hides the positive button. The button row stays visible while either label is
     * non-null.
     */
    public MessageDialog setPositiveLabel(String label)
    {
    	this.positiveLabel = label;
    	if(!isViewCreated())
    	{
    		return this;
    	}
		
		if(label != null)
    	{
			positiveButton.setText(label);
    	}
		this.positiveButton.setVisibility(label == null ? View.GONE : View.VISIBLE);
		
    	setButtonLayout();
    	return this;
    }
    
    /**
     * Mirrors setPositiveLabel for the negative button.
     */
    public MessageDialog setNegativeLabel(String label)
    {
    	this.negativeLabel = label;
    	if(!isViewCreated())
    	{
    		return this;
    	}
    	
    	if(label!= null)
    	{
			negativeButton.setText(label);
    	}
		this.negativeButton.setVisibility(label == null ? View.GONE : View.VISIBLE);
		
    	setButtonLayout();
    	return this;
    }
    
    /**
     * The flag sets the progress bar's visibility and is replayed from the field after the views
     * are created.
     */
    public MessageDialog showProgress(boolean showProgress)
    {
    	this.showProgress = showProgress;
    	if(!isViewCreated())
    	{
    		return this;
    	}
    	this.progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
    	return this;
    }
    
    /**
     * Each button notifies its inherited listener, if one is set, with the dialog's tag, and then
     * always dismisses the dialog.
     */
    private void initializeViews()
    {
    	positiveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(positiveListener != null)
				{
					positiveListener.onDialogPositive(MessageDialog.this, tag);
				}
				dismiss();
			}
		});
		negativeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(negativeListener != null)
				{
					negativeListener.onDialogNegative(MessageDialog.this, tag);
				}
				dismiss();
			}
		});
		
		// Replays the stored values; the views exist now, so each setter updates them.
		setTitle(title);
		setMessage(message);
		setPositiveLabel(positiveLabel);
		setNegativeLabel(negativeLabel);
		showProgress(showProgress);
		setNoti(noti);
    }
    
    /**
     * negativeButton acts as the marker that the view lookups have run.
     */
    private boolean isViewCreated()
    {
    	return this.negativeButton != null;
    }
    
    /**
     * Reads the stored labels, so it must run after the label field is updated, as both label
     * setters do.
     */
    private void setButtonLayout()
    {
    	this.buttonLayout.setVisibility((this.positiveLabel == null && this.negativeLabel == null)
				? View.GONE : View.VISIBLE);
    }

	@Override
	public int getLayoutId()
	{
		return R.layout.dialog_message;
	}
}
