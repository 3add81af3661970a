/*
 * Inflates the announcement list and fills it with the visible announcements through a table
 * adapter, saving changed read flags while the view is being built.
 */
package eu.ralsaren.pantheonra.view.announcement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralsaren.pantheonra.entity.Announcement;

import app.tables.TableAdapter;

import java.util.ArrayList;

import si.a1.blagajna.R;

public class AnnouncementFragment extends Fragment {
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_announcement, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.list);

        // A RecyclerView shows nothing without a layout manager, and the linear one stacks rows
        // vertically by default.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        ArrayList<Announcement> announcements = Announcement.queryVisible();

        // Opening the list marks every visible announcement as read
        for(Announcement announcement : announcements) {
            // Only unread entries are saved, so announcements already read cost no extra write.
            // The flag is changed on the same objects the adapter will then display.
            if(announcement.isRead == false) {
                announcement.isRead = true;
                announcement.saveAndCommit();
            }
        }

        TableAdapter tableAdapter = new TableAdapter(inflater, announcements, 1);

        recyclerView.setAdapter(tableAdapter);

        return view;
    }
}
