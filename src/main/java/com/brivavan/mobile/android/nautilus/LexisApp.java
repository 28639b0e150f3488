package com.brivavan.mobile.android.nautilus;

import app.nautilus.AnalyticsBridge;
import app.nautilus.NautilusApp;
import app.nautilus.ScriptWebView;

import android.app.Activity;
import android.view.View;

/**
 * Application that attaches an analytics JavaScript interface to its web views.
 */
public class LexisApp extends NautilusApp 
{
	private AnalyticsBridge analyticsInterface;
	/**
	 * True means the next client view gets the bridge even when "add" is false.
	 */
	private boolean clientViewPending = true;
	/**
	 * Hidden views have their own flag, so the first hidden view gets the bridge even after a
	 * client view took it.
	 */
	private boolean hiddenViewPending = true;
	
    @Override
    public void onCreate() 
    {        		      	  
      analyticsInterface = new AnalyticsBridge(this);       
      super.onCreate();
    }   
    
    @Override
    public ScriptWebView createClientWebView(Activity activity, View parent, boolean add)
    {
      ScriptWebView webView = super.createClientWebView(activity, parent, add);

      // attach the analytics bridge to the first view created, or
	  // whenever "add" is set...
	  if (clientViewPending || add)
	  {    
	    // Page scripts reach the bridge under this global name. Both view kinds register the same
	    // name.
	    webView.addJavascriptInterface(analyticsInterface, "AnalyticsWebInterface");
	    clientViewPending = false;
	  } 
	   
	  return webView;
    }
    
    /**
     * Creates a hidden webview and attaches the analytics interface to it.
     * 
     * @param activity The current activity
    */
    @Override
    public ScriptWebView createHiddenWebView(Activity activity, View parent, boolean add)
    {
      ScriptWebView webView = super.createHiddenWebView(activity, parent, add);

      // attach the analytics bridge to the first view created, or
	  // whenever "add" is set...
	  if (hiddenViewPending || add)
	  {    
	    webView.addJavascriptInterface(analyticsInterface, "AnalyticsWebInterface");
	    hiddenViewPending = false;
	  } 
         
	  return webView;
    }    
}
