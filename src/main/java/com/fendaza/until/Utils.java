package com.fendaza.until;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.util.Linkify;
import android.widget.TextView;
import android.widget.Toast;

import com.bluefay.core.BLFile;
import com.fendaza.protobuf.Device.BaseResponse;
import com.fendaza.protobuf.Device.ManufacturerSvrSendDataPush;
import com.fendaza.protobuf.Device.SendDataToManufacturerSvrResponse;
import com.fendaza.watchassistant.TrafficCardSeachActivity;
import com.google.protobuf.ByteString;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class Utils {

	private static Dialog sDialog;

	/**
	 * "AABBCCDDEEFF" (or a mac that already has ':') to "AA:BB:CC:DD:EE:FF".
	 */
	public static String addmao(String mac) {
		String plain = removemao(mac);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < plain.length(); i += 2) {
			if (i > 0) {
				sb.append(':');
			}
			sb.append(plain.substring(i, Math.min(i + 2, plain.length())));
		}
		return sb.toString();
	}

	public static String removemao(String mac) {
		return mac.replace(":", "");
	}

	/**
	 * A stored mac in the form Bluetooth wants: upper case with ':'.
	 */
	public static String fixformac(String mac) {
		return addmao(mac).toUpperCase();
	}

	/**
	 * Hex digits of the bytes with no separator, e.g. "fe0100"; null for null or no bytes.
	 */
	public static String bytesToHexString(byte[] src) {
		return TrafficCardSeachActivity.bytesToHexString(src);
	}

	public static String bytesToHexString1(byte[] src) {
		return bytesToHexString(src);
	}

	/**
	 * Frames body for the watch: FE 01, total length (2 bytes), cmdId (2 bytes), seq (2 bytes), all
	 * big-endian, then the body.
	 */
	public static byte[] mergeFromFac(byte[] body, int cmdId, int seq) {
		byte[] merged = new byte[body.length + 8];
		merged[0] = (byte) 0xFE;
		merged[1] = 0x01;
		merged[2] = (byte) ((merged.length >> 8) & 0xFF);
		merged[3] = (byte) (merged.length & 0xFF);
		merged[4] = (byte) ((cmdId >> 8) & 0xFF);
		merged[5] = (byte) (cmdId & 0xFF);
		merged[6] = (byte) ((seq >> 8) & 0xFF);
		merged[7] = (byte) (seq & 0xFF);
		System.arraycopy(body, 0, merged, 8, body.length);
		return merged;
	}

	/** The reply to the watch's 10002 request: an empty BaseResponse and data. */
	public static SendDataToManufacturerSvrResponse buildForFacBuffer(byte[] data) {
		return SendDataToManufacturerSvrResponse.newBuilder()
				.setBaseResponse(BaseResponse.newBuilder().setErrCode(0).setErrMsg(""))
				.setData(ByteString.copyFrom(data)).build();
	}

	/** A push to the watch (cmd 30001) carrying data. */
	public static ManufacturerSvrSendDataPush buildForPushBuffer(byte[] data) {
		return ManufacturerSvrSendDataPush.newBuilder().setData(ByteString.copyFrom(data)).build();
	}

	public static boolean checkFileExistence(String path) {
		return new File(path).exists();
	}

	public static long getFileSize(File file) {
		return file.exists() ? file.length() : 0;
	}

	/**
	 * The first size bytes of the file, or null when it cannot be read or is shorter.
	 */
	public static byte[] readFileBinary(String path, int size) {
		byte[] buf = new byte[size];
		try {
			FileInputStream in = new FileInputStream(path);
			int off = 0;
			int n = 0;
			while (off < size && (n = in.read(buf, off, size - off)) > 0) {
				off += n;
			}
			in.close();
			return off == size ? buf : null;
		} catch (IOException e) {
			LogUtil.e("readFileBinary " + path + " failed: " + e);
			return null;
		}
	}

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Reads the picture at srcUri (file:// or content://), scales it down to fit within
	 * targetWidth x targetHeight (smaller pictures stay as they are) and writes it as a JPEG of the
	 * given quality to dstPath.
	 */
	public static void compressImage(Context context, String srcUri, String dstPath, float targetWidth,
			float targetHeight, int quality) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			InputStream in = openStream(context, srcUri);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();
			int sample = 1;
			while (opts.outWidth / (sample * 2) >= targetWidth && opts.outHeight / (sample * 2) >= targetHeight) {
				sample *= 2;
			}
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			in = openStream(context, srcUri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
			in.close();
			if (bitmap == null) {
				LogUtil.e("compressImage: no picture in " + srcUri);
				return;
			}
			float scale = Math.min(targetWidth / bitmap.getWidth(), targetHeight / bitmap.getHeight());
			if (scale < 1) {
				bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
						Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
			}
			FileOutputStream out = new FileOutputStream(dstPath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.close();
		} catch (IOException e) {
			LogUtil.e("compressImage " + srcUri + " failed: " + e);
		}
	}

	private static InputStream openStream(Context context, String uriString) throws IOException {
		Uri uri = Uri.parse(uriString);
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return new FileInputStream(uri.getPath());
		}
		return context.getContentResolver().openInputStream(uri);
	}

	/**
	 * Downloads a picture; null on failure.
	 */
	public static Bitmap getbitmap(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			return BitmapFactory.decodeStream(conn.getInputStream());
		} catch (IOException e) {
			LogUtil.e("getbitmap " + url + " failed: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * The file names in an assets folder; none when it cannot be listed.
	 */
	public static String[] getAssetsList(Context context, String assetDir) {
		try {
			return context.getAssets().list(assetDir);
		} catch (IOException e) {
			LogUtil.e("getAssetsList " + assetDir + " failed: " + e);
			return new String[0];
		}
	}

	/**
	 * Turns "@name" mentions in the text into links.
	 */
	public static void extractMention2Link(TextView v) {
		Linkify.addLinks(v, Pattern.compile("@[\\w\\u4e00-\\u9fa5\\-]+"), "mention://");
	}

	public static void toastMessage(final Activity activity, final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Shows msg under title; dismissDialog closes it.
	 */
	public static void showResultDialog(Context context, String msg, String title) {
		if (msg == null) {
			return;
		}
		dismissDialog();
		sDialog = new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setNegativeButton("知道了", null).create();
		sDialog.show();
	}

	public static void dismissDialog() {
		if (sDialog != null) {
			if (sDialog.isShowing()) {
				sDialog.dismiss();
			}
			sDialog = null;
		}
	}

	/**
	 * Whether both times fall on the same local calendar day.
	 */
	public static boolean isSameDay(long time1, long time2) {
		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(time1);
		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(time2);
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * A card trade date "yyyyMMdd" shown as "yyyy-MM-dd".
	 */
	public static String getfordate(String date) {
		if (date == null || date.length() < 8) {
			return date;
		}
		return date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6, 8);
	}

	/**
	 * A card trade time "HHmmss" shown as "HH:mm:ss".
	 */
	public static String getfortime(String time) {
		if (time == null || time.length() < 6) {
			return time;
		}
		return time.substring(0, 2) + ":" + time.substring(2, 4) + ":" + time.substring(4, 6);
	}

	/**
	 * How long ago a moment was posted: "刚刚", "N分钟前", "N小时前", or "MM-dd HH:mm" after a day.
	 */
	public static String timeLogic(long time) {
		long minutes = (new Date().getTime() - time) / 60000;
		if (minutes < 1) {
			return "刚刚";
		} else if (minutes < 60) {
			return minutes + "分钟前";
		} else if (minutes < 24 * 60) {
			return (minutes / 60) + "小时前";
		}
		return new SimpleDateFormat("MM-dd HH:mm").format(new Date(time));
	}

	/**
	 * Posts params and the files (part "file", with their content types) as multipart/form-data to
	 * the app's upload service; the reply body, or null on failure.
	 */
	public static String formUpload(Context context, String url, String charset, Map<String, String> params,
			List<String> filePaths, List<String> contentTypes) {
		String boundary = "----FormBoundary" + System.currentTimeMillis();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(HttpChannel.serverUrl(url)).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			if (params != null) {
				for (Map.Entry<String, String> e : params.entrySet()) {
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
							+ "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes(charset));
				}
			}
			for (int i = 0; i < filePaths.size(); i++) {
				File file = new File(filePaths.get(i));
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
						+ file.getName() + "\"\r\nContent-Type: " + contentTypes.get(i) + "\r\n\r\n").getBytes(charset));
				out.write(BLFile.getData(new FileInputStream(file)));
				out.write("\r\n".getBytes(charset));
			}
			out.write(("--" + boundary + "--\r\n").getBytes(charset));
			out.close();
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				LogUtil.e("formUpload " + url + " answered " + code);
				return null;
			}
			return new String(BLFile.getData(conn.getInputStream()), charset);
		} catch (IOException e) {
			LogUtil.e("formUpload " + url + " failed: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
