/*
 * Gives a TabActivity DetailsController forwarding: menu, activity-result and saved-state
 * callbacks delegate to the controller, and start, stop, pause and resume call it before the
 * superclass. Nothing checks for null, so setController has to run before those callbacks fire.
 * Each resume ends with a FlurryAgent page view, after both the controller and the framework have
 * resumed.
 */
package com.pririlix.dorrevan;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.pririlix.sunsurveyorcore.view.InfoPanel;

public class BaseTabActivity extends TabActivity {
	
	public static final String APP_NAME="DorreVan";
	/**
	 * Must be assigned through setController before lifecycle callbacks, because getView and the
	 * forwarders dereference it directly.
	 */
	private DetailsController controller;

	
	private DetailsController getController() {
		return controller;
	}
	
	public final InfoPanel getView() {
		return controller.getInfoPanel();
	}
	
	public final void setController(DetailsController controller) {
		this.controller=controller;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		controller.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return controller.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return controller.onOptionsItemSelected(item);
	}
	@Override
	protected void onPause() {
		getController().onPause();
		super.onPause();
	}
	
    @Override 
    protected void onRestoreInstanceState(Bundle inState) {
    	DetailsController.restoreState(inState);
    	super.onRestoreInstanceState(inState);
    }
    
    @Override
    protected void onResume(){
    	controller.onResume();
    	super.onResume();
    	FlurryAgent.onPageView();
    }
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Controller state is written first, and the framework's own saving then goes into the
        // same bundle.
        controller.saveState(outState);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onStart() {
    	getController().onStart();
    	super.onStart();
    }
    
    @Override
    protected void onStop() {
    	getController().onStop();
    	super.onStop();
    }

}
