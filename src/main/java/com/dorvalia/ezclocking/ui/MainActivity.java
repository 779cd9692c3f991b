package com.dorvalia.ezclocking.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;

import com.dorvalia.ezclocking.R;
import com.dorvalia.ezclocking.network.LnNetworkAccessService;

/**
 * The app's start: hosts the fragments in R.id.container, beginning with the splash, and starts
 * the background network service.
 */
public class MainActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.container, new MainFragment()).commit();
		}
		startService(new Intent(this, LnNetworkAccessService.class));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
}
