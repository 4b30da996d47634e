/*
 * Shows, in a single text view, the string passed under the key "value" in the launching intent's
 * extras. It expects those extras to be present.
 */
package hk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.tq.R;

public class ComProfileDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);
        Bundle bundle = this.getIntent().getExtras();
        String value = bundle.getString("value");
        TextView tv = (TextView) findViewById(R.id.text_profile);
        tv.setText(value);
    }
}
