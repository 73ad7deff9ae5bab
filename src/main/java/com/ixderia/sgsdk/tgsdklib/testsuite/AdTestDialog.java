/*
 * Builds an Android test dialog that lists ad items for one scene, showing each item's install
 * status and whether its ad is ready. The constructor assembles the whole view tree and an
 * AlertDialog around an inner adapter that reads the caller's adItems list directly. show()
 * displays the dialog and sizes its window from the screen. refresh() asks TGSDKAD about each
 * item, writes the answers back into the same shared items and redraws the list. Tapping a ready
 * row shows that item's ad for the scene and closes the dialog, and any close is forwarded to the
 * optional DismissListener.
 */
package com.ixderia.sgsdk.tgsdklib.testsuite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;

import java.util.List;

public class AdTestDialog
{
    /**
     * Every count and row lookup goes back to the outer adItems list, so in-place changes to that
     * list appear only after notifyDataSetChanged.
     */
    final class AdListAdapter extends BaseAdapter
    {
        public int getCount()
        {
        	return AdTestDialog.this.adItems.size();
        }

        /**
         * Returns the position boxed as an Integer, not the AdItem, so callers of getItem get an
         * index back.
         */
        public Object getItem(int position)
        {
          return position;
        }

        public long getItemId(int position)
        {
          return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
        	
            // Builds a fresh row on every call and never reuses convertView, so each row's click
            // listener captures only its own item.
            FrameLayout container = new FrameLayout(AdTestDialog.this.activity);
            container.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        	
        	TextView label = new TextView(activity);
        	label.setTextColor(Color.BLACK);
        	final AdItem item = AdTestDialog.this.adItems.get(position);
        	// For an item named "A" that is not installed, info is "A   :     uninstall". The
        	// installed text "install" never contains "uninstall", so installed rows stay fully
        	// black.
        	String info = String.format("%s   :     %s", item.getName(), item.isInstalled() ? "install" : "uninstall");
        	SpannableString resultString = new SpannableString(info);
        	// Highlight the "uninstall" status in red
        	if (info.contains("uninstall"))
        	{
        		// The span runs from the first "uninstall" through the end of the string, so the
        		// red covers the whole status word.
        		int start = info.indexOf("uninstall");
        		resultString.setSpan(new ForegroundColorSpan(Color.RED),start, info.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        	}
        	label.setPadding(20, 30, 10, 30);
        	// isReady() is checked again at tap time, so a row tapped while not ready does
        	// nothing.
        	container.setOnClickListener(new View.OnClickListener()
	        {
				@Override
				public void onClick(View view)
				{
		    		if (item.isReady())
		    		{
						TGSDKAD.getInstance().show(activity, sceneName, item.getName());
						// Dismissing fires the dialog's OnDismissListener, so dismissListener is
						// notified after the show request has been made.
						dialog.dismiss();    		    		
		    		}
				}
			});
		    label.setText(resultString);
		    container.addView(label, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		    
	    	TextView resultText = new TextView(activity);
	    	// The badge colour and text use isReady() as of this getView call; refresh() changes
	    	// them by making the list rebuild its rows.
	    	String bgColor = item.isReady() ? "#FFBE1640" : "#FF5AA1A9";
	    	resultText.setBackgroundColor(Color.parseColor(bgColor));
	    	resultText.setText(item.isReady() ? "Ready" : "Not Ready");
	    	resultText.setPadding(20, 5, 5, 10);
	    	resultText.setTextColor(Color.parseColor("#ffffff"));
	    	
	    	// END plus CENTER_VERTICAL puts the badge on the right edge of the row, 30 px in, on
	    	// top of the same FrameLayout as the label.
	    	FrameLayout.LayoutParams  fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	    	fl.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
	    	fl.rightMargin = 30;
	    	container.addView(resultText,fl);
        	return container;
        }
    }
    

    /**
     * Called from the dialog's OnDismissListener on every close, whether from a row tap or from
     * cancelling.
     */
    public interface DismissListener
    {
        void onDismissed();
    }
    
    /**
     * Captures the default display size in pixels once, at construction; later rotation does not
     * update it.
     */
    public final class ScreenSize
    {
        private final Point size;

        public ScreenSize(Context context)
        {
          WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
          this.size = new Point();
          windowManager.getDefaultDisplay().getSize(this.size);
        }

        public final int getHeight()
        {
          return this.size.y;
        }

        public final int getWidth()
        {
          return this.size.x;
        }
    }
    
    private DismissListener dismissListener;
    /**
     * Held by reference, so refresh() mutates the caller's own AdItem objects.
     */
    private List<AdItem> adItems;
    private final Activity activity;
    private AlertDialog dialog = null;
    private AdListAdapter adapter;
    private ListView listView;
    /**
     * The same scene name is used for showing an ad on tap and for the couldShow query in
     * refresh().
     */
    private final String sceneName;
    
    /**
     * The whole dialog is built here but not shown; show() displays it.
     */
    public AdTestDialog(Activity act,String sceneName,List<AdItem> list)
    {
        // The constructor does not call refresh(), so rows start with whatever ready flags the
        // items already carry.
        this.adItems =list;
    	this.activity = act;
    	this.sceneName = sceneName;
    	LinearLayout layout = new LinearLayout(this.activity);
    	layout.setOrientation(LinearLayout.VERTICAL);
    	layout.setBackgroundColor(Color.WHITE);
    	layout.setPadding(20, 20, 20, 20);
    	layout.setLayoutParams(new ViewGroup.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        TextView title = new TextView(this.activity);
        title.setTextColor(Color.parseColor("#000000"));
        title.setTextSize(21f);
        title.setText("TGSDK1.6.7-Test View");
        layout.addView(title, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.listView = new ListView(this.activity);
        this.listView.setSelector(new ColorDrawable(Color.parseColor("#ff303F9F")));
        this.adapter = new AdListAdapter();
        this.listView.setAdapter(this.adapter);
        layout.addView(this.listView,new ViewGroup.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        // Because the dialog is cancelable, the back key closes it, and that close also reaches
        // the dismiss listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity).setView(layout).setCancelable(true);
        this.dialog = builder.create();
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {

        	@Override
        	public final void onDismiss(DialogInterface dialogInterface)
        	{
        		// dismissListener is read when the dialog closes, so a listener set after
        		// construction still applies.
        		if (dismissListener != null) 
        		{
        			dismissListener.onDismissed();
        		}
        	}
        });
   }
	
    /**
     * Does nothing if the dialog is already showing, and returns this for chaining. Portrait
     * 1080x1920 gives a 980x1680 window. Landscape 1920x1080 gives 1680x980.
     */
    public final AdTestDialog show()
    {
    	if ((this.dialog != null) && (!this.dialog.isShowing()))
    	{
        	this.dialog.show();
        	ScreenSize size = new ScreenSize(this.activity);
        	try
        	{
            	int h = size.getHeight();
            	int w = size.getWidth();
            	// Leave a larger margin along the longer side of the screen
            	if (h > w) 
            	{
        			Window window = this.dialog.getWindow();
        			int width = w - 100;
        			int height = h - 240;
        			window.setLayout(width, height);
            	}
            	else
            	{
        			Window window = this.dialog.getWindow();
        			int width = w - 240;
        			int height = h - 100;
        			window.setLayout(width, height);
            	}
        	}
        	catch (NullPointerException e){}
    	}
    	return this;
    }
	
    /**
     * Each item's ready flag comes from TGSDKAD.couldShow(sceneName, item name). The adapter is
     * notified only when the list view and adapter are both set.
     */
    public final void refresh()
    {
    	for (int i=0;i<this.adItems.size();i++)
    	{
    		this.adItems.get(i).setReady(TGSDKAD.getInstance().couldShow(this.sceneName,this.adItems.get(i).getName()));
    	}
    	if ((this.listView != null) && (this.listView.getAdapter() != null) && (this.adapter != null)) 
    	{
    		this.adapter.notifyDataSetChanged();
    	}
    }
    
    /**
     * Can be set before or after show(), because the listener is read only when the dialog closes.
     */
    public final void setDismissListener(DismissListener listener)
    {
        this.dismissListener = listener;
    }
}
