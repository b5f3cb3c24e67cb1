/*
 * Unpacks bundled assets into the directory from App.getUnpackDir on a background task. Each
 * top-level asset ending in .jpg is read as gzip data and written, decompressed, to a file named
 * without that extension. onPreExecute shows a spinner, doInBackground writes the files and stops
 * at the first failure, and onPostExecute dismisses the spinner and then runs the callback.
 * concatAndDecompress joins its input assets into one stream before decompressing.
 */
package app.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.view.WindowManager;

import com.prirovio.alquran.ActivityHome;
import com.prirovio.alquran.App;
import com.prirovio.alquran.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.GZIPInputStream;

public abstract class AssetUnpacker
{

	static boolean unpackAsset(Context activity, String[] input, File output){

		return concatAndDecompress(activity,input,output);

	}

	public static void extractAssetsAsync(final Context activity, final boolean darkTheme, final Runnable callback){

		(new AsyncTask<String,String, Boolean>(){

			private ProgressDialog progressDialog;

			@Override
			protected Boolean doInBackground(String[] others) {

				AssetManager am = activity.getAssets();
				// If listing fails the array stays empty, so the loop does nothing and the task
				// reports success.
				String[] assets = new String[0];

				try{
					assets = am.list("");
				}catch(IOException e){
					e.printStackTrace();
				}

				File destDir = App.getUnpackDir(activity);

				// The task fails if the directory is missing and cannot be created.
				if ((!destDir.exists() && !destDir.mkdir())) return false;

				if ((!destDir.exists() && !destDir.mkdirs())) return false;

				for (String asset : assets) {
					if (asset.endsWith(".jpg")) {
						// For example, asset "data.db.jpg" becomes file "data.db" in destDir; only
						// the last extension is cut.
						String name = asset.substring(0, asset.lastIndexOf('.'));
						File file = new File(destDir, name);

						String fileName = file.getName();

						publishProgress(fileName);
						if (unpackAsset(activity, new String[]{asset}, file) == false) {
							return false;
						}

					}
				}

				return Boolean.TRUE;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				String msg = activity.getResources().getString(R.string.gettingReady);
				// darkTheme picks the dark or light dialog style, and setCancelable(false) stops
				// the user from dismissing the spinner while files are written.
				progressDialog = new ProgressDialog(activity, (darkTheme ? R.style.AppDialogThemeDark : R.style.AppDialogThemeLight));
				progressDialog.setCancelable(false);
				progressDialog.setMessage(msg);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			}

			@Override
			protected void onPostExecute(Boolean success) {
				finishUnpack(success);
			}

			protected void finishUnpack(Boolean success){
				// The context must be an ActivityHome or this cast throws. The dialog is touched
				// only while the activity is not finishing, and any exception from dismiss is
				// printed and swallowed.
				if(((ActivityHome)activity).isFinishing() == false) {
					try {
						Dialog dialog = progressDialog;
						if (dialog != null && dialog.isShowing())
							progressDialog.dismiss();
					} catch (WindowManager.BadTokenException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Cleared in finally, so the reference is dropped even when dismiss
						// throws.
						progressDialog = null;
					}
				}

				// Runs on every outcome, including failure and a finishing activity, and is not
				// given the success flag.
				if(callback != null) callback.run();
			}
		}).execute();


	}

	private static boolean concatAndDecompress(Context activity, String[] inputs, File output){
		try{

			List<InputStream> iss = new ArrayList<>();

			for(String i : inputs){
				// Assets are opened in array order; SequenceInputStream reads them back to back,
				// so the gzip reader sees one continuous stream.
				iss.add(activity.getAssets().open(i));
			}

			Enumeration<InputStream> en = Collections.<InputStream>enumeration(iss);
			SequenceInputStream sis = new SequenceInputStream(en);
			InputStream result = new MultiGzipInputStream(sis);


			OutputStream out = new FileOutputStream(output);
			byte[] buf = new byte[2048];
			int len;

			// Copies in 2048-byte chunks until read reports no more data.
			while ((len = result.read(buf)) > 0) {
				out.write(buf, 0, len);
			}

			// The output is flushed and closed before the input, and success is returned only
			// after both close without error.
			out.flush();
			out.close();
			result.close();

			return true;

		}catch(IOException e){
			e.printStackTrace();
			// An IOException at any step deletes the partly written file, so no truncated output
			// is left behind.
			if(output.exists()) output.delete();
			return false;

		}
	}

	/**
	 * Behaves exactly as GZIPInputStream; it adds nothing of its own.
	 */
	private static class MultiGzipInputStream extends GZIPInputStream {
		MultiGzipInputStream(InputStream in) throws IOException {
			super(in);
		}
	}


}
