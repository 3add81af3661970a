/*
 * Shows a form of text fields for the code check and hands click handling to
 * IkofButtonClickListener. The date field and the generate button each get their own listener
 * instance, and both receive the inflated root view. The chosen date and time live in dateTime,
 * which is saved in onSaveInstanceState and read back in onCreate. Until a value is chosen or
 * restored, dateTime stays null.
 */
package eu.ralsaren.pantheonra.view.bill;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.bill.IkofButtonClickListener;
import app.navigation.BaseHelpActivity;

import java.util.Date;

import si.a1.blagajna.R;

public class IkofCheckActivity extends BaseHelpActivity {
	public Date dateTime = null;
	public TextView enuPibView;
	public TextView dateTimeView;
	public TextView invoiceNumberView;
	public TextView businessPremiseCodeView;
	public TextView enuCodeView;
	public TextView softwareCodeView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The root view is kept so that it can be passed to both listeners.
		final View myView = View.inflate(IkofCheckActivity.this, R.layout.activity_ikof_check, null);
		setContentView(myView);

		if (savedInstanceState != null) {
			// Restored before the listeners are created. It stays null if no value was saved.
			dateTime = (Date) savedInstanceState.getSerializable("DATE_TIME");
		}
		enuPibView = findViewById(R.id.textEnuPib);
		dateTimeView = findViewById(R.id.textDateTime);
		invoiceNumberView = findViewById(R.id.textInvoiceNumber);
		businessPremiseCodeView = findViewById(R.id.textBusinessPremiseCode);
		enuCodeView = findViewById(R.id.textEnuCode);
		softwareCodeView = findViewById(R.id.textSoftwareCode);
		TextView invoiceAmountView = findViewById(R.id.textInvoiceAmount);

		dateTimeView.setOnClickListener(new IkofButtonClickListener(this, myView ,0));

		Button ikofButton = findViewById(R.id.generate_ikof_button);
		ikofButton.setOnClickListener(new IkofButtonClickListener(this, myView, 1));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keep the selected date and time across recreation.
		outState.putSerializable("DATE_TIME", dateTime);
	}
}
