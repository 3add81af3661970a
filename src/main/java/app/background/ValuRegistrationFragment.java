/*
 * Runs a Valu terminal registration in a retained headless fragment and keeps the outcome as an
 * integer code. The code is 1 while the request is out, 3 on failure with errorMessage set, and 4
 * on success with registrationResponse set. Each change is pushed to resultListener when one is
 * set, and stays in resultCode for a listener attached later to read. The service listener is
 * cleared in onDestroy.
 */
package app.background;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.holder.ErrorReporter;

import eu.ralsaren.webservice.valu.IServiceEvents;
import eu.ralsaren.webservice.valu.OperationResult;
import eu.ralsaren.webservice.valu.RegistrationTerminalRequest;
import eu.ralsaren.webservice.valu.RegistrationTerminalResponse;
import eu.ralsaren.webservice.valu.ValuService;
import eu.ralsaren.webservice.valu.wsMessageContext;

import java.util.Date;

import si.a1.blagajna.R;

public class ValuRegistrationFragment extends Fragment
		implements IServiceEvents {

	// worker state
	
	public ValuService valuService;
	public ValuConfigFragment resultListener;
	public int resultCode;
	public RegistrationTerminalResponse registrationResponse;
	public String errorMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retain this fragment across configuration changes.
		setRetainInstance(true);
		// Because the fragment is retained, onCreate does not run again on rotation, so the code
		// is reset only when the fragment is first created.
		resultCode = 0;
	}

	@Override
	public void onDestroy() {
		if (valuService != null) valuService.setListener(null);
		super.onDestroy();
	}

	public void registerTerminal(String sSerialNumber) {
		// Without a service, only an error is shown; resultCode and the listener stay untouched.
		if (valuService == null) {
			ErrorReporter.show(R.string.error_ts_wallet_service_not_created);
		}
		else {
			resultCode = 1;
			if (resultListener != null) resultListener.applyWorkerState(resultCode);
			// compose request parameters
			wsMessageContext wsContext = new wsMessageContext();
			// The request id is the current time in milliseconds.
			wsContext.lRequestId = (new Date ()).getTime();
			final RegistrationTerminalRequest request = new RegistrationTerminalRequest();

			request.sSerialNumber = sSerialNumber;

			valuService.RegistrationTerminalAsync(wsContext, request);
		}
	}

	@Override
	public void Starting() {

	}

	@Override
	public void Completed(OperationResult opResult) {
		// A thrown exception or a missing result both give code 3. The exception's message is
		// preferred over the generic no-data text.
		if ((opResult.Exception != null) || (opResult.Result == null)) {
			resultCode = 3;
			if (opResult.Exception != null)
				errorMessage = opResult.Exception.getMessage();
			else errorMessage = getString(R.string.error_ts_wallet_no_server_data);
			if (resultListener != null) resultListener.applyWorkerState(resultCode);
		}
		else {
			registrationResponse = (RegistrationTerminalResponse)opResult.Result;
			// A nonzero service result code also counts as failure and uses the service's own
			// description as the message.
			if (registrationResponse.iResultCode != 0) {
				errorMessage = registrationResponse.sResultDescription;
				resultCode = 3;
				if (resultListener != null) resultListener.applyWorkerState(resultCode);
			}
			else {
				resultCode = 4;
				if (resultListener != null) resultListener.applyWorkerState(resultCode);
			}
		}
	}
}
