/*
 * Checks that MainActivity lists the stored devices with their sizes and opens the right screen
 * with the row's putId; store here is the row builder that the other test classes share.
 */
package sct.com.matrixcontroller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/* The start screen lists the stored devices and opens LinkDevice, or ModDevice in info mode. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static long store(String name, String ip, String size) {
		MainDB db = new MainDB(RuntimeEnvironment.getApplication());
		db.open();
		// Same rule as MainActivity.toSize: "0A" is 10, and n serves for both inputs and outputs.
		int n = size.equals("0A") ? 10 : Integer.parseInt(size);
		String inNames = "", inImages = "", outNames = "", outImages = "";
		for (int i = 1; i <= n; i++) {
			// Each entry ends in ", ", so "04" gives "Input 1, Input 2, Input 3, Input 4, " with
			// in00 for every image.
			inNames += "Input " + i + ", ";
			inImages += R.drawable.in00 + ", ";
			outNames += "Output " + i + ", ";
			outImages += R.drawable.ou00 + ", ";
		}
		// The size text goes in as given for both sizes; the returned _id is what tests pass as
		// putId.
		long id = db.append(name, ip, "" + R.drawable.ma00, size, size, inNames, inImages, outNames, outImages);
		db.close();
		return id;
	}

	@Test
	public void listsDevicesAndOpensThem() {
		store("Hall", "127.0.0.1", "04");
		long second = store("Stage", "127.0.0.2", "0A");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.findViewById(R.id.mainListView);
		assertEquals(2, list.getAdapter().getCount());
		android.view.View row = list.getAdapter().getView(1, null, list);
		assertEquals("Stage", ((TextView) row.findViewById(R.id.mainName)).getText().toString());
		assertEquals("127.0.0.2", ((TextView) row.findViewById(R.id.mainIp)).getText().toString());
		// "0A" in both size columns is shown as 10.
		assertEquals("10 in/10 out", ((TextView) row.findViewById(R.id.mainType)).getText().toString());
		assertEquals("4 in/4 out", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.mainType)).getText().toString());

		// Rows follow the cursor, so position 1 is Stage, the second stored.
		list.performItemClick(row, 1, list.getAdapter().getItemId(1));
		Intent link = shadowOf(main).getNextStartedActivity();
		assertEquals(LinkDevice.class.getName(), link.getComponent().getClassName());
		assertEquals("" + second, link.getStringExtra("putId"));

		// A new screen, since the click finished the first one.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = main.findViewById(R.id.mainListView);
		main.findViewById(R.id.infoButton).performClick();
		// The listener ignores the row view, so null is enough here.
		list.performItemClick(null, 1, list.getAdapter().getItemId(1));
		Intent info = shadowOf(main).getNextStartedActivity();
		assertEquals(ModDevice.class.getName(), info.getComponent().getClassName());
		assertEquals("" + second, info.getStringExtra("putId"));
	}
}
