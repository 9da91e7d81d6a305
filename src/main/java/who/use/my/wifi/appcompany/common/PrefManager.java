package who.use.my.wifi.appcompany.common;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {

    private SharedPreferences pref;

    public PrefManager(Context context) {
        pref = context.getSharedPreferences("pref_purchase", Context.MODE_PRIVATE);
    }

    /**
     * This tells whether the ads were removed by a purchase. It is false until a purchase sets
     * the "ads_removed" flag.
     */
    public boolean getvalue() {
        return pref.getBoolean("ads_removed", false);
    }
}
