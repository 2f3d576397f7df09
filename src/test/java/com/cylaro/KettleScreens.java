package com.cylaro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylaro.Entity.DBAdapter;
import com.cylaro.stubs.Kettle;
import com.cylaro.stubs.Phone;
import com.utils.PlaySoundHelper;
import com.utils.WifiHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/**
 * The screens on the phone stand-in, with the kettle stand-in on 127.0.0.1 (home address 127.0.0.2)
 * and the phone on the kettle's network.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class KettleScreens {
	protected final Application app = RuntimeEnvironment.getApplication();
	protected Phone phone = new Phone();
	protected Kettle kettle;

	@Before
	public void startKettleAndPhone() throws IOException {
		kettle = new Kettle("127.0.0.1", "127.0.0.2");
		Phone.turnOn("Smart-Kettle");
		// What Main leaves behind: the kettle's network registered, and no sounds loaded yet.
		WifiHelper.getInstance().SetCurrentActivity(Robolectric.buildActivity(Activity.class).get(),
				"Smart-Kettle");
		PlaySoundHelper.setInstance(null);
	}

	@After
	public void stopKettle() throws IOException {
		if (kettle != null) {
			kettle.stop();
		}
	}

	protected Activity open(Class<? extends Activity> screen) {
		return phone.open(new Intent(app, screen));
	}

	protected Activity open(Intent intent) {
		return phone.open(intent);
	}

	protected void tap(String id) throws InterruptedException {
		phone.perform("tap " + id);
		phone.settle();
	}

	protected String text(int view) {
		return String.valueOf(((TextView) phone.top().findViewById(view)).getText());
	}

	protected int image(int view) {
		return shadowOf(((ImageView) phone.top().findViewById(view)).getDrawable()).getCreatedFromResId();
	}

	/** Lets the app run until that view shows that string */
	protected void awaitText(int view, int string) throws InterruptedException {
		assertTrue(app.getString(string), phone.await(() -> app.getString(string).equals(text(view)), 15000));
	}

	protected void awaitScreen(Class<? extends Activity> screen) throws InterruptedException {
		assertTrue(screen.getSimpleName(), phone.await(() -> screen.isInstance(phone.top()), 15000));
	}

	/** A frame from the kettle, handed to that screen's handler as its socket hands it */
	protected void reply(Handler handler, int... frame) {
		byte[] data = new byte[frame.length];
		for (int i = 0; i < frame.length; i++) {
			data[i] = (byte) frame[i];
		}
		Message msg = handler.obtainMessage();
		msg.arg1 = 1;
		msg.obj = data;
		handler.handleMessage(msg);
	}

	protected void saveRow(String name, String pwd, String serverIp) {
		DBAdapter db = new DBAdapter(app);
		db.open();
		db.insertContact(name, pwd, serverIp);
		db.close();
	}

	/** Each stored row as name|pwd|server_ip, in _id order */
	protected String rows() {
		DBAdapter db = new DBAdapter(app);
		db.open();
		StringBuilder rows = new StringBuilder();
		Cursor c = db.getAllContacts();
		while (c.moveToNext()) {
			rows.append(c.getString(1)).append('|').append(c.getString(2)).append('|').append(c.getString(3))
					.append('\n');
		}
		c.close();
		db.close();
		return rows.toString();
	}
}
