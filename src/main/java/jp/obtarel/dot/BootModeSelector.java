package jp.obtarel.dot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralnevan.android.sphybrid.AppConfig;

/**
 * Lists AppConfig's boot modes for a developer to choose the one to boot. The choice becomes the
 * current boot mode and is returned as the extra "bootMode"; backing out leaves the mode as it was.
 */
public class BootModeSelector extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final AppConfig.BootMode[] modes = AppConfig.getBootModes();
		String[] names = new String[modes.length];
		for (int i = 0; i < modes.length; i++) {
			names[i] = modes[i].name;
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AppConfig.setBootMode(modes[position].name);
				setResult(RESULT_OK, new Intent().putExtra("bootMode", modes[position].name));
				finish();
			}
		});
		setContentView(list);
		setTitle("启动模式: " + AppConfig.getBootMode());
	}
}
