/*
 * Inflates the SQL editor layout, keeps its output WebView in a public field, and gives clicks on
 * the send button to a ClickDispatcher built with this activity and the value 6.
 */
package eu.ralsaren.pantheonra.test;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;

import app.dialog.ClickDispatcher;

import com.bumptech.glide.AppHelpers;

import androidx.appcompat.app.AppCompatActivity;

import si.a1.blagajna.R;

/**
 * Developer testing screen with an SQL editor; results are shown in a WebView.
 */
public class SqlEditorActivity extends AppCompatActivity {

	public WebView outputView;


	@Override
	public final void attachBaseContext(Context newBase) {
		super.attachBaseContext(AppHelpers.T(newBase));
	}


	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppHelpers.e(this);

		setContentView(R.layout.activity_sql_editor);

		// This lookup must come after setContentView, because before it the views do not exist and
		// findViewById returns null.
		outputView = findViewById(R.id.output);

		Button send = findViewById(R.id.send);
		send.setOnClickListener(new ClickDispatcher(this, 6));
	}

}
