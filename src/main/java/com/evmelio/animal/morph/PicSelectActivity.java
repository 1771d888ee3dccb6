/*
 * Lets the user take a photo, pick one from the gallery, or reopen one from a history grid, and
 * carries it through cropping and face-point marking into ProcessActivity. A button click first
 * passes through ensureStoragePermission; a grant leads to launchCamera or pickFromGallery, and
 * their results come back to onActivityResult, which sends the image to the Crop library writing
 * into cropPath. A successful crop opens FacePointActivity on that file. Its returned path, point
 * data and size are moved into the save directory, stored in HistoryDatabase as a face entry and
 * passed to ProcessActivity before this activity finishes. History entries read back from the same
 * table skip the crop and point steps.
 */
package com.evmelio.animal.morph;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.velvitia.base.util.AlertUtil;
import com.velvitia.base.util.DisplayUtil;
import com.velvitia.base.util.FileUtil;
import com.velvitia.base.util.Logger;
import com.velvitia.base.util.MessageUtil;
import com.velvitia.base.image.ImageLoader;
import com.velvitia.base.ui.ExpandableGridView;
import com.evmelio.animal.morph.ads.HistoryDatabase;
import com.evmelio.animal.morph.ads.Preferences;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PicSelectActivity extends PermissionActivity implements View.OnClickListener {

	/**
	 * Bundle key that keeps cropPath across recreation, so a crop result arriving in a new
	 * instance still refers to the same output file.
	 */
	private static final String KEY_CROP_PATH = "crop_path";
	/**
	 * Preferences key for the camera output path; preferences outlive this instance, whereas
	 * cameraUri is lost if the activity is recreated while the camera app runs.
	 */
	private static final String CAM_LASTPATH = "cam_lastpath";

	// history type used for face entries
	static final int HISTORY_FACE = 2;

	private static final int CODE_GALLERY = 0;
	private static final int CODE_CAMERA = 1;
	private static final int REQUEST_FACE_POINT = 20;
	/**
	 * Matches the code the Crop library uses when it starts its own activity, so onActivityResult
	 * can recognise the crop result.
	 */
	private static final int REQUEST_CROP = com.soundcloud.android.crop.Crop.REQUEST_CROP;

	/**
	 * Passed through the permission flow so onPermissionGranted knows which action to resume.
	 */
	private static final int REQUEST_CAMERA = 98;
	private static final int REQUEST_GALLERY = 99;

	/**
	 * cameraUri is the plain file Uri of the capture target; providerUri is the content Uri handed
	 * to the camera app for the same file.
	 */
	Uri cameraUri =  null;
	Uri providerUri =  null;
	String cropPath = null;			//image crop output path

	ExpandableGridView historyGrid = null;
	PicHistoryAdapter historyAdapter = null;

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	 Activity Creation
	//
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before setContentView, which follows.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_picsel);

		// Restoring before ensureCropPath keeps the saved path instead of asking FileUtil for a
		// new one.
		if(savedInstanceState != null) {
			cropPath = savedInstanceState.getString(KEY_CROP_PATH);
		}

		//make save dir
		ensureCropPath();

		// With no path there is nowhere to write the crop, so the activity gives up before
		// building any views.
		if(cropPath == null) {
			showErrorAndFinish("Can't find SD-Card path");
			return;
		}

		Logger.log("picselectActivity onCreate mCropSavePath : %s", cropPath);
		initViews();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Removes the crop output file when the activity is destroyed.
		if(cropPath != null)  FileUtil.deleteFile(cropPath);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString(KEY_CROP_PATH, cropPath);
	}

	private void showErrorAndFinish(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		// A caller waiting for a result sees the failure as RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		finish();
	}

	private void initViews() {

		// Buttons
		findViewById(R.id.picsel_tv_camera).setOnClickListener(this);
		findViewById(R.id.picsel_tv_gallery).setOnClickListener(this);

		//History
		historyAdapter = new PicHistoryAdapter(this);
		historyGrid = findViewById(R.id.picsel_grid_hist);
		historyGrid.setExpanded(true);
		historyGrid.setAdapter(historyAdapter);
		historyGrid.setLongClickable(true);
		historyGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				// Positions past the end of the list are ignored and the long press is not
				// consumed.
				if (position >= historyAdapter.getCount())
					return false;

				showHistoryEditMenu(position);

				return true;
			}
		});

		historyGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position >= historyAdapter.getCount())
					return;


				String path = (String)historyAdapter.getItem(position);
				openHistoryEntry(path);
			}
		});

		loadHistory();
	}

	private void ensureCropPath() {
		// Keeps an existing path from saved state or an earlier call; FileUtil is asked only when
		// none is set, and startCrop calls this again in case.
		if(cropPath == null) {
			cropPath = FileUtil.getSaveDir(this);
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	///
	///		History handling
	///
	////////////////////////////////////////////////////////////////////////////////////////////////////////////

	class PicHistoryAdapter extends BaseAdapter {
		private Context context;
		private ImageLoader imageLoader = null;

		/**
		 * Image paths in grid order, newest first, with no duplicates.
		 */
		ArrayList<String> paths = new ArrayList<>();
		int screenWidth = 0;

		public PicHistoryAdapter(Context context) {
			this.context = context;
			imageLoader = new ImageLoader(context);
			screenWidth = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		}

		public void clearPaths() {
			paths.clear();
		}

		/**
		 * An existing path is moved to the front and false returned; otherwise it is inserted at
		 * the front and true returned. E.g. with [b, a], adding a gives [a, b] and false.
		 */
		public boolean addPath(String path) {
			for (int i = 0; i < paths.size(); i++) {
				if (paths.get(i).equals(path)) {
					String tmp = paths.remove(i);
					paths.add(0, tmp);
					return false;
				}
			}
			paths.add(0, path);

			return true;
		}

		/**
		 * Stops at the first match; addPath keeps entries unique, so there is no second one.
		 */
		public void removePath(String path) {
			for (int i = 0; i < paths.size(); i++) {
				if (paths.get(i).equals(path)) {
					paths.remove(i);
					return;
				}
			}
		}

		@Override
		public int getCount() {
			return paths.size();
		}

		@Override
		public Object getItem(int position) {
			if (paths.size() <= position)
				return null;

			return paths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ImageView imageView;
			// Recycled views are reused as they are; new ones get a 70 dp square cell with 7 dp
			// padding and centre cropping.
			if (convertView == null) {
				imageView = new ImageView(context);
				int imageSize = DisplayUtil.dpToPx(context, 70);
				int size   = DisplayUtil.dpToPx(context, 7);
				imageView.setLayoutParams(new AbsListView.LayoutParams(imageSize, imageSize));
				imageView.setAdjustViewBounds(true);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setPadding(size, size , size, size );
			} else {
				imageView = (ImageView)convertView;
			}

			if (position < paths.size()) {
				String path = paths.get(position);
				imageLoader.displayImage(path, imageView);
			}

			return imageView;
		}
	}

	/**
	 * Rebuilds the grid list from the face rows in HistoryDatabase; does nothing before initViews
	 * has created the adapter.
	 */
	private void loadHistory() {
		if (historyAdapter == null)
			return;

		historyAdapter.clearPaths();

		HistoryDatabase historyDB = new HistoryDatabase(getApplicationContext());
		historyDB.open();
		Cursor cursor = historyDB.getLocalHistory(HISTORY_FACE);

		if (cursor.getCount() != 0) {
			// Walking from the last row to the first while addPath inserts at the front keeps
			// cursor order, e.g. rows r1, r2, r3 give [r1, r2, r3]. A path repeated across rows
			// ends up at the position of its earliest row.
			cursor.moveToLast();
			while (!cursor.isBeforeFirst()) {
				long key = cursor.getLong(0);
				String path = cursor.getString(1); // path
				long regDate = cursor.getLong(2); // reg_date
				String faceData = cursor.getString(3); // keypoint
				int imgWidth = cursor.getInt(4); // image width
				int imgHeight = cursor.getInt(5); // image height

				// Rows with a null or empty path are left out of the grid.
				if (path != null && path.length() > 0) {
					historyAdapter.addPath(path);
				}

				cursor.moveToPrevious();
			}
		}

		cursor.close();
		historyDB.close();
	}

	/**
	 * Opens ProcessActivity with the stored row for path and finishes; if the row, its point data
	 * or its image file is missing, the row and its grid entry are deleted instead and the user
	 * stays here.
	 */
	private void openHistoryEntry(String path) {
		HistoryDatabase historyDB = new HistoryDatabase(getApplicationContext());
		historyDB.open();
		Cursor cursor = historyDB.getLocalByPath(path, HISTORY_FACE);
		String selectedPath = null;
		String dataString = null;
		int width = 0;
		int height = 0;
		String extraString = null;

		// Only the first matching row is read; no row leaves selectedPath null, which is handled
		// like a missing file.
		if (cursor.moveToFirst()) {
			selectedPath = cursor.getString(1);			// path
			dataString = cursor.getString(3);			// vertex info
			width = cursor.getInt(4);					// image width
			height = cursor.getInt(5);					// image height
			extraString = cursor.getString(8);			// extra string
		}
		cursor.close();
		historyDB.close();

		// check image file
		boolean isError = true;
		// Both the point data and the image file on disk are required.
		if (selectedPath != null && dataString != null) {
			File imageFile = new File(selectedPath);
			if (imageFile.exists())
				isError = false;
		}
		if (isError) {
			// alert
			AlertUtil.showAlert(this, 0, R.string.error, R.string.error_file);

			// remove from db
			historyDB = new HistoryDatabase(getApplicationContext());
			historyDB.open();
			historyDB.deleteLocal(path, HISTORY_FACE);
			historyDB.close();

			// and update history
			historyAdapter.removePath(path);
			historyAdapter.notifyDataSetChanged();
			return;
		}

		openProcessActivity(selectedPath, dataString, width, height, extraString);
		finish();
	}

	/**
	 * Deletes the history row and the grid entry at position; nothing happens before the adapter
	 * exists.
	 */
	private void deleteHistoryItem(final int position) {
		if (historyAdapter == null)
			return;

        // get path and remove item
        String path = (String)historyAdapter.getItem(position);
        HistoryDatabase historyDB = new HistoryDatabase(getApplicationContext());
        historyDB.open();
        historyDB.deleteLocal(path, HISTORY_FACE);
        historyDB.close();
        historyAdapter.removePath(path);
        historyAdapter.notifyDataSetChanged();
	}

	private void showHistoryEditMenu(final int position) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setItems(R.array.main_history_edit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only item 0 of the main_history_edit array has an action.
				switch (which) {
					case 0: // delete
					{
						// get path and remove item
						deleteHistoryItem(position);
					}
					break;
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.create();
		builder.show();
	}


	/**
	 * Resumes the action that was waiting on the permission prompt; any other code, such as -1,
	 * does nothing.
	 */
	@Override
	void onPermissionGranted(int requestCode) {
		Log.d(TAG, "PermissionGranted");

		if (requestCode == REQUEST_CAMERA) {
			launchCamera();
		} else if (requestCode == REQUEST_GALLERY) {
			pickFromGallery();
		}
	}

	@Override
	void onPermissionDenied(int requestCode) {
		Log.d(TAG, "onPermissionNotGranted");

	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	launch
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * launch camera client application
	 */
	private void launchCamera() {
		Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		File imageFile = createImageFile();

		// A null file means the Pictures folder could not be created, so the camera is not
		// started.
		if (imageFile == null) {
			MessageUtil.showMessage(this, R.string.app_name, R.string.um_error_camera_storage);
			return;
		}

		cameraUri = Uri.fromFile(imageFile);
		Preferences pref = new Preferences(getApplicationContext());
		// Saved before launching so onActivityResult can rebuild the Uri even in a new instance of
		// this activity.
		pref.putString(CAM_LASTPATH, cameraUri.getPath());

		// Camera apps receive a content Uri from the FileProvider authority formed as the package
		// name plus ".provider", not the raw file Uri.
		providerUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", imageFile);

		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, providerUri);

		// Every activity able to handle the capture intent gets read and write access to the Uri,
		// since any of them may end up handling it.
		List<ResolveInfo> resInfoList =
				getPackageManager().queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo resolveInfo : resInfoList) {
			String packageName = resolveInfo.activityInfo.packageName;
			grantUriPermission(packageName, providerUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		startActivityForResult(cameraIntent, CODE_CAMERA);
		Log.d(TAG, "MainActivity camera : " + cameraUri.getPath() +  ", provider : " + providerUri.getPath() + ", " + providerUri.toString());
	}

	private void pickFromGallery() {

		Intent intent;
		// Below API 19 the generic get-content picker filtered to images is used; later versions
		// pick straight from the external images collection.
		if (Build.VERSION.SDK_INT < 19) {
			intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
		} else {
			intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}

		startActivityForResult(intent, CODE_GALLERY);
	}



	/////////////////////////////////////////////////////////////////////////////////////////////////////
	///
	///		save camera captured image
	///
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Builds a timestamped capture file in the app's folder under the public Pictures directory.
	 * Returns null when the folder can't be created.
	 */
	private File createImageFile() {
		File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getPackageName());
		if (!storageDir.exists()) {
			if (!storageDir.mkdirs()) {
				return null;
			}
		}
		String timeStamp = new SimpleDateFormat("yyyMMdd_HHmmss", Locale.KOREAN).format(new Date());
		String imageFileName = "IMG_" + timeStamp + ".jpg";
		String imagePath = storageDir.getPath() + File.separator + imageFileName;
		return new File(imagePath);
	}


	/////////////////////////////////////////////////////////////////////////////////////////////////////
	///
	///			Image Crop
	///
	////////////////////////////////////////////////////////////////////////////////////////////////////////

	public void startCrop(Uri inputUri) {
		ensureCropPath();

		Uri outputUri = Uri.fromFile(new File(cropPath));

		// Crops to a 640:800 aspect with output no larger than 640x800 and writes to cropPath; the
		// result returns to onActivityResult under REQUEST_CROP.
		com.soundcloud.android.crop.Crop.of(inputUri, outputUri).withAspect(640, 800).withMaxSize(640, 800).start(PicSelectActivity.this);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	///
	///		launch process, result
	///
	////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private void openFacePointActivity(String path)
	{
		Intent intent = new Intent(this, FacePointActivity.class);
		intent.putExtra("path", path);
		// The reply comes back under REQUEST_FACE_POINT and is read by handleImageResult.
		startActivityForResult(intent, REQUEST_FACE_POINT);
	}

	private void openProcessActivity(String path, String data_string, int width, int height, String extra_string) {
		// Uses the same extra keys that handleImageResult reads from FacePointActivity's reply.
		Intent intent = new Intent(this, ProcessActivity.class);
		intent.putExtra("path", path);
		intent.putExtra("data_array", data_string);
		intent.putExtra("width", width);
		intent.putExtra("height", height);
		intent.putExtra("extra_array", extra_string);
		startActivity(intent);
	}

	/**
	 * Validates FacePointActivity's reply, moves the image into the save directory, records it as
	 * a face history entry and hands it to ProcessActivity.
	 */
	private void handleImageResult(Intent data) {
		String path = data.getStringExtra("path");
		String data_string = data.getStringExtra("data_array");
		int width = data.getIntExtra("width", 0);
		int height = data.getIntExtra("height", 0);
		String extra_string = data.getStringExtra("extra_array");


		// Any missing piece, e.g. a width of 0, rejects the reply and leaves the user here to pick
		// again.
		if (path == null || path.length() == 0 || data_string == null || data_string.length() == 0 || width == 0 || height == 0) {
			Toast.makeText(this, "Error: data not found. please select photo again", Toast.LENGTH_SHORT).show();
			return;
		}

		// move file to save directory
		String destPath = FileUtil.getSaveDir(this);
		// Storage or move failures end the activity with RESULT_CANCELED through
		// showErrorAndFinish.
		if (destPath == null) {
			showErrorAndFinish("Cannot create image file. external storage need.");
			return;
		}
		if (!FileUtil.moveFile(path, destPath)) {
			showErrorAndFinish("Cannot move image file. external storage need.");
			return;
		}
		// delete old file
		FileUtil.deleteFile(path);

		// save to db
		HistoryDatabase historyDB = new HistoryDatabase(getApplicationContext());
		historyDB.open();
		// Stored as a face entry so loadHistory and openHistoryEntry find it later.
		historyDB.saveLocal(destPath, data_string, width, height, HISTORY_FACE, "", true, extra_string);
		historyDB.close();

		openProcessActivity(destPath, data_string, width, height, extra_string);
		finish();
	}


	///////////////////////////////////////////////////////////////////////////////////////////////////
	//			Activity callback
	///////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
			case R.id.picsel_tv_camera :
			{
				// False means the prompt is pending; onPermissionGranted launches the camera once
				// access is given.
				if (!ensureStoragePermission(REQUEST_CAMERA)) {
					return;
				}

				launchCamera();
			}

			break;

			case R.id.picsel_tv_gallery:
			{
				if (!ensureStoragePermission(REQUEST_GALLERY))
					return;
				pickFromGallery();
			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Uri uri;

		// Only OK results advance the flow; among cancellations, only a cancelled crop is handled.
		if (resultCode == RESULT_OK) {
			if (requestCode == CODE_GALLERY) {
				// gallery
				uri = data.getData();
				startCrop(uri);
			} else  if (requestCode == CODE_CAMERA) {
				// camera
				Preferences pref = new Preferences(getApplicationContext());
				// Reads the path from preferences rather than the field, which is null in a new
				// instance created while the camera ran.
				String saved_path = pref.getString(CAM_LASTPATH);
				Log.d(TAG, "onActivityResult =================> cameraUri : " + (cameraUri != null ? cameraUri.getPath() : null));

				if (saved_path == null || saved_path.length() == 0) {
					Toast.makeText(this, "Error(Get image error). Please select a different camera app.", Toast.LENGTH_SHORT).show();
					return;
				}
				cameraUri = Uri.fromFile(new File(saved_path));

				uri = cameraUri;
				startCrop(uri);

			} else if (requestCode == REQUEST_CROP) {

				// The crop wrote into cropPath, so that file is what gets marked.
				if ( cropPath != null && cropPath.length() != 0) {
					openFacePointActivity(cropPath);
				} else {
					Toast.makeText(this, "No image data.", Toast.LENGTH_SHORT).show();
				}
			} else if (requestCode == REQUEST_FACE_POINT) {
				// from face point activity
				handleImageResult(data);
			}
		} else if (resultCode == RESULT_CANCELED) {
			if (requestCode == REQUEST_CROP) {
				// Removes whatever the crop may have left at cropPath.
				FileUtil.deleteFile(cropPath);
				Toast.makeText(this, "Cancelled or Unsupported image format.", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
