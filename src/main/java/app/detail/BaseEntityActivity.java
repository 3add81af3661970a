package app.detail;

import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.navigation.BaseHelpActivity;
import app.undo.DetailListener;
import app.util.MultiTextWatcher;

import eu.ralsaren.pantheonra.entity.Entity;

import java.util.ArrayList;

import licensing.SecurityArea;

import si.a1.blagajna.R;

/**
 * List of one kind of entity beside its detail pane: the search field filters the list, a tap on
 * a row shows that entity in the detail fragment, and the "new" button adds an unsaved entity.
 */
public abstract class BaseEntityActivity extends BaseHelpActivity implements DetailListener {
    public final ArrayList entities = new ArrayList();
    /** The entity shown in the detail pane, or null. */
    public Entity currentEntity;
    /** Set while currentEntity is new: the next reload of the list keeps it. */
    public boolean keepSelected;
    public EditText searchField;
    /** Subclasses may set their own watcher in onCreate, after super.onCreate. */
    public TextWatcher searchWatcher;
    public RecyclerView list;

    public abstract SecurityArea getSecurityArea();

    public abstract boolean isModuleEnabled();

    public abstract Entity loadEntity(Long id);

    public abstract String getIdExtraKey();

    public abstract DetailFragment getDetailFragment(boolean create);

    public abstract Entity createEntity();

    public abstract void onEntityChanged(Object entity);

    public abstract void searchEntities(String query);

    public abstract void clearPendingAction();

    public abstract void selectPosition(int position);

    public abstract void setupList(RecyclerView list);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master_detail);
        list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        searchField = findViewById(R.id.editTextSearch);
        // The detail pane clears the options menu, so "new" is a button beside the list.
        View addButton = findViewById(R.id.button_new);
        addButton.setVisibility(isModuleEnabled() ? View.VISIBLE : View.GONE);
        addButton.setOnClickListener(view -> addEntity());
        // An entity asked for by id in the intent is shown at once.
        if (getIntent().hasExtra(getIdExtraKey())) {
            currentEntity = loadEntity(getIntent().getLongExtra(getIdExtraKey(), -1));
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (searchWatcher == null) {
            searchWatcher = new MultiTextWatcher(this, 1);
        }
        searchField.addTextChangedListener(searchWatcher);
        if (currentEntity != null) {
            showEntity(currentEntity, true);
        }
        applySearch(searchField.getText().toString());
    }

    /** Creates the list's adapter, for a list result that arrives before setupList ran. */
    public final void initAdapter() {
        setupList(list);
    }

    public final void applySearch(String query) {
        searchEntities(query);
    }

    /** A new search drops any list update still waiting from the one before. */
    public final void updateState() {
        clearPendingAction();
    }

    /** Shows the entity at the list position in the detail pane. */
    public final void selectEntityAt(int position) {
        if (position < 0 || position >= entities.size()) {
            return;
        }
        currentEntity = (Entity) entities.get(position);
        showEntity(currentEntity, true);
    }

    public final void showEntity(Entity entity, boolean forceUpdate) {
        currentEntity = entity;
        selectPosition(entities.indexOf(entity));
        getDetailFragment(true).setEntity(entity, true, forceUpdate);
        updateHeader(headerFor(entity));
        invalidateOptionsMenu();
    }

    public final Entity findEntity(long id) {
        for (Object o : entities) {
            Entity e = (Entity) o;
            if (e.id != null && e.id == id) {
                return e;
            }
        }
        return loadEntity(id);
    }

    public final boolean isDetailPaneVisible() {
        return findViewById(R.id.detail_container).getVisibility() == View.VISIBLE;
    }

    /** The first list result creates the adapter. */
    public final void refreshList() {
        RecyclerView.Adapter adapter = list.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            initAdapter();
        }
    }

    public final String headerFor(Entity entity) {
        return entity == null ? "" : entity.toString();
    }

    public final void updateHeader(String header) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(header);
        }
    }

    /** Adds a new, unsaved entity to the list and shows it for editing. */
    public final void addEntity() {
        Entity entity = createEntity();
        entities.add(entity);
        keepSelected = true;
        refreshList();
        showEntity(entity, true);
    }

    @Override
    public Object getEntity() {
        return currentEntity;
    }

    @Override
    public void onItemStored(Object obj) {
        keepSelected = false;
        refreshList();
        updateHeader(headerFor((Entity) obj));
        invalidateOptionsMenu();
    }

    @Override
    public void onItemChanged(Object obj) {
        onEntityChanged(obj);
    }

    /** An unsaved new entity leaves the list when its edit is canceled. */
    @Override
    public void onItemCanceled(Object obj) {
        Entity entity = (Entity) obj;
        if (entity != null && entity.id == null) {
            entities.remove(entity);
            keepSelected = false;
            currentEntity = null;
            selectPosition(-1);
            refreshList();
        }
    }
}
