package com.skt.gamecenter.unity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.skt.gamecenter.GameCenter;

/**
 * Opens the store's join page or the gallery picker, named by the "method" extra, for a result,
 * and hands the result to TSGC_UnityPlugin.onActivityResult; for a picked picture, with its file
 * path as the string extra "data".
 */
public class TSGC_ActivityForwarder extends Activity {

	private static final int REQUEST_JOIN = 1;
	private static final int REQUEST_GALLERY = 2;

	private String method = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		method = getIntent().getStringExtra("method");
		if (method.equals("invokeGallery")) {
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY);
		} else {
			startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(GameCenter.TSTORE_JOIN_URL)), REQUEST_JOIN);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK) {
			// the picked picture's file path, from the media store
			Cursor cursor = getContentResolver().query(data.getData(), new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			cursor.moveToFirst();
			data = new Intent().putExtra("data", cursor.getString(0));
			cursor.close();
		}
		TSGC_UnityPlugin.instance().onActivityResult(method, requestCode, resultCode, data);
		finish();
	}
}
