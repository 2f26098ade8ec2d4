/*
 * Serves as the launcher screen: four buttons either open the UHF, HF or LEGIC scanning activities
 * through explicit intents or show an info dialog built from string resources, the app's package
 * version and the RFID library's version.
 */
package de.renrator.tc77_demosoft_uhflegic;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import de.renrator.LibraryVersion;

public class MainActivity extends AppCompatActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Button buttonStartUhf = findViewById(R.id.buttonStartUhf);
		buttonStartUhf.setOnClickListener((v) -> startScanUhfProcess());

		Button buttonStartHf = findViewById(R.id.buttonStartHf);
		buttonStartHf.setOnClickListener((v) -> startScanHfProcess());

		Button buttonStartLegic = findViewById(R.id.buttonStartLegic);
		buttonStartLegic.setOnClickListener((v) -> startScanLegicProcess());

		Button buttonInfo = findViewById(R.id.buttonInfo);
		buttonInfo.setOnClickListener((v) -> showInfoDialog());
	}


	/**
	 * Each start method launches its activity on top of this one without finishing it, so Back
	 * returns here.
	 */
	private void startScanUhfProcess()
	{
		Intent startIntent = new Intent(this, UhfActivity.class);
		startActivity(startIntent);
	}

	private void startScanHfProcess()
	{
		Intent startIntent = new Intent(this, HfActivity.class);
		startActivity(startIntent);
	}

	private void startScanLegicProcess()
	{
		Intent startIntent = new Intent(this, LegicActivity.class);
		startActivity(startIntent);
	}


	/**
	 * The message is the resource text, then the package versionName, then the library version. If
	 * the package lookup throws, neither suffix is added, because the library line follows it
	 * inside the same try. The dialog is still shown and can be dismissed with Back.
	 */
	private void showInfoDialog() {
		final Resources res = this.getResources();

		String titleStr = res.getString(R.string.app_name);
		String messageStr = res.getString(R.string.infoWindowMessage);
		try {
			messageStr += "\nVersion: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			messageStr += " (lib: " + LibraryVersion.getVersionNumber() + ")";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true).setTitle(titleStr);
		builder.setMessage(messageStr);

		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
