/*
 * Phone stand-in: runs the app on Robolectric as a phone would, and plays the phone's part and no
 * more. Wifi is on and joined to the network the user names, with the DHCP gateway on this machine
 * (127.0.0.1); the app's sounds are accepted by Robolectric's MediaPlayer. It launches the
 * manifest's launcher and, whenever a screen starts another or finishes, brings the next one up.
 * Typed lines are the user's taps: tap ID, hold ID, type ID TEXT, check ID, wifi SSID,
 * wait SECONDS, back, quit. After each line, and whenever the screen changes, it prints the screen.
 */
package com.cylaro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import dalvik.system.CloseGuard;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Phone {
	/** The DHCP gateway, 127.0.0.1, as WifiManager gives it */
	private static final int GATEWAY = 0x0100007f;
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	private long idledAt = System.currentTimeMillis();
	private String shown = "";
	private boolean printing = false;

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Phone.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** The start: the app runs until the user quits or its last screen closes. */
	@Test
	public void run() throws Exception {
		final BlockingQueue<String> input = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try {
				BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
				for (String line; (line = console.readLine()) != null;) {
					input.add(line.trim());
				}
			} catch (IOException e) {
				// the console is gone
			}
			input.add("quit");
		});
		reader.setDaemon(true);
		reader.start();
		if (Boolean.getBoolean("phone.log")) {
			ShadowLog.stream = System.out;
		}
		printing = true;
		turnOn(System.getProperty("phone.wifi", "Smart-Kettle"));
		launch();
		while (!screens.isEmpty()) {
			String line = input.poll(50, TimeUnit.MILLISECONDS);
			if ("quit".equals(line)) {
				break;
			}
			if (line != null && !line.isEmpty()) {
				System.out.println("> " + line);
				perform(line);
			}
			settle();
			print(line != null);
		}
	}

	/** Sounds accepted, wifi on and joined to ssid */
	public static void turnOn(String ssid) {
		// A phone logs unclosed resources to its log, not to the user's screen.
		CloseGuard.setReporter((message, allocationSite) -> { });
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		joinWifi(ssid);
	}

	/** The phone is now on the network ssid. */
	public static void joinWifi(String ssid) {
		Application app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = GATEWAY;
		shadowOf(wifi).setDhcpInfo(dhcp);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
		shadowOf(connectivity).setActiveNetworkInfo(network);
	}

	/** Opens the manifest's launcher. */
	public void launch() {
		Application app = RuntimeEnvironment.getApplication();
		open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Opens the screen that intent names, on top of the others. */
	public Activity open(Intent intent) {
		try {
			Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent);
			screens.add(controller);
			return controller.setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The screen on top */
	public Activity top() {
		return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
	}

	/** Runs what the app has posted to its main thread, then brings up started and finished screens. */
	public void settle() {
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - idledAt));
		idledAt = now;
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			open(next);
		}
		for (ActivityController<? extends Activity> controller : new ArrayList<>(screens)) {
			if (controller.get().isFinishing()) {
				screens.remove(controller);
				controller.pause().stop().destroy();
			}
		}
	}

	/** Lets the app run until done says so or millis pass; true when done said so. */
	public boolean await(BooleanSupplier done, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			settle();
			if (done.getAsBoolean()) {
				return true;
			}
			print(false);
			Thread.sleep(20);
		}
		return false;
	}

	/** One typed line */
	public void perform(String line) throws InterruptedException {
		String[] words = line.split("\\s+", 3);
		String command = words[0];
		View view = words.length > 1 ? view(words[1]) : null;
		if (command.equals("wifi") && words.length > 1) {
			joinWifi(line.substring(line.indexOf(' ') + 1).trim());
		} else if (command.equals("wait") && words.length > 1) {
			await(() -> false, (long) (Double.parseDouble(words[1]) * 1000));
		} else if (command.equals("back")) {
			top().onBackPressed();
		} else if (words.length > 1 && view == null) {
			System.out.println("no view " + words[1] + " on this screen");
		} else if (command.equals("tap") || command.equals("check")) {
			if (view.isEnabled() && view.isClickable()) {
				view.performClick();
			}
		} else if (command.equals("hold")) {
			if (view.isEnabled() && view.isLongClickable()) {
				view.performLongClick();
			}
		} else if (command.equals("type")) {
			((TextView) view).setText(words.length > 2 ? words[2] : "");
		} else {
			System.out.println("tap ID, hold ID, type ID TEXT, check ID, wifi SSID, wait SECONDS, back, quit");
		}
	}

	/** The view with that id name on the screen on top */
	public View view(String name) {
		Activity screen = top();
		int id = screen.getResources().getIdentifier(name, "id", screen.getPackageName());
		return id == 0 ? null : screen.findViewById(id);
	}

	private void print(boolean always) {
		if (!printing || screens.isEmpty()) {
			return;
		}
		String screen = screen(top());
		if (always || !screen.equals(shown)) {
			System.out.print(screen);
			shown = screen;
		}
	}

	/** The activity, then each shown view's id with its text, checked state or image */
	public static String screen(Activity activity) {
		StringBuilder text = new StringBuilder("[" + activity.getClass().getSimpleName() + "]\n");
		describe(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void describe(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view.getId() != View.NO_ID && (view.getId() >>> 24) == 0x7f) {
			text.append("  ").append(view.getResources().getResourceEntryName(view.getId()));
			if (view instanceof CompoundButton) {
				text.append(((CompoundButton) view).isChecked() ? " [x]" : " [ ]");
			}
			if (view instanceof TextView) {
				TextView textView = (TextView) view;
				String shownText = String.valueOf(textView.getText());
				if (textView.getTransformationMethod() instanceof PasswordTransformationMethod) {
					shownText = shownText.replaceAll(".", "*");
				}
				text.append(": ").append(shownText);
			}
			if (view instanceof ImageView) {
				ImageView image = (ImageView) view;
				text.append(": ").append(image.getDrawable() == null ? "(no image)"
						: view.getResources().getResourceEntryName(
								shadowOf(image.getDrawable()).getCreatedFromResId()));
			}
			if (!view.isEnabled() || !view.isClickable() && view.hasOnClickListeners()) {
				text.append(" (off)");
			}
			text.append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), text);
			}
		}
	}
}
