package sip;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import finarea.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * Shows the names of the SIP providers. Each getSIPProviders call after an answer asks the core
 * again, so the list is fetched once on showing and once on the first update only; otherwise
 * every answer would start the next request.
 */
public class SIPProviderListFragment extends BaseFragment {
    private ArrayAdapter<String> adapter;
    private boolean updated;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(inflater.getContext());
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updated = false;
        show(getApp().userControl.getSIPProviders());
    }

    public void onProviderListUpdated() {
        if (!updated) {
            updated = true;
            show(getApp().userControl.getSIPProviders());
        }
    }

    private void show(String[] names) {
        if (names == null || adapter == null) {
            return;
        }
        adapter.clear();
        adapter.addAll(names);
    }
}
