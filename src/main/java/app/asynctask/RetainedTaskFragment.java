/*
 * Headless fragment, retained across activity recreation, that holds runnables until its activity
 * is created and then runs them on the UI thread. The ready flag and the pending queue are guarded
 * by lock. onActivityCreated drains the queue, and onDetach sends later posts back into it.
 */
package app.asynctask;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.LinkedList;

public class RetainedTaskFragment extends Fragment{

	public final Object lock = new Object();
	public Boolean ready = Boolean.FALSE;
	public final LinkedList<Runnable> pending = new LinkedList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		synchronized (lock) {
			ready = Boolean.TRUE;
			int spos = pending.size();
			// The count is taken up front, and entries are removed from the head, so queued
			// runnables run in the order they were posted.
			while (spos-- > 0) {
				Runnable executable = pending.remove(0);
				getActivity().runOnUiThread(executable);
			}
		}
	}

	@Override
	public final void onDetach() {
		super.onDetach();
		synchronized (lock) {
			ready = Boolean.FALSE;
		}
	}

	public final void postWhenReady(Runnable executable) {
		boolean b;
		synchronized (lock) {
			b=ready;
			if (!b) {
				pending.add(executable);
			}
		}
		// The runnable is started outside the lock, because runOnUiThread runs it inline when
		// called on the UI thread.
		if (b) {
			getActivity().runOnUiThread(executable);
		}
	}

}
