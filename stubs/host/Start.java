/*
 * The start: runs the app as Android would on a phone, under Robolectric (README, "Start"):
 * `mvn -q test -Dtest=Start`. The host (AndroidHost) installs the app, the server stand-in
 * (server.BackupServer) starts on a free local port, the app's Application is created, its
 * settings (SyncServerUrl, the app-status URLs) are pointed at the server, then its launcher
 * activity starts; the services it starts run, and the settings, with the account's URLs, are
 * pointed at the server again. It follows the screens the app opens by
 * itself until the app waits for the user, prints what that screen shows and saves a PNG of it in
 * target/start/. It drives no job.
 */
package host;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.tools.PreferencesManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import server.BackupServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		BackupServer server = new BackupServer();
		server.start();
		AndroidHost host = new AndroidHost();
		try {
			System.out.println("Backup server stand-in at " + server.getUrl());
			// the app asks the server for its status as its service starts, then makes its account
			pointAt(RuntimeEnvironment.getApplication(), server);
			host.launch();
			host.runStartedServices();
			pointAt(RuntimeEnvironment.getApplication(), server);

			Activity screen = host.follow(3000, 30000);
			if (screen == null) {
				System.out.println("The app closed.");
				return;
			}
			System.out.println("Screen: " + screen.getClass().getName());
			print(screen.getWindow().getDecorView(), "  ");
			System.out.println("Picture: " + save(screen));
		} finally {
			host.shutdown();
			server.stop();
		}
	}

	/** Points the app's settings at the server: the sync URL, the account's URLs, the app-status URLs. */
	private static void pointAt(Context a_Context, BackupServer a_Server) {
		String url = a_Server.getUrl();
		PreferencesManager.setString(a_Context, PreferencesManager.PREFS_NAME, "syncserverurl", url);
		PreferencesManager.setString(a_Context, PreferencesManager.PREFS_NAME, "syncserverurlwifi", url);
		TVoxSyncAccount account = TVoxSyncAccount.getDefault(a_Context, 0);
		if (account != null) {
			account.SyncServerUrl = url;
			account.SyncServerUrlWifi = url;
			account.save(a_Context);
		}
		SyncProvider.TSettingsServiceInfo settings = SyncProvider.TSettingsServiceInfo.getDefault(a_Context);
		if (settings == null) {
			new SyncProvider.TSettingsServiceInfo(a_Server.getAppStatusUrl(), a_Server.getAppStatusUrl()).create(a_Context);
		} else {
			settings.SyncAppStatusServerUrl = a_Server.getAppStatusUrl();
			settings.SyncAppStatusServerUrlWifi = a_Server.getAppStatusUrl();
			settings.save(a_Context);
		}
	}

	/** Prints the texts the screen shows, buttons in brackets, fields in braces. */
	private static void print(View a_View, String a_Indent) {
		if (a_View.getVisibility() != View.VISIBLE)
			return;
		if (a_View instanceof WebView) {
			ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) a_View).getLastLoadDataWithBaseURL();
			if (data != null)
				System.out.println(a_Indent + Html.fromHtml(data.data).toString().trim().replaceAll("\\s*\n\\s*", "\n" + a_Indent));
		} else if (a_View instanceof TextView) {
			String text = ((TextView) a_View).getText().toString().trim();
			if (a_View instanceof EditText)
				System.out.println(a_Indent + "{" + text + "}");
			else if (a_View instanceof CompoundButton)
				System.out.println(a_Indent + (((CompoundButton) a_View).isChecked() ? "(x) " : "( ) ") + text);
			else if (a_View instanceof Button)
				System.out.println(a_Indent + "[" + text + "]");
			else if (text.length() > 0)
				System.out.println(a_Indent + text);
		} else if (a_View instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) a_View;
			for (int i = 0; i < group.getChildCount(); i++)
				print(group.getChildAt(i), a_Indent);
		}
	}

	/** Draws the screen into target/start/<activity>.png. */
	private static File save(Activity a_Screen) throws Exception {
		View root = a_Screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/start/" + a_Screen.getClass().getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return file.getAbsoluteFile();
	}
}
