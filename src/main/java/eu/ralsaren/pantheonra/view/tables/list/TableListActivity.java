package eu.ralsaren.pantheonra.view.tables.list;

import android.os.Bundle;

import androidx.fragment.app.v0_2;

import app.navigation.BaseHelpActivity;

import app.tables.TableListFragment;

import si.a1.blagajna.R;

public class TableListActivity extends BaseHelpActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table_list);

        // A TableListFragment is added to R.id.container only when nothing is found under
        // "tag_table_list".
        if (T().B("tag_table_list") == null) {
            TableListFragment f = new TableListFragment();
            v0_2 ft = T();
            ft.getClass();
            androidx.fragment.app.a_2 bt = new androidx.fragment.app.a_2(ft);
            bt.c(R.id.container, f, "tag_table_list", 1);
            bt.f(false);
        }
    }

}
