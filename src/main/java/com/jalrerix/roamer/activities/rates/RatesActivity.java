/*
 * Shows a rates screen with two tabs, outgoing and incoming, each a fragment swapped into one
 * container by its button. The visible tab is kept in a flag. Each tab's state lives in a public
 * bundle on this activity that its fragment reads on creation and rewrites on pause, so it
 * survives both tab switches and recreation. On resume the activity refreshes both fragments
 * through updateCallback.
 */
package com.jalrerix.roamer.activities.rates;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.jalrerix.framework.activity.RoamerMenuActivity;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.tools.AppTracker;

public class RatesActivity extends RoamerMenuActivity {
	/**
	 * Both fragments are created once per onCreate and swapped in and out of the container; their
	 * state between swaps is carried in outBundle and inBundle.
	 */
	RatesIncomingFragment mIncomingFragment;
    RatesOutgoingFragment mOutgoingFragment;
    
    Button mIncoming;
    Button mOutgoing;

    /**
     * Written by the fragments on pause and read back when they are created; null until a tab has
     * stored state.
     */
    public Bundle outBundle = null;    
    public Bundle inBundle = null;
    
    /**
     * True while the incoming tab is shown; saved so the same tab reopens.
     */
    boolean incoming = false;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rates);
		
        mIncoming = (Button)findViewById(R.id.button_incoming);
        mOutgoing = (Button)findViewById(R.id.button_outgoing);

        mIncoming.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	showIncoming();
            }
        });

        mOutgoing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	showOutgoing();
            }
        });
        
        if(mRoamerUser.isSupported()) {
            mIncoming.setVisibility(View.VISIBLE);
        } else {
            mIncoming.setVisibility(View.GONE);
        }
            
        mIncomingFragment = new RatesIncomingFragment();
        mOutgoingFragment = new RatesOutgoingFragment();

        // Bundles are restored before any tab is shown, because each fragment's onCreate reads
        // them during the transaction. The early return keeps showOutgoing from replacing a
        // restored incoming tab.
        if(savedInstanceState != null) {
        	inBundle = savedInstanceState.getBundle("incoming_bundle");
        	outBundle = savedInstanceState.getBundle("outgoing_bundle");
        	if(savedInstanceState.getBoolean("incoming",false)) {
        		showIncoming();
        		return;
        	}
        }
        
        showOutgoing();
    }
	
	private void showIncoming() {
		mIncoming.setSelected(true);
        mOutgoing.setSelected(false);
		
        incoming = true;

        // executePendingTransactions runs the replace at once, so the fragment's creation
        // callbacks finish before this method returns.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    	ft.replace(R.id.container, mIncomingFragment);
    	ft.commit();
    	
		getSupportFragmentManager().executePendingTransactions();
	}

	private void showOutgoing() {
		mIncoming.setSelected(false);
        mOutgoing.setSelected(true);
		
        incoming = false;
        
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    	ft.replace(R.id.container, mOutgoingFragment);
    	ft.commit();
    	
		getSupportFragmentManager().executePendingTransactions();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Written before super, so the saved state holds the tab flag and both tab bundles.
		outState.putBoolean("incoming", incoming);
		outState.putBundle("incoming_bundle", inBundle);
		outState.putBundle("outgoing_bundle", outBundle);
    	super.onSaveInstanceState(outState);
    }

	@Override
	public void onResume() {
		super.onResume();
		
		setTitle(R.string.title_rates);
		// Shows a country picked in a tab's picker, which the tab only stored.
		updateCallback();
		
		AppTracker.getInstance().trackEvent("Page view", "Rates");
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean superReturn = super.onPrepareOptionsMenu(menu);
		
		menu.removeItem(R.id.action_rates);
		
		return superReturn;
	}
	
	@Override
	protected void updateCallback() {
		super.updateCallback();
		
		// Each fragment is refreshed in its own try, so an exception from one does not stop the
		// other.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        try { mIncomingFragment.updateCallback(); } catch (Exception e) {}
		        try { mOutgoingFragment.updateCallback(); } catch (Exception e) {}
			}
		});
	}
}
