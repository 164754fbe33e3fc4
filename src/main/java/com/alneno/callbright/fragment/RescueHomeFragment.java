/*
 * Builds the rescue home screen, a set of buttons, one per rescue queue, whose icons and labels
 * depend on the stored role. Tapping a button, or passing a queue in the arguments, opens
 * RescueListFragment for that queue in place of this screen, with a back-stack entry to return to
 * it.
 */
package com.alneno.callbright.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alneno.callbright.BaseApplication;
import com.alneno.callbright.R;
import com.alneno.callbright.view.ScaledButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RescueHomeFragment extends Fragment{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_rescue_buttons, container, false);

		// Role defaults to 0 when it was never stored. Every role but 2 loses the first button, and
		// role 2 gets the extra unassigned icon and the manager labels.
		final int role = BaseApplication.getInstance().getPrefs().getInt("role", 0);

		if(role != BaseApplication.RescueRole.MANAGER){
			// Removing the first child shifts the rest down, so for non-manager roles index 0
			// becomes the layout's second button, which matches the user labels and the icon list
			// without the unassigned icon.
			v.removeViewAt(0);
		}
		List<String> texts = Arrays.asList(getResources()
				.getStringArray(role == BaseApplication.RescueRole.MANAGER ? R.array.rescue_types_manager : R.array.rescue_types_user));
		List<Integer> icons = new ArrayList<Integer>();
		if(role == BaseApplication.RescueRole.MANAGER){
			icons.add(R.drawable.ic_unassigned);
		}
		icons.add(R.drawable.ic_assigned);
		icons.add(R.drawable.ic_no_results);
		icons.add(R.drawable.ic_with_results);
		icons.add(R.drawable.ic_ready_close);
		icons.add(R.drawable.ic_closed);
		// Child i takes icons.get(i) and texts.get(i), so both lists need at least as many entries
		// as there are remaining children. Each button keeps its index to build its queue string
		// together with the role.
		for(int i = 0; i < v.getChildCount(); i++){
			ScaledButton button = (ScaledButton) v.getChildAt(i);
			button.setIcon(icons.get(i));
			button.setText(texts.get(i));
			final int index = i;
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchQueue(BaseApplication.getQueueString(role, index));
				}
			});
		}
		if(getArguments() != null){
			String queue = getArguments().getString("queue");
			if(!TextUtils.isEmpty(queue)){
				launchQueue(queue);
				// The queue argument is removed once it is launched, so recreating this view on
				// return from the list does not open the same queue again.
				getArguments().remove("queue");
			}
		}

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(R.string.rescues);
	}

	private void launchQueue(String queue){
		Bundle extras = new Bundle();
		extras.putString("queue", queue);
		Fragment fragment = new RescueListFragment();
		fragment.setArguments(extras);
		// Adding the replacement to the back stack lets Back restore this button screen.
		getFragmentManager().beginTransaction()
		.replace(R.id.fragment_container, fragment)
		.addToBackStack(null)
		.commit();
	}

}
