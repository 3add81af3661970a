/*
 * Settings screen for a card payment integration. onCreateView loads an API key, user name and
 * password from ConfigStore. It then builds a spinner of card payment types that carry one fixed
 * name, with a "..." placeholder first, and preselects the stored type. onPause writes the three
 * text fields back. Spinner changes go to a SpinnerSelectionListener with code 4, wrapped together
 * with the position selected at start.
 */
package app.background;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import eu.ralsaren.pantheonra.entity.PaymentType;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import si.a1.blagajna.R;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.enums.PaymentMethod3;
import app.navigation.HeaderHelpFragment;
import app.product.SpinnerSelectionListener;
import app.util.DeduplicatingItemSelectedListener;
import app.util.ViewUtil;

public class PayWiserConfigFragment extends HeaderHelpFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_config_pay_wiser, container, false);

        // api key, user name, password fields
        ViewUtil.setViewText(view, R.id.api_key, ConfigStore.getString("pay_wiser_api_key"));
        ViewUtil.setViewText(view, R.id.user_name, ConfigStore.getString("pay_wiser_user_name"));
        ViewUtil.setViewText(view, R.id.password, ConfigStore.getString("pay_wiser_password"));

        ArrayList<PaymentType> payWiserStates = PaymentType.query();
        Iterator<PaymentType> iterator = payWiserStates.iterator();
        // Keeps only card-method types with the exact fixed name. Removing through the iterator
        // avoids a ConcurrentModificationException during the loop.
        while( iterator.hasNext() ) {
            PaymentType paymentTypeCard = iterator.next();
            if ( paymentTypeCard.payment_method == PaymentMethod3.CARD && paymentTypeCard.name.equals("PayWiser") ) continue;
            iterator.remove();
        }
		
        // The unnamed "..." entry at index 0 stands for no selection and is preselected when no
        // code is stored.
        PaymentType allPaymentTypes = new PaymentType();
        allPaymentTypes.name = "...";
        payWiserStates.add(0, allPaymentTypes);

        PaymentType paywiserPaymentType = allPaymentTypes;
        if ( ConfigStore.getString("pay_wiser_payment_type") != null )  {
            // When a code is stored, the type looked up by that code replaces the placeholder as
            // the preselected item.
            paywiserPaymentType = PaymentType.getByCode( ConfigStore.getString("pay_wiser_payment_type") );
        }

        ViewUtil.populateListSpinner(view, R.id.spinPaymentType, getActivity(), payWiserStates, paywiserPaymentType);

        final Spinner spinnerView = view.findViewById(R.id.spinPaymentType);
        // The position set by populateListSpinner is read before the listener is attached and
        // handed to the wrapper.
        final int currentSelectionIndex = spinnerView.getSelectedItemPosition();

        spinnerView.setOnItemSelectedListener(new DeduplicatingItemSelectedListener(new SpinnerSelectionListener(this, 4), currentSelectionIndex));

        return view;
    }
    @Override
    public void onPause()
    {
        super.onPause();
        View view = getView();
        // All three fields are saved on every pause, including empty text, which overwrites any
        // earlier value.
        String api_key = ViewUtil.getViewText(view, R.id.api_key);

        Date croatiaDate = FiscalConfig.croatiaDeadline;
        ConfigStore.setString("pay_wiser_api_key", api_key, true);

        String user_name = ViewUtil.getViewText(view, R.id.user_name);
        ConfigStore.setString("pay_wiser_user_name", user_name, true);

        String password = ViewUtil.getViewText(view, R.id.password);
        ConfigStore.setString("pay_wiser_password", password, true);
    }
}
