/*
 * After login, checks that the boot screen shows the first server's name and status from the test
 * server's list and that AppConfig points at the game host. It then opens the select dialog, lists
 * its three rows and checks that the third row shows its maintenance state. Picking the second row
 * must update the name and status and close the dialog.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevan.android.sphybrid.AppConfig;
import com.sydelix.g10000003.denacn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import support.App;

/** After login the stand-in's servers show with their states; the select dialog changes the server. */
@RunWith(RobolectricTestRunner.class)
public class ServerListTest {

	@Test
	public void listShowsServersAndDialogChangesServer() {
		Dot dot = Game.login().get();
		assertEquals("3区 星河", Game.text(dot, R.id.serverName));
		assertEquals("新服", Game.text(dot, R.id.serverStatus));
		assertEquals("http://" + App.server().gameHost(), AppConfig.getGameServer());

		dot.findViewById(R.id.selectBtn).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dlg.findViewById(R.id.listView1);
		// populateItems builds the rows so that getChildAt can reach the third one.
		shadowOf(list).populateItems();
		assertEquals(3, list.getCount());
		assertEquals("维护", ((TextView) list.getChildAt(2).findViewById(R.id.imageStatus)).getText().toString());

		shadowOf(list).performItemClick(1);
		assertEquals("2区 烈焰", Game.text(dot, R.id.serverName));
		assertEquals("火爆", Game.text(dot, R.id.serverStatus));
		assertFalse(dlg.isShowing());
	}
}
