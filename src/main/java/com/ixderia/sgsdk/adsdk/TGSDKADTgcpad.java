/*
 * Serves a cross-promotion image ad for one scene. preload stores the scene config and downloads
 * its image on an OkHttp background thread into the SDK cache. couldShow checks that the cached
 * file exists, and show decodes it into a cancelable AlertDialog whose tap opens the config's url.
 * The config that preload stores is shared by imageFile, couldShow, show, toappid and cleanCache,
 * so preload has to run first; before it, config is null, which couldShow and cleanCache check
 * for. Listeners are stored only when non-null, so passing null never clears one set earlier.
 */
package com.ixderia.sgsdk.adsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;
import com.ixderia.sgsdk.tgsdklib.ad.CPAdSDK;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADMonitorListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGRewardVideoADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGSDKAD;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKADConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Cross-promotion plugin, one per CP scene: preload caches the scene's image, show puts it on
 * screen in a dialog, and a tap on it opens the promoted app's url.
 */
public class TGSDKADTgcpad implements ITGSDKAD, CPAdSDK {

	/**
	 * The scene config from the latest preload. show reads url and scene from this field, not from
	 * the adconfig it is passed, which only reaches couldShow, and couldShow ignores it.
	 */
	private TGSDKADConfig config = null;
	private ITGADListener adListener = null;
	private ITGADMonitorListener monitorListener = null;

	@Override
	public void init(TGSDKAD adInstance) {

	}

	@Override
	public boolean checkParams(TGSDKAD adInstance) {
		return true;
	}

	@Override
	public boolean checkADSDK(TGSDKAD adInstance) {
		return true;
	}

	@Override
	public String name() {
		return "tgcpad";
	}

	@Override
	public String platformId() {
		return ADPlatform.PLATFORM_TGCPAD;
	}

	@Override
	public String version() {
		return "1.6.7";
	}

	@Override
	public String toappid() {
		return config == null ? null : config.toappid;
	}

	private File imageFile() {
		// The file is named by the server's hashimg, so scenes with the same hashimg share one
		// cached file and a later preload overwrites it.
		return new File(TGSDKUtil.localCachePath(), config.hashimg);
	}

	/**
	 * Downloads the scene's image into the SDK cache under its hashimg name.
	 */
	@Override
	public void preload(Activity activity, TGSDKAD adInstance, TGSDKADConfig adconfig, final ITGPreloadListener listener) {
		// Stored before the download starts, so couldShow already uses this config but stays false
		// until the file has been written.
		this.config = adconfig;
		final File file = imageFile();
		Request request = new Request.Builder().url(adconfig.img).build();
		// enqueue runs these callbacks on an OkHttp worker thread, so onCPADLoaded reaches the
		// listener off the main thread.
		new OkHttpClient().newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// Transport failures go only to the monitor listener; the preload listener is not
				// called.
				fetchFailed(e.getLocalizedMessage());
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					// A non-2xx reply writes no file and is reported as, for example, "HTTP 404".
					if (!response.isSuccessful()) {
						fetchFailed("HTTP " + response.code());
						return;
					}
					OutputStream out = new FileOutputStream(file);
					try {
						// The whole body is read into memory, then written. If reading or writing
						// throws, the exception leaves onResponse and onCPADLoaded is not called.
						out.write(response.body().bytes());
					} finally {
						out.close();
					}
				} finally {
					// Closes the response on every path, including the early return for a failed
					// status.
					response.close();
				}
				if (listener != null) {
					listener.onCPADLoaded(name());
				}
			}
		});
	}

	private void fetchFailed(String error) {
		if (monitorListener != null) {
			monitorListener.onADFetchFailed(name(), error);
		}
	}

	@Override
	public void reloadAd(Activity activity, TGSDKAD adInstance) {

	}

	/**
	 * True once this plugin's CP image is in the cache; it can then fill any scene (backfill).
	 */
	@Override
	public boolean couldShow(TGSDKADConfig config) {
		// The argument is ignored: readiness depends only on this plugin's own config and cached
		// file, so one cached image can serve whatever scene is asked for.
		return this.config != null && imageFile().exists();
	}

	@Override
	public void setADListener(ITGADListener listener) {
		if (listener != null) {
			adListener = listener;
		}
	}

	@Override
	public void setRewardVideoADListener(ITGRewardVideoADListener listener) {

	}

	@Override
	public void setADMonitorListener(ITGADMonitorListener listener) {
		if (listener != null) {
			monitorListener = listener;
		}
	}

	/**
	 * Shows the cached image in a dialog built in code. A tap opens the url and closes it.
	 */
	@Override
	public void show(final Activity activity, TGSDKAD adInstance, TGSDKADConfig adconfig) {
		if (!couldShow(adconfig)) {
			if (adListener != null) {
				adListener.onShowFailed(name(), "couldShow return false");
			}
			return;
		}
		ImageView image = new ImageView(activity);
		image.setImageBitmap(BitmapFactory.decodeFile(imageFile().getAbsolutePath()));
		final AlertDialog dialog = new AlertDialog.Builder(activity).setView(image).setCancelable(true).create();
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The url comes from the config stored by the last preload.
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(config.url)));
				if (adListener != null) {
					adListener.onADClick(name());
				}
				// Dismissing fires the dismiss listener below, so a tap reports onADClick and then
				// onADClose.
				dialog.dismiss();
			}
		});
		// Because the dialog is cancelable, this also fires when the user cancels with back or a
		// tap outside, so onADClose is reported for every way the dialog closes.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				if (adListener != null) {
					adListener.onADClose(name());
				}
			}
		});
		dialog.show();
		// The show is counted under the stored config's scene, after the dialog is up.
		adInstance.countTGCPAD(config.scene);
		if (adListener != null) {
			adListener.onShowSuccess(name());
		}
	}

	@Override
	public void back(Activity activity) {

	}

	@Override
	public void onStart(Activity activity) {

	}

	@Override
	public void onStop(Activity activity) {

	}

	@Override
	public void onPause(Activity activity) {

	}

	@Override
	public void onResume(Activity activity) {

	}

	@Override
	public void onDestroy(Activity activity) {

	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

	}

	@Override
	public void cleanCache() {
		if (config != null) {
			// Deletes only this plugin's image; couldShow stays false until another preload writes
			// the file again.
			imageFile().delete();
		}
	}
}
