/*
 * Shows the announcement screen by inflating its layout after the base help activity's own setup
 * has run.
 */
package eu.ralsaren.pantheonra.view.announcement;

import android.os.Bundle;

import app.navigation.BaseHelpActivity;

import si.a1.blagajna.R;

public class AnnouncementActivity extends BaseHelpActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_announcement);
    }
}
