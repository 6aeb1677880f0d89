/*
 * Tests ModDevice and its three editors, ModDeviceName, ModDeviceInput and ModDeviceOutput, on a
 * stored 4-by-4 device. Before each test a second device named Stage is stored so a used name can
 * be tried. Each edit starts from the intent ModDevice fires, saves through the shared save
 * helper, and checks the toast on rejection, or the returned intent and the database row on
 * success. The static start, next and tap helpers are also used by LinkDeviceTest.
 */
package sct.com.matrixcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/* Device info, and renaming the device, an input and an output with a picked icon. */
@RunWith(RobolectricTestRunner.class)
public class ModDeviceTest {
	long id;
	ModDevice info;

	@Before
	public void openInfo() {
		MainActivityTest.store("Stage", "127.0.0.2", "04");
		// Hall is stored second, so its id differs from Stage's.
		id = MainActivityTest.store("Hall", "127.0.0.1", "04");
		info = start(ModDevice.class, new Intent().putExtra("putId", "" + id));
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setClass points the intent at the screen; setup runs create, start and resume so views
		// and listeners exist.
		return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
	}

	static Intent next(Activity from, Class<?> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails the test if the last started screen is not the expected one.
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static void tap(AdapterView<?> grid, int position) {
		// Builds the cell view from the adapter and passes the adapter's id, as a real tap would.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, grid.getAdapter().getItemId(position));
	}

	String cell(int grid, int position) {
		GridView g = info.findViewById(grid);
		return ((TextView) g.getAdapter().getView(position, null, g).findViewById(R.id.modIoName)).getText().toString();
	}

	Cursor row() {
		MainDB db = new MainDB(RuntimeEnvironment.getApplication());
		db.open();
		// Opens a new connection on each call; the cursor is on the row, with columns in MainDB's
		// column order.
		return db.get(id);
	}

	/* Types the name, picks the icon at pickPosition, saves; returns the started intent or null. */
	<T extends Activity> Intent save(Class<T> editor, Intent intent, int nameId, int gridId, int saveId, String name, int pickPosition) {
		T screen = start(editor, intent);
		((EditText) screen.findViewById(nameId)).setText(name);
		tap((GridView) screen.findViewById(gridId), pickPosition);
		// A rejected save starts nothing, so the result is null.
		screen.findViewById(saveId).performClick();
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void showsStoredInputAndOutputNames() {
		assertEquals("Hall", ((TextView) info.findViewById(R.id.modDeviceName)).getText().toString());
		assertEquals("Input 3", cell(R.id.inputGridView, 2));
		assertEquals("Output 4", cell(R.id.outputGridView, 3));
		assertEquals(4, ((GridView) info.findViewById(R.id.outputGridView)).getAdapter().getCount());
	}

	@Test
	public void renamesDeviceWithIconAndRejectsEmptyOrUsedName() {
		info.findViewById(R.id.modNameLinear).performClick();
		Intent edit = next(info, ModDeviceName.class);
		// An empty name is rejected first, and with no started screen save returns null.
		assertNull(save(ModDeviceName.class, edit, R.id.modDeviceName, R.id.modDeviceGrid, R.id.modDeviceSave, "", 1));
		assertEquals("Error!\nPlease input the name", ShadowToast.getTextOfLatestToast());
		assertNull(save(ModDeviceName.class, edit, R.id.modDeviceName, R.id.modDeviceGrid, R.id.modDeviceSave, "Stage", 1));
		assertEquals("Error!\nThis name already exists", ShadowToast.getTextOfLatestToast());
		// The rejected saves left the stored name unchanged.
		assertEquals("Hall", row().getString(1));

		Intent back = save(ModDeviceName.class, edit, R.id.modDeviceName, R.id.modDeviceGrid, R.id.modDeviceSave, "Lobby", 2);
		assertEquals(ModDevice.class.getName(), back.getComponent().getClassName());
		assertEquals("" + id, back.getStringExtra("putId"));
		assertEquals("Lobby", row().getString(1));
		// Grid position 2 picks ma02, so the picked icon's number follows its position.
		assertEquals("" + R.drawable.ma02, row().getString(3));
	}

	@Test
	public void renamesInputWithIconAndRejectsEmptyOrUsedName() {
		// Position 1 is the second input, so only entry 2 of the list changes.
		tap((GridView) info.findViewById(R.id.inputGridView), 1);
		Intent edit = next(info, ModDeviceInput.class);
		assertNull(save(ModDeviceInput.class, edit, R.id.modInputName, R.id.modInputGrid, R.id.modInputSave, "", 3));
		assertEquals("Error!\nPlease input the name", ShadowToast.getTextOfLatestToast());
		assertNull(save(ModDeviceInput.class, edit, R.id.modInputName, R.id.modInputGrid, R.id.modInputSave, "Input 1", 3));
		assertEquals("Error!\nThis name already exists", ShadowToast.getTextOfLatestToast());
		// ", " is the list separator, so a name holding it would split into two entries.
		assertNull(save(ModDeviceInput.class, edit, R.id.modInputName, R.id.modInputGrid, R.id.modInputSave, "DVD, PC", 3));
		assertEquals("Error!\nThe name can't contain \", \"", ShadowToast.getTextOfLatestToast());

		Intent back = save(ModDeviceInput.class, edit, R.id.modInputName, R.id.modInputGrid, R.id.modInputSave, "DVD", 3);
		assertEquals("" + id, back.getStringExtra("putId"));
		assertEquals("Input 1, DVD, Input 3, Input 4, ", row().getString(6));
		String in00 = R.drawable.in00 + ", ";
		// Pick 3 gives in03 for input 2, and the other inputs keep in00.
		assertEquals(in00 + R.drawable.in03 + ", " + in00 + in00, row().getString(7));
		// Reopening ModDevice with the returned intent shows the new name.
		info = start(ModDevice.class, back);
		assertEquals("DVD", cell(R.id.inputGridView, 1));
	}

	@Test
	public void renamesOutputWithIconAndRejectsEmptyOrUsedName() {
		tap((GridView) info.findViewById(R.id.outputGridView), 3);
		Intent edit = next(info, ModDeviceOutput.class);
		assertNull(save(ModDeviceOutput.class, edit, R.id.modOutputName, R.id.modOutputGrid, R.id.modOutputSave, "", 5));
		assertEquals("Error!\nPlease input the name", ShadowToast.getTextOfLatestToast());
		assertNull(save(ModDeviceOutput.class, edit, R.id.modOutputName, R.id.modOutputGrid, R.id.modOutputSave, "Output 2", 5));
		assertEquals("Error!\nThis name already exists", ShadowToast.getTextOfLatestToast());
		// The same separator rule holds for outputs.
		assertNull(save(ModDeviceOutput.class, edit, R.id.modOutputName, R.id.modOutputGrid, R.id.modOutputSave, "TV, Projector", 5));
		assertEquals("Error!\nThe name can't contain \", \"", ShadowToast.getTextOfLatestToast());

		Intent back = save(ModDeviceOutput.class, edit, R.id.modOutputName, R.id.modOutputGrid, R.id.modOutputSave, "Projector", 5);
		assertEquals("" + id, back.getStringExtra("putId"));
		assertEquals("Output 1, Output 2, Output 3, Projector, ", row().getString(8));
		String ou00 = R.drawable.ou00 + ", ";
		// Position 5 gives ou05 on output 4, the last entry.
		assertEquals(ou00 + ou00 + ou00 + R.drawable.ou05 + ", ", row().getString(9));
	}
}
