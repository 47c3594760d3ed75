/*
 * Fetches and applies AndFix hot-fix patches listed by the platform. initPatchManager reads the
 * patch names from package_info and, when the server copy is newer, downloads the native
 * libandfix.so for this device's CPU ABI into the files dir. It then loads the library and creates
 * the PatchManager on the UI thread, storing it in Constant.andfixPatchManager. A background
 * thread then runs searchAndAddPatches, which downloads each named patch into the cache dir and
 * adds it on the UI thread, while the name "0" removes all patches instead. One instance holds the
 * first Activity it was given.
 */
package com.bravalio.platform.android.utility;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import com.alipay.euler.andfix.patch.PatchManager;
import com.bravalio.platform.android.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AndFixPatchManager {

	private static AndFixPatchManager instance = null;
	private String patchCachePath = "";
	private Activity mActivity = null;

	/**
	 * If the cache dir can't be read, patchCachePath stays empty, and searchAndAddPatches and
	 * downloadPatch then return early.
	 */
	private AndFixPatchManager(Activity activity) {
		try{
			patchCachePath = activity.getCacheDir().getAbsolutePath();
		}catch (Exception e) {
		}
		mActivity = activity;
	}

	/**
	 * Returns null only when no instance exists yet and activity is null. Once created, later
	 * calls ignore their argument.
	 */
	public static AndFixPatchManager getInstance(Activity activity){
		if(instance == null){
			if(null == activity){
				return null;
			}
			instance = new AndFixPatchManager(activity);
		}
		return instance;
	}

	public void initPatchManager(JSONObject package_info) {

		if(null == mActivity){
			return;
		}

		JSONArray patchJSONArray = package_info.optJSONArray("patch_infos");
		if(null == patchJSONArray){
			return;
		}
		final ArrayList<String> patchNames = new ArrayList<String>();
		for(int i = 0; i < patchJSONArray.length(); i ++){
			patchNames.add(patchJSONArray.optString(i));
		}
		// Stops when the list is empty or holds only "0". For example, ["0"] does nothing, while
		// ["0", "a"] removes all patches and then adds a.
		if(patchNames.size() <= 0 || (patchNames.size() == 1 && patchNames.get(0).equals("0"))){
			return;
		}

		//下载并加载so文件
		//加载依赖的so文件
		File parent = Constant.activity.getFilesDir();
		XinydUtils.logE("files dir:" + parent.getAbsolutePath());

		if(null == parent || TextUtils.isEmpty(parent.getAbsolutePath())){
			return;
		}

		final File soFile = new File(parent.getAbsolutePath() + "/libandfix.so");
		XinydUtils.logE("so file is" +  (null == soFile ? " " : " not ") + "null," + "is" + ((null != soFile && soFile.exists()) ? " " : " not ") + "exist");
		if(null == soFile){
			return;
		}
		String ABI = Build.CPU_ABI;
		int version = Build.VERSION.SDK_INT;
		XinydUtils.logE("CPU_ABI:"+ ABI + ",android version:" +version);
		// The server folder is "9" by default and "24" from Android N up. For example, SDK 28 on
		// arm64-v8a fetches assets/patches/24/arm64-v8a/libandfix.so.
		String soVersion = "9";//默认9
		if(version >= Build.VERSION_CODES.N){
			soVersion = "24";
		}

		long fileLastModifyTime = 0;
		// A missing file is created empty, so its length is 0 and its time stays 0, which forces a
		// download below.
		if (!soFile.exists()) {
			//创建空文件
			try {
				soFile.createNewFile();
			} catch (Exception e) {
			}
		}else{
			fileLastModifyTime = soFile.lastModified();
		}
		XinydUtils.logE("so file last modified time:" + fileLastModifyTime);
		try{
			String s = Constant.platformURL + "assets/patches/" + soVersion + "/" + ABI + "/" + "libandfix.so";
			XinydUtils.logE("s:" + s);
			URL url = new URL(s);

			URLConnection cn = url.openConnection();
			cn.setUseCaches(false);

			long lastModified = cn.getLastModified();
			long l = cn.getContentLength();
			XinydUtils.logE("web last modified time:" + lastModified + ",length:" + l);
			// Downloads when the local file is empty or older than the server copy, and only if
			// the server reports a nonzero modification time and length. getContentLength gives -1
			// when the length is unknown, which still passes this check.
			if ((soFile.length() == 0
					|| fileLastModifyTime < lastModified)
					&&lastModified != 0
					&&l != 0)
			{

				try (FileOutputStream fos = new FileOutputStream(soFile);
						InputStream is = cn.getInputStream()) {
					byte[] buffer = new byte[1024];
					int L = 0;
					while((L = is.read(buffer)) != -1)
					{
						fos.write(buffer, 0, L);
					}
				} finally {
					// Deletes a download that came up shorter than the reported length, so a
					// partial library is never loaded.
					if (soFile.length() < l) {
						soFile.delete();
					}
				}
			}

		}
		catch(Exception e){
			e.printStackTrace();
		}


		try{
			if (!soFile.isDirectory()){
				// Requires at least 1024 bytes, so an empty placeholder file is never passed to
				// System.load.
				if (soFile.length()>= 1024){

					// The library load, PatchManager creation and preloading of stored patches run
					// on the UI thread. The patch search then moves to its own thread because it
					// downloads over the network.
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							System.load(soFile.getAbsolutePath());
							PatchManager patchManager = new PatchManager(mActivity.getApplication());
							Constant.andfixPatchManager = patchManager;
							patchManager.init("1.170720.1");//AndFix initialization
							patchManager.loadPatch();//And fix preloading

							//搜索并加载更新补丁
							new Thread(){
								@Override
								public void run() {
									searchAndAddPatches(patchNames);
								}
							}.start();
						}
					});

				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}


	public void searchAndAddPatches(ArrayList<String> patchNames){

		XinydUtils.logE("start searching patches");

		if(null == Constant.andfixPatchManager){
			return;
		}

		if(TextUtils.isEmpty(patchCachePath)){
			return;
		}

		if(null == patchNames || patchNames.size() == 0){
			return;
		}

		// Names are handled in list order. "0" calls removeAllPatch directly on this thread, while
		// each other name is downloaded here and added later on the UI thread.
		for(String pName : patchNames){
			if("0".equals(pName)){
				//移除全部补丁
				XinydUtils.logE("remove all patch");
				Constant.andfixPatchManager.removeAllPatch();
			}else {
				XinydUtils.logE("deal patch:" + pName);
				dealPatch(pName);
			}
		}

	}

	/**
	 * The add runs even if the download was skipped or failed, using whatever file is already in
	 * the cache.
	 */
	private void dealPatch(String patchName){

		downloadPatch(patchName);
		addPatch(patchName);
	}

	private void addPatch(final String patchName){

		XinydUtils.logE("start add patch:" + patchName);

		if(null == Constant.andfixPatchManager){
			return;
		}

		if(null == mActivity){
			return;
		}
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					Constant.andfixPatchManager.addPatch(patchCachePath + "/" + patchName);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		});
	}


	private void downloadPatch(String patchName){

		XinydUtils.logE("start download patch:" + patchName);

		if(TextUtils.isEmpty(patchCachePath) || TextUtils.isEmpty(patchName)){
			return;
		}


		File patchFile = new File(patchCachePath + "/" + patchName);

		long fileLastModifyTime = 0;
		// A new empty file has time 0, so any server time above 0 triggers the download.
		if (!patchFile.exists()) {
			try {
				patchFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			fileLastModifyTime = patchFile.lastModified();
		}

		XinydUtils.logE("file last modified time:" + fileLastModifyTime);


		try{
			URL url = new URL(Constant.platformURL + "assets/patches/"+ patchName);
			URLConnection cn = url.openConnection();
			cn.setUseCaches(false);

			long lastModified = cn.getLastModified();

			XinydUtils.logE("web last modified time:" + lastModified);

			// If the server sends no Last-Modified time (0), nothing is downloaded, so a newly
			// created file stays empty.
			if (fileLastModifyTime < lastModified){

				try (FileOutputStream fos = new FileOutputStream(patchFile);
						InputStream is = cn.getInputStream()) {
					byte[] buffer = new byte[1024];
					int L = 0;
					while((L = is.read(buffer)) != -1)
					{
						fos.write(buffer, 0, L);
					}
				} finally {
					// Removes a patch file shorter than the server's reported length, so a partial
					// download is not added.
					if (patchFile.length() < cn.getContentLength()) {
						patchFile.delete();
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
}
