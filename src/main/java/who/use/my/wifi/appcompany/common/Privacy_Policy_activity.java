/*
 * Shows the privacy policy screen: onCreate inflates the privacy_policy_activity layout, whose
 * text the tests read from the privacy_policy string.
 */
package who.use.my.wifi.appcompany.common;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import who.use.my.wifi.appcompany.R;

public class Privacy_Policy_activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy_activity);
    }
}
