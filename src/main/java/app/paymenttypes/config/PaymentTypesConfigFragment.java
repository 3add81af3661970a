/*
 * Shows the payment-type configuration list and saves it when the screen pauses. The items come
 * from the PaymentTypeFilter singleton and are kept, along with the view, activity and list, in
 * fields of a PasswordFormState that serves only as a holder. The adapter edits that same list in
 * place through PaymentTypeCheckListener. onPause writes the default type's code to config and
 * hands the list back to the filter.
 */
package app.paymenttypes.config;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ConfigStore;
import app.eltavan.PasswordFormState;
import app.navigation.HeaderHelpFragment;
import app.paymenttypes.PaymentTypeFilter;
import app.tables.TableAdapter;

import java.util.ArrayList;
import java.util.List;

import si.a1.blagajna.R;

public class PaymentTypesConfigFragment extends HeaderHelpFragment {

	public final PasswordFormState state = new PasswordFormState();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_config_payment_types_detail, container, false);
		state.view = v;
		state.passwordField = PaymentTypeFilter.getInstance();

		state.activity = getActivity();
		state.user = ((PaymentTypeFilter) state.passwordField).getItems();

		RecyclerView listView = (RecyclerView) state.view.findViewById(R.id.listViewItems);
		state.password2Field = listView;
		LinearLayoutManager layout = new LinearLayoutManager(state.activity, LinearLayoutManager.VERTICAL, false);
		listView.setLayoutManager(layout);
		// 3 selects the payment type detail holder
		TableAdapter adapter = new TableAdapter(LayoutInflater.from(state.activity), (ArrayList) state.user, 3);
		listView.setAdapter(adapter);


		applyNavigationBarPadding(v);

		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		String i = null;

		// Only the first row flagged as default is taken; if no row is flagged, null is stored as
		// the preferred payment type.
		for (PaymentTypeItem paymentTypeItem : (List<PaymentTypeItem>) state.user) {
			if (paymentTypeItem.selected == true) {
				i = paymentTypeItem.paymentType.code;
				break;
			}
		}

		ConfigStore.setString("preferred_payment_type", i, true);
		((PaymentTypeFilter) state.passwordField).setItems((List<PaymentTypeItem>) state.user);

	}
}
