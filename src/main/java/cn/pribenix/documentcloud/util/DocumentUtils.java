package cn.pribenix.documentcloud.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import cn.pribenix.documentcloud.FileIntentService;
import cn.pribenix.documentcloud.UIHelper;
import cn.pribenix.documentcloud.android_upgrade.DownloadService;
import cn.pribenix.documentcloud.android_upgrade.UpdateDialog;

import com.alibaba.sdk.android.oss.OSS;
import com.aliyun.oss.service.MultiPartUploadManager;
import com.aliyun.oss.service.OssService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.jingyue.DocConversion.Converter;
import com.jingyue.DocConversion.PribenixConfig;
import com.jingyue.DocConversion.common.PribenixDoc;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentUtils {
	
	private static DocumentUtils instance;
	
    public static DocumentUtils getInstance(){
		if(instance == null)
			instance = new DocumentUtils();
		return instance;
	}

	private Promise promise;
    private OSS ossClient;
    private static Context reactContext;	
	private OssService ossService;
    private static String androidID;
    
    private final Map<String,File> documents;
    private Set<String> filter;
    private Set<String> extFilter;
    private Set<File> loopedPath;
    
    private String sysDataDir = null;
    private String sysStorageDir = null;
    private String sysExtendedDir = null;
    private String sysRootDir = null;
    
    private boolean refreshDocuments = false;
    private String sysCacheDir = null;
    public static Set<String> sysPathSet = Collections.synchronizedSet(new HashSet<String>());

    private boolean waitingForUpdateUI = true;
    
    private DocumentUtils(){
        documents = Collections.synchronizedMap(new HashMap<String,File>());
        filter = Collections.synchronizedSet(new HashSet<String>());
        extFilter = Collections.synchronizedSet(new HashSet<String>());
        loopedPath = Collections.synchronizedSet(new HashSet<File>());
        
        addExtension(extFilter, "pdf");
        addExtension(extFilter, "caj");
        addExtension(extFilter, "dwg");
        addExtension(extFilter, "dwt");
        addExtension(extFilter, "dxf");
        addExtension(extFilter, "doc");
        addExtension(extFilter, "docx");
        addExtension(extFilter, "dot");
        addExtension(extFilter, "dotx");
        addExtension(extFilter, "dotm");
        addExtension(extFilter, "rtf");
        addExtension(extFilter, "xls");
        addExtension(extFilter, "xlv");
        addExtension(extFilter, "xlsx");
        addExtension(extFilter, "xlsb");
        addExtension(extFilter, "xlsm");
        addExtension(extFilter, "xlt");
        addExtension(extFilter, "xltm");
        addExtension(extFilter, "xltx");
        addExtension(extFilter, "xlw");
        addExtension(extFilter, "ppt");
        addExtension(extFilter, "pptx");
        addExtension(extFilter, "pps");
        addExtension(extFilter, "ppsx");
        addExtension(extFilter, "pot");
        addExtension(extFilter, "potm");
        addExtension(extFilter, "potx");
        addExtension(extFilter, "ppsm");
        addExtension(extFilter, "pptm");
        addExtension(extFilter, "dps");
        addExtension(extFilter, "wps");
        addExtension(extFilter, "wpt");
        addExtension(extFilter, "et");
        addExtension(extFilter, "ett");
        addExtension(extFilter, "dpt");
        
        addExtension(extFilter, "txt");
        addExtension(extFilter, "java");
        addExtension(extFilter, "html");
        addExtension(extFilter, "mht");
        addExtension(extFilter, "mhtml");
        addExtension(extFilter, "eml");
        addExtension(extFilter, "nws");
        addExtension(extFilter, "mime");
    }
    
    public void setOSSService(OssService ossService){
    	this.ossService = ossService;
    	this.ossClient = ossService.getOSSClient();
    }
    
    public OSS getOSSClient(){
    	return this.ossClient;
    }
    
    public void setPromise(Promise promise,String extensions) {
    	this.promise = promise;
    	
    	String[] arr = "pdf|caj|dwg|dwt|dxf|doc|docx|dot|dotx|dotm|rtf|xls|xlsx|xlsb|xlsm|xlt|xltm|xltx|xlw|ppt|pptx|pps|ppsx|pot|potm|potx|ppsm|pptm|dps|wps|wpt|et|ett|dpt".split("\\|");
    	// Requested extensions are split on "|", e.g. "pdf|docx". They accumulate in filter across
    	// calls; nothing here removes one.
    	if(extensions != null && extensions.length() > 0)             // 允许初始化的时候设置文件过滤器
    		arr = extensions.split("\\|");    		
    	
    	for(String ext:arr)
    		addExtension(filter, ext);
    	
    	updateUI();
    }
    
    private void addExtension(Set<String> filter,String ext){      
        filter.add(ext);
    }
    
    public void refreshDocuments(){
    	refreshDocuments = true;
    	LockManager.notifyAll(LockManager.getLockId("loopForDocuments"));
    }
    
    private boolean loopAllOver = false;
    /**
     * The media store scan starts before the old list is pruned and the paths rebuilt. The full
     * walk below runs on the calling thread, and its end stops the repeating thread.
     */
    public void loopForDocuments(final int interval){
    	
    	ThreadPool.getInstance().run(new Runnable(){

			@Override
			public void run() {
				loopDocumentsFromMediaStore();
			}});
    	
    	readyLoopForDocuments();   // 就绪，包括清空上次的记录等
    	
    	ThreadPool.getInstance().run(new Runnable(){
			@Override
			public void run() {					
                boolean firstRun = true;
                do{                	
                	loopDocumentsFromTencent(interval, true);
                	// the media store was already scanned once before this thread started
                	if(!firstRun)
                		loopDocumentsFromMediaStore();
                	firstRun = false;
                	// Wakes after 60 s, or earlier when refreshDocuments signals the lock.
                	LockManager.wait(LockManager.getLockId("loopForDocuments"),60 * 1000L);
                }while(!loopAllOver);
				// Reached only after the full walk has set loopAllOver.
				reStartServer();
			}});
    	
        loopForAllDocument(interval);     	
    	
        loopAllOver = true;
    }   
    
    private void reStartServer(){
    	if(reactContext == null)
    		return;
    	
    	// Reset so the next repeating loop runs until the next full walk ends.
    	loopAllOver = false;
		Intent intent = new Intent(reactContext, FileIntentService.class);
		intent.putExtra("INTERVAL", 100);
		reactContext.stopService(intent);
		// Without a pending refresh, the restart is held back for up to 10 minutes or until
		// refreshDocuments signals.
		if(!refreshDocuments)
			LockManager.wait(LockManager.getLockId("loopForDocuments"),10 * 60 * 1000L);
		refreshDocuments = false;		     
		reactContext.startService(intent);
    }
	
    private void readyLoopForDocuments() {
		
    	// Iterating a view of a synchronized map needs the map's own lock. Removal goes through
    	// the iterator so the walk does not fail with a concurrent modification.
    	synchronized(documents){
    		Iterator<String> iterator = documents.keySet().iterator();
    		while(iterator.hasNext()){
    			File f = documents.get(iterator.next());
    			if(f == null || !f.exists()){
    				iterator.remove();
    				waitingForUpdateUI = true;
    			}
    		}
    	}
    	
    	loopedPath.clear();    // 准备循环文件，先清除所有记录
    	getSysDir();
    }

    private void loopForAllDocument(int interval){
       	for(String dir : sysPathSet)
       		getDocuments(dir, interval, false);  
        updateUI();
    }
    
    private void getSysDir(){    	
    	
    	// The cached directories are resolved only once, but the set is rebuilt on every pass.
    	sysPathSet.clear();
    	
		if (sysDataDir == null)
			try{
				File data = Environment.getDataDirectory();
				if (data != null)
					data = data.getParentFile();
				if (data != null){
					sysDataDir = data.getAbsolutePath();
				}
			} catch (Throwable t){}

		if (sysStorageDir == null)
			try	{
				if (isExternalStorageAvailable()){
					File file = Environment.getExternalStorageDirectory();
					if (file != null){
						sysStorageDir = file.getAbsolutePath();
					}
				}
			} catch (Throwable t){}

		if (sysExtendedDir == null) {
			sysExtendedDir = getExtendedMemoryPath(reactContext);
		}

		if (sysRootDir == null && Environment.getRootDirectory() != null)
			try	{
				sysRootDir = Environment.getRootDirectory().getAbsolutePath();
			} catch (Throwable t){}

		if (sysCacheDir == null && Environment.getDownloadCacheDirectory() != null)
			try
			{
				sysCacheDir = Environment.getDownloadCacheDirectory().getAbsolutePath();
			} catch (Throwable t){}
		
		for (String dir : new String[] { sysDataDir, sysStorageDir, sysExtendedDir, sysRootDir, sysCacheDir })
			if (dir != null)
				sysPathSet.add(dir);
		sysPathSet.addAll(getAllExternalStorage());
		sysPathSet.add("/sdcard");
    }    
    
    private List<String> getAllExternalStorage(){
    	List<String> result = new ArrayList<String>();
    	StorageManager sm = (StorageManager) reactContext.getSystemService(Context.STORAGE_SERVICE);
    	if(sm == null)
    		return result;
    	
    	try {
    	    // 获取volumePaths的方法
    	    Method volumepathsMethod = StorageManager.class.getDeclaredMethod("getVolumePaths");
    	    if(volumepathsMethod == null)
    	    	return result;
    	    volumepathsMethod.setAccessible(true);
    	    // 调用getVolumePaths方法  
    	    Object v = volumepathsMethod.invoke(sm);
    	    if(v == null || !(v instanceof String[]))
    	    	return result;
    	    String[] volumepaths = (String[]) v; 
    	    
    	    for(String path:volumepaths){  
    	    	if(TextUtils.isEmpty(path))
            		continue;
            	File f = new File(path);
            	if(!f.exists() || !f.isDirectory())
            		continue;
            	result.add(path);
    	    }
    	} catch (Throwable e) { }
    	
    	return result;
    }
    
    private void loopDocumentsFromTencent(int interval,boolean recursive){

		String[] arrTencent = new String[]{
				"/Tencent/MicroMsg/Download/",
				"/Tencent/WeixinWork/filecache/",
				"/Tencent/QQfile_recv/",
				"/Tencent/TIMfile_recv/",
				
				"/tencent/MicroMsg/Download/",
				"/tencent/WeixinWork/filecache/",
				"/tencent/QQfile_recv/",
				"/tencent/TIMfile_recv/",

				"/Download/",
				"/QQBrowser/"
		};
		
		for(String rootPath:sysPathSet){
			if(rootPath == null)
				continue;
			File root = new File(rootPath);
			
			for(String path:arrTencent){
				try{
					if(root.exists()){
						File target = new File(root,path);
				    	if(target.exists())
				    		getDocuments(target, interval, recursive);
					}
				}catch(Throwable t){}
			}
		}
		
		updateUI();
	}

	private static String getExtendedMemoryPath(Context context){		

		if (context == null)
			return null;
		
		try	{
			StorageManager mStorageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
			if (mStorageManager == null)
				return null;
			
			Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
			
			Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
			if(getVolumeList == null)
				return null;
			
			Method getPath = storageVolumeClazz.getMethod("getPath");
			if(getPath == null)
				return null;
			
			Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
			if(isRemovable == null)
				return null;
			
			Object result = getVolumeList.invoke(mStorageManager);
			if(result == null)
				return null;			
			int length = Array.getLength(result);
			for (int i = 0; i < length; i++) {
				Object storageVolumeElement = Array.get(result, i);
				String path = (String) getPath.invoke(storageVolumeElement);
				boolean removable = (Boolean) isRemovable.invoke(storageVolumeElement);				
				// Only the first removable volume is returned. The result is null when none is
				// found or reflection fails.
				if (removable) {
					return path;
				}
			}
		} catch (Throwable e){}
		return null;
	}

	private void loopDocumentsFromMediaStore(){
    	String lock_id = LockManager.getLockId("MediaStore_Lock_Id");
    	// Both threads started in loopForDocuments run this scan; the lock keeps their queries
    	// apart.
    	LockManager.getInstance().lock(lock_id);
		try{
			String[] projection = new String[] { MediaStore.Files.FileColumns.DATA };
			String selection = "";
			List<String> args = new ArrayList<String>(); 
			String or = "";
			// Builds "mime_type = ? or mime_type = ? " with one argument per extension that has a
			// specific MIME type.
			for(String key : filter){
				String mimeType = MimeTypes.getMimeType(key);				
				if(mimeType == null || "application/octet-stream".equals(mimeType))  // 文件类型不正确则忽略
					continue;
				args.add(mimeType);
				
                selection += or + "mime_type = ? ";
                or = " or ";				
			}
			String[] selectionArgs = args.toArray(new String[0]);
			
			// If every extension was skipped, the selection is empty and the query is unfiltered.
			// addFile still filters by extension.
			Cursor cursor = reactContext.getContentResolver().query(MediaStore.Files.getContentUri("external"), projection, selection, selectionArgs, null);  
			if (cursor != null){
				while (cursor.moveToNext()){
					String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
					if(TextUtils.isEmpty(path))
						continue;
					
					File f = new File(path);
					addFile(f);	
					if(++fileCount % 20 == 0)
						updateUI();
				}				
				cursor.close();
			}
			
		} catch (Throwable t){}
		finally{
			LockManager.getInstance().unlock(lock_id);
			updateUI();      // 文件更新完成，更新UI
		}
	}

	private void getDocuments(String path,int interval,boolean recursive){
		if(path == null)
			return;
		File f = new File(path);
		getDocuments(f, interval, recursive);	    		
	} 
	
	private int fileCount = 0;
	private void getDocuments(File dir,int interval,boolean recursive){		
    	List<File> dirs = new ArrayList<File>();  // 目录
    	
		// With recursive false, each directory is walked once per pass. The repeating
		// download-folder scans pass true so they revisit folders already seen.
		if(dir == null || !dir.isDirectory() || (loopedPath.contains(dir) && !recursive))
			return;
        loopedPath.add(dir);
		
		File[] childs = dir.listFiles();
		if(childs == null || childs.length <= 0)
			return;
		
		for(File child : childs){
			if(child == null)
				continue;
			
			try {
				if(child.isDirectory())
					dirs.add(child);
				else{
					addFile(child);
					// Every 20 files the page gets an interim list.
					if(++fileCount % 20 == 0)
						updateUI();
				}
			} catch (Throwable e) {}
		}
		
		// Subfolders are walked only after every file of this folder has been added.
		for(File child : dirs)
			getDocuments(child, interval, recursive);
	}

    private String addFile(File f){
    	return addFile(f, null, false);
    }
    
    public File getFile(String token){
    	return documents.get(token);
    }
    
	private String addFile(File f, String ext, boolean check_ext_filter){		
		String token = generateToken(f);
    	// An existing token returns early, so the first file stored under a token is kept.
    	if(token == null || documents.containsKey(token))
    		return token;
    	if(canAccept(f, ext, check_ext_filter)){
            documents.put(token, f);
            waitingForUpdateUI = true;
    	} else
			token = null;
        return token;
	}

	public boolean canAccept(File f,String ext,boolean check_ext_filter){		
        boolean accept = accept(f, ext);
        // The wider built-in list is consulted only when check_ext_filter is set, as insert does.
        // Scans use only the requested extensions.
        if(!accept && check_ext_filter)
        	accept = accept(f, extFilter, ext);
		return accept;
	}
    
	private String generateToken(File f)
	{
        if(f == null || !f.exists()) 
            return null;  
        
        String path = f.getAbsolutePath();
        if(path == null)  
            return null;
        
        String[] arr = path.split("/");
        path = arr[arr.length - 1].trim();
        if(TextUtils.isEmpty(path))
        	return null;
        if(!UrlEncoderUtils.hasUrlEncoded(path))
        	try {
        		path = URLEncoder.encode(path,"UTF-8");
			} catch (UnsupportedEncodingException e) {}
        
        // Only the last path segment and the size are hashed, and case is ignored. Copies with the
        // same name and size in different folders therefore share one token, and the first one
        // added is kept.
        String token = path + "|" + f.length();

        // The high half comes from the device id and the low half from the name and size. The same
        // file therefore gives the same token on this device across scans.
        return Base62Util.convertTo62(new UUID(getUniqueID().hashCode(),token.trim().toLowerCase().hashCode()));
	}
	
	private boolean accept(File f,String ext)
	{
		return accept(f,filter,ext);
	}
	
	private boolean accept(File f,Set<String> filter,String ext){
        // A non-null ext is matched as given, without lowercasing, in place of the file's own
        // extension.
        if(ext == null && f != null && f.exists() && f.isFile())
        	ext = getExtension(f);   //ext:扩展名
        if(ext != null && ext.length() > 0)    // 有效扩展名
            if(filter.contains(ext))    // 可接受的扩展名
            	return true;
		return false;
	}

    private String getExtension(File f) {
        if(f != null){
            String filename = f.getName();
            int i = filename.lastIndexOf('.');
            // "A.PDF" gives "pdf". A leading or trailing dot gives no extension, so ".profile" and
            // "notes." return null.
            if(i>0 && i<filename.length()-1)
                return filename.substring(i+1).toLowerCase();
        }
        return null;
    }
    
    private void updateUI(){
    	updateUI(null);
    }

    private Map<String, Integer> uploadProgress = Collections.synchronizedMap(new HashMap<String, Integer>());
    private void updateUI(final String token){
    	
    	String lock_id = LockManager.getLockId("updateUI_Lock_Id");
    	LockManager.getInstance().lock(lock_id);
    	try {    		
    		// An update with a token always fires. Otherwise one fires only when the list changed
    		// and there is a page or a pending request to tell.
    		boolean update = (token != null || reactContext != null || promise != null) && (token != null || waitingForUpdateUI);
    		if(update)
    			waitingForUpdateUI = false;   // 先清标记再取列表：取列表时加入的文件留给下一次更新
    		String json = getDocumentsJson();
    		if(update){
    			// An untokened change becomes an event only when no request is waiting. A waiting
    			// promise gets the list instead.
    			if(!TextUtils.isEmpty(json) && (token != null || (promise == null && reactContext != null))){
    				WritableMap params = Arguments.createMap();
    				params.putString("documents",json);
    				if(token != null)
    					params.putString("token",token);
    				fireJSEvent("UpdateListener", params);
    				return;
    			}
    		}
    		
    		if(promise != null){
    			// The promise is cleared before it is resolved, so it is resolved only once. The
    			// value may be "" when no document is listed.
    			Promise holder = promise;
    			promise = null;
    			holder.resolve(json);
    		}
		} finally {
			LockManager.getInstance().unlock(lock_id);
		}
    }    

    private DeviceEventManagerModule.RCTDeviceEventEmitter jsModule;
    private DeviceEventManagerModule.RCTDeviceEventEmitter getEmitter(){
    	if(jsModule != null)
    		return jsModule;
		// Only a ReactContext can provide the emitter. Otherwise events are dropped.
		if(reactContext instanceof ReactContext)
			jsModule = ((ReactContext) reactContext).getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
    	return jsModule;
    }
    
    private void fireJSEvent(String action,WritableMap params){    	
    	DeviceEventManagerModule.RCTDeviceEventEmitter emitter = getEmitter();
		if(emitter != null){
			emitter.emit(action,params);
			Thread.yield();
		}
    }
    
    private void fireProgressEvent(String token,int rate){
    	fireProgressEvent(token, rate,null);
    }
    
    private void fireProgressEvent(String token,int progress,String msg){
    	DeviceEventManagerModule.RCTDeviceEventEmitter emitter = getEmitter();

		if(emitter != null){
			// The previous value is replaced before any check, so the map always holds the latest
			// requested progress, even when nothing is emitted.
			Integer p  = uploadProgress.put(token, progress);			
			// An accepted call emits one step past the stored value, not the requested one. Stored
			// 10 and requested 30 emits 11 and stores 30. A first call emits 1.
			if(p == null || (p >= 0 && progress > p)){				
				int times = 1;
				// Reaching 100 fills the gap one step at a time. Stored 40 emits 41 through 100:
				// sixty events about 10 ms apart, on the calling thread.
				if(progress >= 100 && p != null && p > 0)
					times = 100 - p;
				for(int i =0;i < times;i++){					
					int s = i+1;
					if(p != null)
						s += p;
					WritableMap params = Arguments.createMap();
					params.putString("token",token);
					params.putString("message",msg);
					params.putInt("progress",s);
					emitter.emit("UpdateDocProgress::" + token,params);
					if(s < 100)
						try {
							Thread.sleep(10);
							Thread.yield();
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
				}
			}else{
				// Once a negative code is stored, later increases fail the p >= 0 test, so only
				// further negative codes reach the page.
				if(progress < 0){
					WritableMap params = Arguments.createMap();
					params.putString("token",token);
					params.putString("message",msg);
					params.putInt("progress",progress);
					emitter.emit("UpdateDocProgress::" + token,params);
				}
			}			
		}
    }
	
	public String getCreator(){
		// Depends only on the device id, not on any file.
		return "app_"+Base62Util.convertTo62(new UUID(getUniqueID().hashCode(),"".hashCode()));
	}

    private String getUniqueID(){
        if(androidID != null && androidID.length() > 0)
            return androidID;

        String id = Build.BOARD + "|" + 
                    Build.BRAND + "|" + 
                    Build.CPU_ABI + "|" + 
                    Build.DEVICE + "|" + 
                    Build.DISPLAY + "|" + 
                    Build.HOST + "|" + 
                    Build.ID + "|" + 
                    Build.MANUFACTURER + "|" + 
                    Build.MODEL + "|" + 
                    Build.PRODUCT + "|" + 
                    Build.TAGS + "|" + 
                    Build.TYPE + "|" + 
                    Build.USER;

        try {
            // Read through reflection. When readable and not UNKNOWN, the serial replaces the
            // build fields.
            String serial = Build.class.getField("SERIAL").get(null).toString();
            if (!Build.UNKNOWN.equals(serial))
                id = serial;
        }catch(Throwable e){
        }
        // Cached for the process, so tokens stay stable while it runs.
        androidID = id;
        return id;
    }
	
	private String getDocumentsJson(){

        if(documents == null || documents.size() <= 0)
            return "";
        
        String[] keys = documents.keySet().toArray(new String[0]);
        // Newest first, by modification time.
        Arrays.sort(keys, new Comparator<String>(){

			@Override
			public int compare(String o1, String o2) {
				File f1 = documents.get(o1);
				File f2 = documents.get(o2);
				if(f1.lastModified() > f2.lastModified())
					return -1;
				else if(f1.lastModified() < f2.lastModified())
					return 1;
				return 0;
			}});
        
        JSONArray array = new JSONArray();
        for(String key : keys){
            JSONObject json = new JSONObject();
            File f = documents.get(key);
            // Files deleted since they were listed are skipped here. They stay in the map until
            // the next pruning pass.
            if(f == null || !f.exists() || !f.isFile())
            	continue;
            try {
                json.put("token", key);                      // token
                json.put("lastModified", f.lastModified());  // 文件修改时间
                json.put("absolutePath", f.getAbsolutePath());   // 路径
                json.put("name", getFileName(f));  // 文件名称，对于js来说,不需要转码
                json.put("size", f.length());      // 文件大小
                json.put("progress", -1);    // 进度
                array.put(json);
            } catch (JSONException e) { }
        }
        // An empty list is "" rather than "[]".
        if(array.length() <= 0)
        	return "";
        return array.toString();
	}
	
    private String getFileName(File f){
        String filename = null;
        if(f != null)
            filename = f.getName();
        if(filename != null){
            // Keeps only the text after the last backslash or slash.
            String[] arr = filename.split("\\\\");     // 去掉路径中的"斜杠" \
            filename = arr[arr.length - 1];
            filename = filename.trim();
            arr = filename.split("/");   // 去掉路径中的"斜杠" /
            filename = arr[arr.length - 1];
            filename = filename.trim();
        }
        if(filename == null)
            filename = "";
        return filename;
    }


	private static boolean isExternalStorageAvailable(){
		boolean result = false;
		String state = null;
		try	{
			state = Environment.getExternalStorageState();
		}catch (Throwable t){
			return false;
		}
		
		// Read-only media counts as available.
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)){
			result = true;
		}
		return result;
	}

    public void setContext(Context context) {
        DocumentUtils.reactContext = context;
    }

	public void upload(final String filePath, final String token, final String userID, final Promise uploadPromise) {
		File file = new File(filePath);
		// A missing file resolves false without starting an upload.
		if(!file.exists() || !file.isFile()){
			if(uploadPromise != null)
				uploadPromise.resolve(false);
			return;
		}
		final long begin_time = new Date().getTime();
		// PDFs get a larger share of the bar for the upload; the rest is left for conversion.
		final double simulate = "pdf".equalsIgnoreCase(getExtension(file))?2:0.5;
		UIDisplayer ui = new UIDisplayer(){
			private int last = -1;
			@Override
			public void uploadComplete() {
				super.uploadComplete();
				boolean success = false;
				PribenixDoc doc = null;
				try{
					// Starts at 20 for a PDF or 5 otherwise, where the scaled upload progress
					// ends.
					simulateProgress((int)Math.round(simulate * 10));
					Converter pribenixDocConverter = new Converter();
					pribenixDocConverter.setConfig(new PribenixConfig("appview"));             // 获取到一个配置好的Converter
					doc = pribenixDocConverter.convert(token, filePath, getCreator(), userID);
					if(doc != null && doc.getCode() == 0)
						success = true;
				}catch(Throwable t){
				}
				if(!success){
					String msg = "文档处理失败！";
					if(doc != null)
						msg = "文档处理失败("+ doc.getCode()+":"+doc.getMessage() + ")！";
					showToast(msg);
					// -101 marks a conversion failure and -100 an upload failure. Being negative,
					// both keep later progress for the token from showing.
					fireProgressEvent(token, -101,doc != null ? doc.getMessage() : null);
				}else
					fireProgressEvent(token, 100);
				if(uploadPromise != null)
					uploadPromise.resolve(success);
			}

			private boolean doesFileExist(String ossKey) {
				boolean exist = false;
				int times = 50;
				while(!exist && times > 0){
					exist = OSSUtil.getInstance(DocumentUtils.getInstance().getOSSClient()).doesSourceFileExist(ossKey);
					if(!exist){
						JPingUtil.waiting(100L);
						times--;
					}
				}
				return exist;
			}

			@Override
			public void uploadFail(String msg) {
				super.uploadFail(msg);
				showToast("文档上传失败："+msg);				
				fireProgressEvent(token, -100,msg);
				if(uploadPromise != null)
					uploadPromise.resolve(false);
			}

			@Override
			public void updateProgress(int progress) { // 在此方法里获取上传进度
				if(progress == last)
					return;
				last = progress;
				super.updateProgress(last);
				// Upload progress fills only the first part of the bar. An upload at 100 shows 20
				// for a PDF and 5 otherwise, the point where simulateProgress takes over.
				fireProgressEvent(token, (int)Math.round(last * simulate / 10));
			}

			private void simulateProgress(final int final_rate){
				// The step delay is the elapsed upload time divided by the starting point, plus 1
				// ms. For example, 10 000 ms elapsed with final_rate 20 gives 501 ms per step.
				final long remain_time = (new Date().getTime() - begin_time)/(final_rate) + 1;
				if(remain_time <= 0 || final_rate >= 100)
					return;
				// 后台线程管理界面进度
				ThreadPool.getInstance().run(new Runnable(){

					@Override
					public void run() {
						// 中间部分快速显示
						for(int i=final_rate;i < 100;i++){
							int stat = -1;
							// The stored value is read before this step stores its own. The loop
							// therefore stops only when another call has stored 100 or a failure
							// code.
							if(uploadProgress.containsKey(token))
								stat = uploadProgress.get(token);
							fireProgressEvent(token,i);
							if(stat >= 100 || stat < 0)
								break;
							
			        		try {
								Thread.sleep(remain_time);
								Thread.yield();
							} catch (InterruptedException e) {
								Thread.currentThread().interrupt();
							}
						}
					}});
			}
		};
		MultiPartUploadManager manager = new MultiPartUploadManager(ossClient, "pribenix-resources", ui);

		String ossKey = "source/" + token+".source";
		// PDFs go straight under documents/. Other files go under source/.
		if(filePath.toLowerCase().endsWith(".pdf"))
			ossKey = "documents/" + token+".pdf";  // 直接放到documents
		ossService.asyncMultiPartUpload(ossKey, filePath, manager);
		// The first progress event for a new token emits 1.
		fireProgressEvent(token, 1);
	}

	public void check(String json, Promise promise) {
		if(json != null && json.length() > 0){
			try {
				// A malformed array, or an entry without absolutePath or token, stops the loop.
				// Entries already read stay added.
				JSONArray array = new JSONArray(json);
				for(int i = 0; i < array.length(); i++){
					JSONObject jsonObject = array.getJSONObject(i);
					String absolutePath = jsonObject.getString("absolutePath");
					if(absolutePath != null){
						File file = new File(absolutePath);
						if(file.exists()){
							documents.put(jsonObject.getString("token"), file);
							waitingForUpdateUI = true;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Always resolves with the current list, even when nothing was restored.
		promise.resolve(getDocumentsJson());
	}

	public String insert(File file, String name) {
		final String token = generateToken(file);
		if(token != null){
			if(!documents.containsKey(token))
				addFile(file,name,true);
			// Setting the modification time to now puts the file first in the newest-first list.
			file.setLastModified(new Date().getTime());
			ThreadPool.getInstance().run(new Runnable(){
				@Override
				public void run() {
					// Passing the token forces an event even when the list is unchanged.
					waitingForUpdateUI = true;
					updateUI(token);  // 通知页面更新
				}});
		}
		// The token is returned whether or not the file passed the extension check.
		return token;
	}

	public static void showToast(final String msg){
		showToast(msg, Toast.LENGTH_LONG);
	}
	
	public static void showToast(final String msg,final int duration){
		if(reactContext != null)
			UIHelper.show(reactContext, msg, duration);
	}
	
	public void installAPP(String fileName)
	{
		if(reactContext == null || fileName == null)
			return;
	    UpdateDialog.goToDownload(reactContext, fileName);
	}

	public void installAPP(File file)
	{
		if(reactContext == null || file == null)
			return;
		Intent it = new Intent(reactContext.getApplicationContext(), DownloadService.class);
		it.putExtra("file", file.getAbsolutePath());
		reactContext.startService(it);
	}
	
	public int getVersionCode()
	{
		if(reactContext == null)
			return 0;
		try {
			PackageManager pm = reactContext.getPackageManager();
			String pkName = reactContext.getPackageName();
			return pm.getPackageInfo(pkName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
	
	public String getVersionName()
	{
		if(reactContext == null)
			return "";
		try {
			PackageManager pm = reactContext.getPackageManager();
			String pkName = reactContext.getPackageName();
			return pm.getPackageInfo(pkName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
	
	public String getAppMetaData(String key){
		if(TextUtils.isEmpty(key))
			return null;
		String value = null;
		if(reactContext != null){
			try {  
				PackageManager packageManager = reactContext.getPackageManager();  
			    if(packageManager != null){  
			    	ApplicationInfo appInfo = packageManager.getApplicationInfo(reactContext.getPackageName(), PackageManager.GET_META_DATA);
			     	if(appInfo != null && appInfo.metaData != null)
			     		value = appInfo.metaData.getString(key);  
				}  
			} catch (PackageManager.NameNotFoundException e) {}
		}
		return value;
	}

	public static void main(String[] args) throws IOException {
		DocumentUtils managerInstance = new DocumentUtils();
		managerInstance.upload("e:\\test.pdf", "tokenXXXXX", "userID", null);
	}
}
