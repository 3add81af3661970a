/*
 * Shows and edits one User in a settings detail screen. showEntity copies the user's fields, group
 * switches and child selection into the view, and applyFields reads them back. isEditable compares
 * a filled copy with the stored user, isValid enforces the input rules, and saveEntity commits the
 * user with its group and child relations. Group switches are built in onCreateView from
 * mGroupList and kept in mGroupMap. A PIN change goes through a prompt dialog, a cached
 * PinChangeRequest and a one-time work request, and its result returns as a PinChangeEvent while
 * the fragment is registered with EventBus.
 */
package app.ui.settings;

import app.detail.DetailFragment;
import app.dialog.NoteDialogFragment;
import app.dialog.ProgressDialogFragment;
import app.dialog.YesNoDialogFragment;
import app.dialog.YesNoDialogListener;
import app.document.scan.ActionClickListener;
import app.document.scan.RecordListAdapter;
import app.enums.Country2;
import app.config.FiscalConfig;
import app.fiscal3.CloudUtil;
import app.home.callbacks.CheckedChangeHandler;
import app.pin.AppFlags;
import app.pin.PinChangeEvent;
import app.pin.PinChangeRequest;
import app.print.PrinterSession;
import app.protocol.DiffHelper;
import app.solver.StringUtil;
import app.undo.UndoToken;
import app.util.AppUtils;
import app.util.FormatUtils;
import app.util.UppercaseWatcher;
import app.util.ViewUtil;
import app.vat.VatValidator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.BillingUtil;

import eu.ralsaren.pantheonra.cloud.services.ChangePinWorker;
import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.EntityList;
import eu.ralsaren.pantheonra.entity.Group;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.monitor.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import licensing.SecurityArea;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.ThreadMode;

import si.a1.blagajna.R;

/**
 * Implements YesNoDialogListener so the PIN prompt and the delete confirmation report back through
 * onDateRangeConfirmed, onNegative and onCancelled.
 */
public class UserDetailFragment extends DetailFragment<User> implements YesNoDialogListener {

	private static final String TAG = "UserDetailFragment";

	/**
	 * Maps each group_name to the Switch built for it in onCreateView. applyFields, showEntity and
	 * isValid look switches up here, so it must be filled before they run.
	 */
	public HashMap mGroupMap;
	/**
	 * Groups ordered by display name, loaded once in onCreate. They set the order of the switches
	 * and are iterated in applyFields and isValid.
	 */
	public EntityList mGroupList;
	/**
	 * Attached to the code field in onResume and detached in onPause. showEntity stops it while
	 * writing fields and restarts it afterwards.
	 */
	public UppercaseWatcher myUCWatcher;
	/**
	 * Lists candidate child users. Its extra field is used as a HashSet of the selected child ids.
	 */
	public RecordListAdapter mAdapter;
	public LinearLayout childUsersContainer;
	public RecyclerView childUsersRecycler;
	/**
	 * Backing list of mAdapter, refilled by updateChildCandidates.
	 */
	public EntityList mChildrenList;
	public final CloudUtil myFocusHandler = new CloudUtil(14);
	private static final String EXTRA_KEY_ITEM_ID = "user_id";
	/**
	 * Bundle key for the selected child ids saved in onSaveInstanceState and read back in
	 * onCreateView.
	 */
	private static final String STATE_CHILDREN_ARRAY = "STATE_CHILDREN_ARRAY";
	/**
	 * Put on the user name, code and PIN fields when an existing user is shown offline, after
	 * those fields lose focusability.
	 */
	public final ActionClickListener actionClickListener = new ActionClickListener(3);



	/**
	 * Returns false with no entity and true for a new one with a null id. Otherwise it fills a
	 * copy from the view and compares fields, password, groups and children in that order,
	 * returning true at the first difference. For example, an unchanged code with an edited email
	 * gives true.
	 */
	@Override public final boolean isEditable() {

		if (entity == null) {Log.log(3, TAG, "no change");
			return false;
		} else {
			if (entity.id == null) {Log.log(3, TAG, "dirty new: " + entity);
				return true; // novi

			} else {

				// Filling a copy rather than the entity lets the check run without writing the
				// form into the stored user.
				User u_bu = new User(entity);
				applyFields(u_bu, getView());

				// provjeri sva polja
				if ((stringsDiffer(entity.getUserName(), u_bu.getUserName()))
						|| (stringsDiffer(entity.code, u_bu.code))
						|| (stringsDiffer(entity.display_name, u_bu.display_name))
						|| (stringsDiffer(entity.oib, u_bu.oib))
						|| (stringsDiffer(entity.email, u_bu.email))
						|| (!(entity.is_active == u_bu.is_active))
						|| (!(entity.is_gdpr == u_bu.is_gdpr))
						|| (stringsDiffer(entity.operator_code, u_bu.operator_code))) {
					return true;
				}

				// provjeri password
				String password = ViewUtil.getViewText(getView(), R.id.password);
				// A blank field means no new password. Only typed text that fails verifyPassword
				// counts as a change.
				if (!FormatUtils.isBlank(password)) {
					if (!entity.verifyPassword(password)) {
						return true;
					}
				}

				// provjeri prava
				if (u_bu.getGroups().size() != entity.getGroups().size()) return true;
				for (Object g : u_bu.getGroups()) {
					if (!entity.getGroups().contains((Group) g)) return true;
				}

				// provjeri djecu
				EntityList<User> orig_children = entity.getChildren();
				EntityList<User> bu_children = u_bu.getChildren();
				// Children use the same size-then-containment test, iterated from the original
				// side.
				if (orig_children.size() != bu_children.size()) return true;
				for (User c : orig_children) {
					if (!bu_children.contains(c)) return true;
				}

				return false;

			}
		}

	}


	/**
	 * Returns null with no entity. Without USER permission it shows a toast and returns a token
	 * with a null entity and the third flag set. Otherwise it writes the form into the entity and
	 * commits the user row, then its group relations, then its child relations.
	 */
	@Override public final UndoToken saveEntity() {

		if (entity == null) {
			return null;
		}

		if (PrinterSession.hasPermission2(SecurityArea.USER)) {

			UndoToken result = new UndoToken(entity, true, false);
			User user = entity;
			applyFields(user, getView());

			Log.log(3, TAG, "mUser.saveAndCommit");
			user.saveAndCommit();
			Log.log(3, TAG, "mUser.saveGroupRelationsAndCommit");
			user.saveGroupRelationsAndCommit();
			Log.log(3, TAG, "mUser.saveChildrenRelationsAndCommit");
			user.saveChildrenRelationsAndCommit();

			Log.log(3, TAG, "save done");
			return result;

		}

		// pokaži poruku
		ViewUtil.showShortToastResource(R.string.error_insufficient_rights);
		return new UndoToken(null, false, true);
		
	}

	/**
	 * Writes every form value into the given user and returns at once for null. Groups are cleared
	 * and rebuilt from the checked switches. Children are rebuilt from the adapter only when
	 * is_group is on; otherwise an empty list is set.
	 */
	@Override
    public final void applyFields(Entity entityToFill, View view) {
		User object = (User) entityToFill;

		Log.log(3, TAG, "applyFields: " + object + ", view=" + view);

		if (object == null) return;
		String pin;

		object.setUserName(ViewUtil.getViewText(view, R.id.user_name));
		object.code = ViewUtil.getViewText(view, R.id.code);
		object.display_name = ViewUtil.getViewText(view, R.id.display_name);
		object.oib = ViewUtil.getViewText(view, R.id.oib);
		object.email = ViewUtil.getViewText(view, R.id.email);
		object.operator_code = ViewUtil.getViewText(view, R.id.operator_code);
		pin = ViewUtil.getViewText(view, R.id.password);
		// Only a non-blank entry replaces the password, so an empty field keeps the stored one.
		if (!FormatUtils.isBlank(pin)) object.setPassword(pin);
		object.is_active = ViewUtil.isViewChecked(view, R.id.is_active);
		object.is_gdpr = ViewUtil.isViewChecked(view, R.id.is_gdpr);

		ArrayList groups;

		// uzmi opcije grupe
		Log.log(3, TAG, "get user rights, len(mGroupList)=" + (mGroupList != null ? mGroupList.size(): -1));
		groups = object.getGroups();
		groups.clear();
		for (Object g : mGroupList) {
			// Relies on mGroupMap holding a switch for every group in mGroupList. onCreateView
			// builds both from the same list.
			if (((Switch) mGroupMap.get(((Group) g).group_name)).isChecked()) {
				groups.add((Group) g);
			}
		}

		EntityList selectedChildren = object.getChildren();
		Log.log(3, TAG, "len(selectedChildren)=" + (selectedChildren != null ? selectedChildren.size(): -1));
		// A non-empty children list is cleared and reused, and a null or empty one is replaced.
		// Either way, setChildren at the end receives a non-null list.
		if (selectedChildren != null && selectedChildren.size() > 0) {
			selectedChildren.clear();

		} else {
			selectedChildren = new EntityList();

		}

		Log.log(3, TAG, "len(childList)=" + (mChildrenList != null ? mChildrenList.size(): -1));
		// Example: adapter items with ids 5, 7 and null and a selection set {7} yield only the
		// user with id 7. A null id is never selected.
		if (((Switch) view.findViewById(R.id.is_group)).isChecked()) {Log.log(3, TAG, "isGroup.isChecked=true");
			// children listed in the adapter whose ids are selected
			EntityList selection = new EntityList();
			for (Object o : (List) mAdapter.items) {
				User child = (User) o;
				Long id = child.id;
				if (id != null && ((HashSet) mAdapter.extra).contains(id)) {
					selection.add(child);
				}
			}
			selectedChildren.addAll(selection);
		}

		Log.log(3, TAG, "applyFields done");
		object.setChildren(selectedChildren);

	}

	/**
	 * Needs mAdapter created first. mChildrenList gets queryAvailableAsChildren(user.id) when
	 * canBeParent holds and is emptied otherwise. DiffHelper then updates the adapter's items from
	 * its sourceList.
	 */
	public final void updateChildCandidates(User user) {

		if (user.canBeParent()) {
			mChildrenList.clear();
			mChildrenList.addAll(User.queryAvailableAsChildren(user.id));

		} else {
			mChildrenList.clear();

		}

		DiffHelper.updateItems(mAdapter, (ArrayList) mAdapter.sourceList, (List) mAdapter.items, new CloudUtil(13));

	}

	/**
	 * Looks the dialog up by the tag "tag_progress", so repeated show calls never add a second
	 * one. Dismissing happens only while the fragment is visible.
	 */
	public final void showProgress(boolean show) {

		ProgressDialogFragment dialog = (ProgressDialogFragment) getParentFragmentManager().findFragmentByTag("tag_progress");
		if (show && dialog == null) {
			dialog = ProgressDialogFragment.newInstance(null, getString(R.string.label_please_wait), false);
			dialog.show(getParentFragmentManager(), "tag_progress");
		} else if (!show && dialog != null && isVisible()) {
			dialog.dismiss();
		}

	}

	/**
	 * Clears AppFlags.cache, stores one PinChangeRequest under a random request id and sets the
	 * flag. It then enqueues unique work "change_pin" that needs a connected network. The worker
	 * gets only the id, and the uid and PIN come from the cache. A null pin comes from the delete
	 * confirmation.
	 */
	public final void changePin(String pin) {

		showProgress(true);
		FragmentActivity host = getActivity();
		String userUid = entity.user_uid;
		String requestId = java.util.UUID.randomUUID().toString();
		ConcurrentHashMap<String, PinChangeRequest> cache = AppFlags.cache;
		// Clearing before the put leaves at most one pending request in the cache.
		cache.clear();
		cache.put(requestId, new PinChangeRequest(userUid, pin));
		AppFlags.setEnabled(true);

		androidx.work.OneTimeWorkRequest work = new androidx.work.OneTimeWorkRequest.Builder(ChangePinWorker.class)
				.setInputData(new androidx.work.Data.Builder()
						.putString("request_id", requestId)
						.build())
				.setConstraints(new androidx.work.Constraints.Builder()
						.setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
						.build())
				.build();
		// REPLACE makes a newer PIN change take the place of a pending one under the same unique
		// name. Results 3 and 4 undo the cache entry, the flag and the progress. Any other result
		// leaves progress shown until pinChangeEvent.
		int enqueueResult = AppUtils.enqueueOneTimeWork(
				host,
				"change_pin",
				androidx.work.ExistingWorkPolicy.REPLACE,
				work,
				"ChangePinScheduler");
		if (enqueueResult == 3) {
			Log.log(5, "ChangePinScheduler", "PIN change skipped: WorkManager not ready");
			if (requestId != null) cache.remove(requestId);
			AppFlags.setEnabled(false);
			// FragmentManager commits show() asynchronously. Running pending transactions lets
			// showProgress find the dialog just shown by its tag, so it can dismiss it.
			getParentFragmentManager().executePendingTransactions();
			showProgress(false);
		} else if (enqueueResult == 4) {
			Log.error("ChangePinScheduler", "PIN change enqueue failed");
			if (requestId != null) cache.remove(requestId);
			AppFlags.setEnabled(false);
			getParentFragmentManager().executePendingTransactions();
			showProgress(false);
		}

	}

	/**
	 * Null-safe equality test: (null, null) gives false, while (null, "") and ("a", null) give
	 * true.
	 */
	public static boolean stringsDiffer(String s1, String s2) {
		
		if (s1 == null) {
			if (s2 != null) {
				return true;
			}
		} else if (!s1.equals(s2)) {
			return true;
		}

		return false;

	}

	@Override public final String getIdKey() {
		return EXTRA_KEY_ITEM_ID;
	}

	/**
	 * Returns for a null user. It clears the password and pin fields, enables code only for a new
	 * user, and disables user_name when the entity's name is "admin".
	 */
	@Override public final void showEntity(Entity shown, View view) {
		User user = (User) shown;

		if (user == null) return;

		if (myUCWatcher != null) myUCWatcher.setWatching(false);
		setHeaderColors(view, entity.is_active);
		ViewUtil.setViewText(view, R.id.user_name, user.getUserName());
		ViewUtil.setViewText(view, R.id.code, user.code);
		ViewUtil.setViewText(view, R.id.display_name, user.display_name);

		String oib = user.oib;
		// In Montenegro a null oib shows a fixed default value. applyFields reads the field back,
		// so that value is saved unless it is edited.
		if (FiscalConfig.getCountry() == Country2.MONTENEGRO && oib == null) {
			oib = "11111111";
		}
		ViewUtil.setViewText(view, R.id.oib, oib);
		ViewUtil.setViewText(view, R.id.password, null);
		ViewUtil.setViewText(view, R.id.pin, null);
		ViewUtil.setViewText(view, R.id.email, user.email);
		ViewUtil.setViewText(view, R.id.operator_code, user.operator_code);
		ViewUtil.setCheckedState(view, R.id.is_active, user.is_active);
		ViewUtil.setViewEnabled(view, R.id.code, user.id == null); // šifra
																	// naknadno
																	// se ne
																	// mijenja
		ViewUtil.setCheckedState(view, R.id.is_gdpr, user.is_gdpr);

        // u'iraj da se username ne može mijenjati
		ViewUtil.setViewEnabled(view, R.id.user_name, !"admin".equals(entity.getUserName()));

        // offline: user name, code and PIN cannot be edited
        if ((user.id != null) && (!AppUtils.isNetworkOnline())) {

            // For an existing user while offline, these fields stop taking focus and send taps to
            // actionClickListener.
            EditText userName = view.findViewById(R.id.user_name);
            EditText code = view.findViewById(R.id.code);
            TextView pin = view.findViewById(R.id.pin);
            userName.setFocusable(false);
            code.setFocusable(false);
            pin.setFocusable(false);

            userName.setOnClickListener(actionClickListener);
            pin.setOnClickListener(actionClickListener);
            code.setOnClickListener(actionClickListener);

        }

		// je li ovo master uredjaj?
		if (BillingUtil.getBooleanSetting("is_master_device") && (!PrinterSession.getOrLoadUser().id.equals(user.id))) {
			// omogući deaktivaciju
			ViewUtil.setViewEnabled(view, R.id.is_active, true);

		} else {

			// ne dozvoli deaktivaciju
			ViewUtil.setViewEnabled(view, R.id.is_active, false);

		}

		// Runs before the selection restore below so the adapter already holds the candidate
		// children.
		updateChildCandidates(user);

		// uzmi opcije grupe
		for (Object g : mGroupList) {

			Switch cb;

			// Switches missing from the map are skipped. For the "admin" user, the POS_ADMIN
			// switch is forced on and disabled so it cannot be removed.
			cb = ((Switch) mGroupMap.get(((Group) g).group_name));
			if (cb == null) continue;

			// ako je admin a grupa je admin
			if ("admin".equals(user.getUserName()) && "POS_ADMIN".equals(((Group) g).group_name)) {
				cb.setChecked(true);
				cb.setEnabled(false);
                continue;
			}

            cb.setEnabled(true);
            if (user.getGroups().contains(g)) {
                cb.setChecked(true);
            } else {
                cb.setChecked(false);
            }

		}

		Switch part_of_group_checkbox = view.findViewById(R.id.is_group);
		// The is_group switch and the child list's visibility follow whether the user has any
		// children.
		if (user.getChildren().size() < 1) {

			part_of_group_checkbox.setChecked(false);
			childUsersContainer.setVisibility(View.GONE);

		} else {

			part_of_group_checkbox.setChecked(true);
			childUsersContainer.setVisibility(View.VISIBLE);

		}

		// Only a saved user's selection is loaded. The old set is copied before clearing and
		// passed to updateSelection with the new ids in place.
		if (user.id != null) {
			// select the user's current children
			HashSet selectedIds = (HashSet) mAdapter.extra;
			HashSet previousSelection = new HashSet<>(selectedIds);
			selectedIds.clear();
			for (Object child : user.getChildren()) {
				Long id = ((User) child).id;
				if (id != null) {
					selectedIds.add(id);
				}
			}
			mAdapter.updateSelection(previousSelection);
		}

		if (myUCWatcher != null) {
			myUCWatcher.setWatching(true);
		}

	}

	/**
	 * Checks run in order, and the first failure shows a toast and returns false. Rules: a
	 * required, unused user name; code and display name; a tax number outside three countries; a
	 * password unless one is stored; the last-admin guard; exactly one group; and an operator code
	 * in Montenegro.
	 */
	@Override public final boolean isValid() {

		String userName = ViewUtil.getViewText(getView(), R.id.user_name);
		if (FormatUtils.isBlank(userName)) {

			ViewUtil.showShortToastResource(R.string.toast_username_required);
			return false;

		} else {

			// check duplicate login
			User u = User.getByUsernameNormalized(userName);
			// Compared by reference, so the user's own name passes only when the lookup returns
			// this same entity object. A name matching no user is refused while offline.
			if ((u != null) && (u != entity)) {

				ViewUtil.showShortToastResource(R.string.toast_username_already_used);
				return false;

			} else if ((u == null) && (!AppUtils.isNetworkOnline())) {

				ViewUtil.showShortToastResource(R.string.toast_error_offline_mode_edit_user_name);
				return false;

			}

		}

		if (FormatUtils.isBlank(ViewUtil.getViewText(getView(), R.id.code))) {

			ViewUtil.showShortToastResource(R.string.toast_code_required);
			return false;

		}

		if (FormatUtils.isBlank(ViewUtil.getViewText(getView(), R.id.display_name))) {

			ViewUtil.showShortToastResource(R.string.toast_first_last_name_reqired);
			return false;

		}

		// OIB check exclude Montenegro, and Serbia and Kosovo where the tax field is hidden
		if (FiscalConfig.getCountry() != Country2.MONTENEGRO && FiscalConfig.getCountry() != Country2.SERBIA
				&& FiscalConfig.getCountry() != Country2.KOSOVO) {

			// The tax number must be non-blank, pass VatValidator for the configured country and
			// not belong to another user. Montenegro, Serbia and Kosovo skip all three checks.
			String oib = ViewUtil.getViewText(getView(), R.id.oib);

			// tax id check
			VatValidator vatValidator = new VatValidator(FiscalConfig.getCountry());

			if (FormatUtils.isBlank(oib)) {

				ViewUtil.showShortToastResource(R.string.toast_tax_number_required);
				return false;

			}

			if (!vatValidator.isValid(oib)) {

				ViewUtil.showShortToastResource(R.string.toast_tax_number_not_valid);
				return false;

			}

			// tax number duplicate check
			if (User.queryOibCount(oib, entity.id) > 0L) {

				ViewUtil.showShortToastResource(R.string.toast_tax_number_duplicate_warning);
				return false;

			}

		}

		// password required
		if (FormatUtils.isBlank(ViewUtil.getViewText(getView(), R.id.password)) && (!entity.hasPassword())) {

			ViewUtil.showShortToastResource(R.string.toast_password_required);
			return false;

		}

		// pravo mora imati bar trebaš jedna admin osoba
		boolean isGroupAdmin = false;
		// Whether the stored user is in POS_ADMIN decides whether the last-admin guard applies.
		for (Object o : entity.getGroups()) {
			if (((Group) o).group_name.equals("POS_ADMIN")) {
				isGroupAdmin = true;
				break;
			}
		}

		if (isGroupAdmin) {

			boolean adminSwitch = false;
			for (Object o : mGroupList) {

				Switch sw = (Switch) mGroupMap.get(((Group) o).group_name);
				if (!sw.isChecked()) continue;
				if (((Group) o).group_name.equals("POS_ADMIN")) {
					adminSwitch = true;
				}

			}

			if (!adminSwitch) {

				// ima li drugih admina
				List<User> users = User.queryByGroupName("POS_ADMIN");
				// With the POS_ADMIN switch now off, at least two POS_ADMIN users must exist. For
				// example, a result of one user is refused because the last admin would lose the
				// right.
				if (users == null || users.size() < 2) {

					ViewUtil.showShortToastResource(R.string.toast_admin_permission_required);
					return false;

				}

			}

		}

		// dozvoli samo jedno pravo po useru
		int rights_count = 0;
		// Counts every checked switch in mGroupMap. Two checked give the multiple-group warning
		// and none gives the missing-group warning.
		for (Object sw : mGroupMap.values()) {
			if (((Switch) sw).isChecked()) rights_count++;
		}

        if (rights_count > 1) {
            ViewUtil.showShortToastResource(R.string.toast_multiple_user_group_warning);
			return false;

        } else if (rights_count < 1) {
            ViewUtil.showShortToastResource(R.string.toast_user_group_warning);
			return false;

        }

		if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {

			String operator_code = ViewUtil.getViewText(getView(), R.id.operator_code);
			if (FormatUtils.isBlank(operator_code)) {

				ViewUtil.showShortToastResource(R.string.toast_operator_code_required);
				return false;

			}

		}

		return true;

	}

	@Override public final void onDateRangeConfirmed(DialogFragment dialog) {
		if ("tag_pin_input_prompt".equals(dialog.getTag())) {

			String input = ((NoteDialogFragment) dialog).getNoteText();
			int errorType = 1;
			// The checks run in order, so blank input never reaches isLong and non-digits are
			// reported before length. "12a" gets 7 and "123" gets 6.
			if (FormatUtils.isBlank(input)) {
				errorType = 5;
			} else if (!FormatUtils.isLong(input)) {
				errorType = 7;
			} else if (input.length() < 4) {
				errorType = 6;
			} else {
				errorType = 1;
			}
			// The local codes are translated by StringUtil.ordinal, and the branches below
			// test the mapped value. 0 starts the change, and 4 asks whether to delete the PIN.
			errorType = StringUtil.ordinal(errorType);

			if (errorType == 0) {
				changePin(input);

			} else if (errorType == 4) {
				// Targets this fragment, so the positive answer returns here under
				// "tag_delete_pin", which calls changePin(null).
				YesNoDialogFragment deleteDialog = YesNoDialogFragment.newInstance("Delete pin?", null);
				FragmentManager fragmentManager = getParentFragmentManager();
				deleteDialog.setTargetFragment(this, 0);
				deleteDialog.show(fragmentManager, "tag_delete_pin");
			} else if (errorType == 5) {
				ViewUtil.showShortToastMessage("Minimum length of PIN is 4 digits");
			} else if (errorType == 6) {
				ViewUtil.showShortToastMessage("PIN must contain only digits");

			}

		} else if ("tag_delete_pin".equals(dialog.getTag())) {
			changePin(null);

		}

	}

	/**
	 * Declining either dialog leaves the PIN as it is.
	 */
	@Override public final void onNegative(DialogFragment dialog) {
	}

	/**
	 * mGroupList must load here, before onCreateView builds one switch per group.
	 */
	@Override public final void onCreate(Bundle savedInstanceState) {
		
		Log.log(3, TAG, "onCreate");
		super.onCreate(savedInstanceState);
		mGroupList = Group.queryOrderByDisplayName();
		
	}

	/**
	 * Builds the group switches, takes the entity from the listener, wires listeners and the
	 * adapter, then fills from the entity or restores saved state. Finally it sets code
	 * editability, disables the tree without rights, and shows the tax or operator code layouts by
	 * country.
	 */
	@Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final FragmentActivity lifecycleActivity;

		Log.log(3, TAG, "onCreateView");
		
		View view = inflater.inflate(R.layout.fragment_user_detail, container, false);
		
		childUsersRecycler = view.findViewById(R.id.child_users_list);
		lifecycleActivity = getActivity();
		childUsersRecycler.setLayoutManager(new LinearLayoutManager(lifecycleActivity));
		childUsersContainer = view.findViewById(R.id.child_users_list_container);

		mGroupMap = new HashMap<String, Switch>();
		ViewGroup group_list = view.findViewById(R.id.group_list);
		for (Object g : mGroupList) {
			Switch rb = new Switch(getActivity());
			rb.setText(((Group) g).display_name);
			// Each group switch is registered under "Group" plus its name, the key viewState uses
			// to restore it after recreation.
			rb.setOnCheckedChangeListener(new CheckChangeHandler(this, 0));
			// The "Group" + name tag is the key viewState uses to restore each switch after
			// recreation.
			registerView(rb, "Group" + ((Group) g).group_name);
			group_list.addView(rb);

			mGroupMap.put(((Group) g).group_name, rb);
		}

		// entity must be set here, because showEntity and the checks below dereference it.
		entity = (User) listener.getEntity();

		View isGroupSwitch = view.findViewById(R.id.is_group);
		registerView(isGroupSwitch, "isGroup");
		isGroupSwitch.setOnClickListener(new app.ui.settings.ActionClickListener(this, 0));

		Switch activeSwitch = view.findViewById(R.id.is_active);
		activeSwitch.setOnCheckedChangeListener(new CheckedChangeHandler(this, 3));

		view.findViewById(R.id.pin).setOnClickListener(new app.ui.settings.ActionClickListener(this, 1));


		// The adapter must exist before showEntity, which updates its items and selection.
		mChildrenList = new EntityList();
		mAdapter = new RecordListAdapter(LayoutInflater.from(getActivity()), mChildrenList, 1);
		childUsersRecycler.setAdapter(mAdapter);

		// A fresh view is filled from the entity. After recreation, the switches come from
		// viewState and the child selection from the saved id array instead.
		if (savedInstanceState == null) {
			showEntity(entity, view);
		} else {

			// May be null when is_group was off or no child was selected at save time.
			long[] childrenArray = savedInstanceState.getLongArray(STATE_CHILDREN_ARRAY);

			for (HashMap.Entry<String, Switch> entry : ((HashMap<String, Switch>) mGroupMap).entrySet()) {
				viewState.restoreViewState(entry.getValue(), "Group" + entry.getKey());
			}

			Switch isGroup = view.findViewById(R.id.is_group);
			viewState.restoreViewState(isGroup, "isGroup");

			ViewUtil.setViewEnabled(view, R.id.user_name, !"admin".equals(entity.getUserName()));

			updateChildCandidates(entity);

			if (!isGroup.isChecked()) {
				childUsersContainer.setVisibility(View.GONE);
			} else {
				childUsersContainer.setVisibility(View.VISIBLE);

				// Saved child ids are applied only for a saved user with is_group on.
				if (entity.id != null) {

					// set currently selected children
					if (childrenArray != null) {
						HashSet selectedIds = (HashSet) mAdapter.extra;
						HashSet previousSelection = new HashSet<>(selectedIds);
						selectedIds.clear();
						for (long l : childrenArray) {
							selectedIds.add(l);
						}
						mAdapter.updateSelection(previousSelection);

					}
				}
			}

		}

		// new user? always allow ID input...
		ViewUtil.setViewEnabled(view, R.id.code, entity.id == null);

		// Runs after showEntity so that disableViewTree comes after the enabled states set there.
		if ((!PrinterSession.hasPermission2(SecurityArea.USER) || (!BillingUtil.getBooleanSetting("is_master_device")))) {
			ViewUtil.disableViewTree(view, 0);
		}

		// hide Tax
		if ((FiscalConfig.getCountry() == Country2.SERBIA) || (FiscalConfig.getCountry() == Country2.KOSOVO)) {
			ViewUtil.setViewVisibility(view, R.id.oib_layout, View.GONE);
		} else {
			ViewUtil.setViewVisibility(view, R.id.oib_layout, View.VISIBLE);
		}

		if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
			ViewUtil.setViewVisibility(view, R.id.operator_code_layout, View.VISIBLE);
		} else {
			ViewUtil.setViewVisibility(view, R.id.operator_code_layout, View.GONE);
		}

		return view;
	}

	/**
	 * Unregistering must stay paired with the register in onResume, so PinChangeEvent is not
	 * handled while paused.
	 */
	@Override public final void onPause() {
		
		super.onPause();
		
		EventBus.getDefault().unregister(this);

		if (myUCWatcher != null) {
			myUCWatcher.detach();
		}
	}

	@Override public final void onResume() {
		
		super.onResume();
		
		EventBus.getDefault().register(this);

		EditText codeView = getView().findViewById(R.id.code);
		myUCWatcher = UppercaseWatcher.attach(codeView, myFocusHandler);

		// A PIN change still flagged in AppFlags brings the progress dialog back on return.
		showProgress(AppFlags.enabled.get());

	}

	/**
	 * Saves selected child ids only when is_group is on and the set is non-empty; otherwise null
	 * is stored. For example, {3, 9} becomes a two-element array in set iteration order.
	 */
	@Override public final void onSaveInstanceState(Bundle outState) {

		// save children, if any
		long[] childrenArray = null;

		if (((Switch) getView().findViewById(R.id.is_group)).isChecked()) {

			Set<Long> childrenSet = (Set<Long>) mAdapter.extra;

			if (!childrenSet.isEmpty()) {

				childrenArray = new long[childrenSet.size()];

				int index = 0;
				for (long l : childrenSet) {
					childrenArray[index++] = l;
				}

			}

		}

		outState.putLongArray(STATE_CHILDREN_ARRAY, childrenArray);

		super.onSaveInstanceState(outState);

	}

	/**
	 * Runs on the main thread and hides the progress first. A failure shows the error with a
	 * trimmed message, and a success stores the hashed PIN on the entity and commits it.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void pinChangeEvent(PinChangeEvent event){

		showProgress(false);

        if (!event.success) {
            ViewUtil.showShortToastMessage(getString(R.string.label_pin_change_error, FormatUtils.trimToEmpty(event.error)));
            return;
        }

        ViewUtil.showShortToastText(getString(R.string.label_pin_changed));
        entity.setPinHashed(event.pinHashed);
        entity.saveAndCommit();

	}

	@Override public final void onCancelled(DialogFragment dialog) {
	}

	/**
	 * Both headers get one color for an active user and another for an inactive one.
	 */
	public static void setHeaderColors(View view, boolean active) {
		if (active) {
			view.findViewById(R.id.header1).setBackgroundResource(R.color.telekom_dark_blue);
			view.findViewById(R.id.header2).setBackgroundResource(R.color.telekom_dark_blue);
		} else {
			view.findViewById(R.id.header1).setBackgroundResource(R.color.pantheon_dark_red);
			view.findViewById(R.id.header2).setBackgroundResource(R.color.pantheon_dark_red);
		}
	}

	/**
	 * Uses the same two conditions whose failure makes onCreateView disable the view tree: USER
	 * permission and the is_master_device setting.
	 */
	@Override public final boolean hasWriteRights() {
		return PrinterSession.hasPermission2(SecurityArea.USER) && BillingUtil.getBooleanSetting("is_master_device");
	}
}
