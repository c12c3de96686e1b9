package finarea.MobileVoip.ui.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.calls.model.InAppPurchase;

import finarea.InternetCalls.R;

import providers.ProviderListFragment;
import shared.MobileVoip.MobileApplication;
import sip.SIPProviderListFragment;
import verification.VerificationFragment;

/**
 * The launcher: shows the phone number verification as its content; its options menu opens the
 * provider lists.
 */
public class MainActivity extends BaseActivity {

    public static MainActivity instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_content, new VerificationFragment(), VerificationFragment.class.getName())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_providers) {
            show(new ProviderListFragment());
            return true;
        }
        if (item.getItemId() == R.id.menu_sip_providers) {
            show(new SIPProviderListFragment());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the fragment as the content under its class name; Back returns to the one before.
     */
    private void show(Fragment fragment) {
        String name = fragment.getClass().getName();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content, fragment, name)
                .addToBackStack(name)
                .commit();
    }

    /**
     * Shows how the credit purchase stands when it cannot go on: in-app billing is not possible,
     * or the error it ended with.
     */
    public void showBuyCredit() {
        InAppPurchase purchase = MobileApplication.instance.userControl.getBuyCreditPurchase();
        if (purchase == null) {
            return;
        }
        if (purchase.isInAppBillingNotPossible()) {
            Toast.makeText(this, R.string.MainActivity_InAppBillingNotPossible, Toast.LENGTH_LONG).show();
        } else if (purchase.getErrorText() != null) {
            Toast.makeText(this, purchase.getErrorText(), Toast.LENGTH_LONG).show();
        }
    }
}
