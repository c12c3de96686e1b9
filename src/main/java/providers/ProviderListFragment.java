package providers;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import app.calls.model.ProviderInfo;
import app.calls.model.ProviderListState;

import finarea.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * Shows the names of the providers in the order of userControl's provider list. The list is
 * asked for when the screen is shown; a request still running when it is left is cancelled.
 */
public class ProviderListFragment extends BaseFragment {
    private ArrayAdapter<String> adapter;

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
        show(getApp().userControl.getProviderList(false));
    }

    @Override
    public void onPause() {
        getApp().userControl.cancelProviderList();
        super.onPause();
    }

    /**
     * Takes a PROVIDER_LIST_STATE intent; on Received the list is shown.
     */
    public void handleBroadcast(Intent intent) {
        int state = intent.getIntExtra("finarea.MobileVoip.Value.PROVIDER_LIST_STATE", -1);
        if (state == ProviderListState.Received.getCode()) {
            show(getApp().userControl.getProviderList(false));
        }
    }

    private void show(ArrayList<ProviderInfo> providers) {
        if (providers == null || adapter == null) {
            return;
        }
        adapter.clear();
        for (ProviderInfo provider : providers) {
            adapter.add(provider.name);
        }
    }
}
