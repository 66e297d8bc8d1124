/*
 * Forwards lifecycle, menu, activity-result and saved-state callbacks of a support-library
 * FragmentActivity to a DetailsController set through setController. Most callbacks skip the
 * controller while it is null, so the activity tolerates callbacks that arrive before
 * setController. The two menu callbacks and getView still dereference it directly. On resume the
 * framework runs first, then the controller, then a FlurryAgent page view is logged.
 */
package com.pririlix.dorrevan;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.pririlix.sunsurveyorcore.view.InfoPanel;

public class BaseFragmentActivity extends FragmentActivity {

	private DetailsController controller;
	public static final String APP_NAME="DorreVan";
	
	private DetailsController getController() {
		return controller;
	}
	
	public final void setController(DetailsController controller) {
		this.controller=controller;
	}
	
	public final InfoPanel getView() {
		return controller.getInfoPanel();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// With no controller the result is not forwarded, though the framework has already
		// received it above.
		if(controller!=null) {
			controller.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return controller.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return controller.onOptionsItemSelected(item);
	}
    
	@Override
	protected void onPause() {
		if(controller!=null) {
			controller.onPause();
		}
		super.onPause();
	}
	
    @Override 
    protected void onRestoreInstanceState(Bundle inState) {
    	// The static restore runs only once a controller has been set, so saved state is skipped
    	// if none exists yet.
    	if(this.controller!=null) {
    		DetailsController.restoreState(inState);
    	}
    	super.onRestoreInstanceState(inState);
    }
    
    @Override
    protected void onResume(){
    	super.onResume();
    	if(this.controller!=null) {
    		controller.onResume();
    	}
    	FlurryAgent.onPageView();
    }
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if(controller!=null) {
        	controller.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onStart() {
    	if(controller!=null) {
    		controller.onStart();
    	}
    	super.onStart();
    }
    
    @Override
    protected void onStop() {
    	if(controller!=null) {
    		controller.onStop();
    	}
    	super.onStop();
    }

}
