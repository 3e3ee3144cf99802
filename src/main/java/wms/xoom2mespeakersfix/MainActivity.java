package wms.xoom2mespeakersfix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// Started by the launcher: starts MyService and closes
public class MainActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, MyService.class));
		finish();
	}
}
