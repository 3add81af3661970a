/*
 * Retained fragment that receives the completion of the login web service call and keeps the
 * outcome in state and errorMessage. State becomes 4 when a response arrives with error code 0,
 * and 3 in every other case. The result is forwarded to callback when one is attached; otherwise
 * it stays stored until read.
 */
package app.background;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.webservice.moneta.IServiceEvents;
import eu.ralsaren.webservice.moneta.LogInWs;
import eu.ralsaren.webservice.moneta.MonetaService;
import eu.ralsaren.webservice.moneta.OperationResult;

import si.a1.blagajna.R;

public class MonetaLogInFragment extends Fragment implements IServiceEvents {

    public MonetaService monetaService;

    public MonetaConfigFragment callback;

    public int state;

    public LogInWs logInService;

    public String errorMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so the pending call and its result survive activity recreation.
        setRetainInstance(true);
        state = 0;
    }

    @Override
    public void Starting() {

    }

    @Override
    public void Completed(OperationResult result) {

        // A response object with a nonzero ErrorCode still counts as a failure, with the server's
        // description as the message.
        if (result.Exception == null && result.Result != null) {
            logInService = (LogInWs) result.Result;
            if (logInService.ErrorCode != 0) {
                errorMessage = logInService.ErrorDescription;
                state = 3;
                if (callback != null)
                    callback.handleLoginState(state);

            } else {
                state = 4;
                if (callback != null)
                    callback.handleLoginState(state);
            }

        } else {

            state = 3;

            // With no exception and no response data, a fixed message from resources is used.
            if (result.Exception != null)
                errorMessage = result.Exception.getMessage();
            else
                errorMessage = PantheonRAApplication.instance.getString(R.string.error_moneta_no_server_data);

            if (callback != null)
                callback.handleLoginState(state);

        }

    }

    @Override
    public void onDestroy() {

        // Clearing the listener stops a late completion from reaching this destroyed fragment.
        if (monetaService != null) {
            monetaService.setListener(null);
        }

        super.onDestroy();

    }
}
