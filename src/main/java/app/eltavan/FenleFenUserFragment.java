/*
 * Provides a one-page wizard step where the signed-in user sets a password and edits the display
 * name, tax number and code. onCreateView loads the user through PrinterSession, fills the name,
 * tax number and code fields, and empties both password fields. It hands the view, host activity,
 * user and field references to a PasswordFormState, which later validation and prepare read, so
 * onCreateView must run before them. currentPage indexes PAGE_STATES, and CloudUtil.showOnlyTag
 * shows the matching tagged child. With one page, index 0 is both first and last, so canGoBack and
 * canProceed both return true there.
 */
package app.eltavan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.config.FiscalConfig;
import app.fiscal3.CloudUtil;
import app.print.PrinterSession;
import app.printer.CommandBuilder;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.entity.User;

import registry.LeaveGuard;
import registry.Preparable;
import registry.WizardStep;

import si.a1.blagajna.R;

public class FenleFenUserFragment extends Fragment implements WizardStep, LeaveGuard, Preparable {
    /**
     * Tags of the pages inside pageContainer, in order. With a single entry, currentPage can only
     * be 0.
     */
    public final String[] PAGE_STATES = {"state1"};
    public static final String HELP_URL = "https://usersite.example/Wiki/tabid/178/language/sl-SI/Default.aspx?htmlid=1004357";
    /**
     * Created once when the class loads and shared by every instance; the help-link listener reads
     * it.
     */
    public static final CommandBuilder logger = FiscalConfig.createFiscalConnection();
    /**
     * Owned by this fragment and filled in onCreateView; canLeave, the blocked-navigation handlers
     * and prepare all read it.
     */
    public final PasswordFormState formState = new PasswordFormState();
    /**
     * Index into PAGE_STATES, kept between 0 and the last index by every method that writes it.
     */
    public int currentPage = 0;
    public final CloudUtil pageNavigator = CloudUtil.getInstance();
    public ViewGroup pageContainer;

    @Override
    public final boolean canGoBack() {
        return currentPage == 0;
    }

    @Override
    public final boolean canProceed() {
        return currentPage == PAGE_STATES.length - 1;
    }

    @Override
    public final boolean canLeave() {
        PasswordFormState state = formState;
        return state.validatePasswords();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment returns the view and the framework
        // adds it to the container itself.
        View view = inflater.inflate(R.layout.fragment_fenlefen_user, container, false);
        // The root view doubles as the page container whose tagged children showOnlyTag switches
        // between.
        pageContainer = (ViewGroup) view;

        view.findViewById(R.id.fiscallwizz_help_link).setOnClickListener(new FenleFenClickListener(this, 0));
        view.findViewById(R.id.closeButton).setOnClickListener(new FenleFenClickListener(this, 1));
        PasswordFormState state = formState;
        state.view = view;
        state.activity = getActivity();
        // This user object is the same one prepare later writes the edited values to.
        state.user = PrinterSession.getOrLoadUser();
        state.passwordField = (EditText) state.view.findViewById(R.id.password);
        state.password2Field = (EditText) state.view.findViewById(R.id.password2);
        EditText oibField = (EditText) state.view.findViewById(R.id.oib);
        EditText displayNameField = (EditText) state.view.findViewById(R.id.display_name);
        EditText codeField = (EditText) state.view.findViewById(R.id.code);
        User shown = (User) state.user; // the signed-in user's name, tax number and code, which prepare stores back
        displayNameField.setText(shown.display_name);
        oibField.setText(shown.oib);
        codeField.setText(shown.code);
        ViewGroup container2 = pageContainer;
        // Shows the page at currentPage, which is 0 on first creation but keeps its value if the
        // view is created again.
        String nextTag = PAGE_STATES[currentPage];
        CloudUtil navigator = pageNavigator;
        CloudUtil.showOnlyTag(container2, nextTag);
        // Both password fields start empty, so validation fails until the user types matching
        // passwords.
        String passwordStr = "";
        ((EditText) state.passwordField).setText(passwordStr);
        String confirmStr = "";
        ((EditText) state.password2Field).setText(confirmStr);
        return view;
    }

    @Override
    public final void onEntered() {
        ViewGroup container = pageContainer;
        String nextTag = PAGE_STATES[0];
        CloudUtil navigator = pageNavigator;
        CloudUtil.showOnlyTag(container, nextTag);
        // Entering the step always resets to the first page.
        currentPage = 0;
    }

    @Override
    public final void onReturned() {
        ViewGroup container = pageContainer;
        // Returning to the step jumps to the last page; with one entry in PAGE_STATES this is also
        // index 0.
        int lastIndex = PAGE_STATES.length - 1;
        String nextTag = PAGE_STATES[lastIndex];
        CloudUtil navigator = pageNavigator;
        CloudUtil.showOnlyTag(container, nextTag);
        currentPage = lastIndex;
    }

    @Override
    public final void onBackBlocked() {
        // The flag is true when the move is skipped: on any page other than 0 the method returns
        // at once, and on page 0 it returns when the passwords fail validation.
        boolean lastIndex;
        if (currentPage != 0) {
            lastIndex = true;
        } else {
            boolean valid = formState.validatePasswords();
            lastIndex = !valid;
        }
        if (lastIndex) return;
        int current = currentPage;
        // Steps back one page, clamped at 0; from page 0 the index stays 0 and that page is only
        // shown again.
        int newPage = current > 0 ? current - 1 : 0;
        currentPage = newPage;
        ViewGroup container = pageContainer;
        String nextTag = PAGE_STATES[currentPage];
        CloudUtil navigator = pageNavigator;
        CloudUtil.showOnlyTag(container, nextTag);
    }

    @Override
    public final void onProceedBlocked() {
        // Same skip rule as onBackBlocked: only page 0 with valid passwords lets the move go on.
        boolean lastIndex;
        if (currentPage != 0) {
            lastIndex = true;
        } else {
            boolean valid = formState.validatePasswords();
            lastIndex = !valid;
        }
        if (lastIndex) return;
        int current = currentPage;
        // Advances one page, clamped at the last index; with PAGE_STATES of length 1, index 0
        // stays 0.
        int newPage = current < PAGE_STATES.length - 1 ? current + 1 : PAGE_STATES.length - 1;
        currentPage = newPage;
        ViewGroup container = pageContainer;
        String nextTag = PAGE_STATES[currentPage];
        CloudUtil navigator = pageNavigator;
        CloudUtil.showOnlyTag(container, nextTag);
    }

    @Override
    public final void prepare() {
        // prepare does not call validatePasswords itself, so whatever the first password field
        // holds is stored.
        PasswordFormState state = formState;
        // Stores the typed password, name, tax number and code on the user loaded in onCreateView and marks that user active.
        // The user is committed before the toast confirms the change.
        String pwd = ((EditText) state.passwordField).getText().toString();
        ((User) state.user).setPassword(pwd);
        User user = (User) state.user;
        user.display_name = ViewUtil.getViewText(state.view, R.id.display_name);
        user.oib = ViewUtil.getViewText(state.view, R.id.oib); // the cashier's tax number, which each fiscalized invoice carries
        user.code = ViewUtil.getViewText(state.view, R.id.code);
        // The user is marked active whatever its earlier state was.
        user.is_active = true;
        user.saveAndCommit();
        ViewUtil.showShortToast(R.string.password_changed);
    }
}
