package eu.ralsaren.pantheonra.view.startup;

import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;

import app.dialog.ClickDispatcher;

import com.bumptech.glide.AppHelpers;

import androidx.appcompat.app.AppCompatActivity;

import si.a1.blagajna.R;

public class AppUpgradeActivity extends AppCompatActivity 
{

	@Override
	public final void attachBaseContext(final Context base) 
	{
		// The base context goes through AppHelpers.T before it is attached, so resources resolved later
		// come from the returned context.
		super.attachBaseContext(AppHelpers.T(base));
	}

	@Override public final void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		AppHelpers.e(this);

		setContentView(R.layout.activity_app_upgrade);
		ImageView montoImage = findViewById(R.id.image);
		// The image is the only view on this screen that reacts to clicks.
		montoImage.setOnClickListener(new ClickDispatcher(this, 1));
	}

}
