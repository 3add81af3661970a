/*
 * Shows the table list by adding a TableListFragment to R.id.container under a tag. On recreation
 * the tag lookup finds the fragment the manager restored, so no second copy is added.
 */
package eu.ralsaren.pantheonra.view.tables.list;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import app.navigation.BaseHelpActivity;

import app.tables.TableListFragment;

import si.a1.blagajna.R;

public class TableListActivity extends BaseHelpActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table_list);

        if (getSupportFragmentManager().findFragmentByTag("tag_table_list") == null) {
            TableListFragment f = new TableListFragment();
            FragmentManager ft = getSupportFragmentManager();
            ft.getClass();
            androidx.fragment.app.FragmentTransaction bt = ft.beginTransaction();
            bt.add(R.id.container, f, "tag_table_list");
            bt.commit();
        }
    }

}
