/*
 * Connects a Unity game to the game-center library through one shared instance obtained from
 * instance(). Unity calls the public methods, and most of them post a GCAPIManager request to the
 * UI thread with this object as the callback receiver. Replies come back through onResponseData,
 * onDownloadFinish, onActivityResult and onJavaException. Each of these joins its fields with CRLF
 * and hands the string to UnitySendMessage, addressed to the object name given to initialize.
 * initialize must run first, because it creates the API manager, the file manager and the response
 * cache, and it blocks until the library has been set up on the UI thread. Non-list API responses
 * are cached by index for getResponseData; list responses (5, 13, 14, 22, 24) only reach Unity as
 * XML.
 */
package com.skt.gamecenter.unity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.SparseArray;
import android.widget.Toast;

import com.skt.gamecenter.DevSettings;
import com.skt.gamecenter.GameCenter;
import com.skt.gamecenter.UpgradeGameCenterReceiver;
import com.skt.gamecenter.api.GCAPIManager;
import com.skt.gamecenter.dataset.ResponseValueData;
import com.skt.gamecenter.dataset.ResponseValueDataList;
import com.skt.gamecenter.io.FileManager;
import com.skt.gamecenter.log.Log;
import com.skt.gamecenter.net.ClientReceiver;
import com.skt.gamecenter.net.DownloadReceiver;
import com.skt.gamecenter.net.Packet;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;

/**
 * Implements both callback interfaces so the same singleton can be passed as the receiver to
 * GCAPIManager calls and to FileManager downloads.
 */
public class TSGC_UnityPlugin implements ClientReceiver, DownloadReceiver {
	
	// responses keyed by API index
	private static SparseArray<ResponseValueData> responseMap = null;
	
	/**
	 * Separates the fields of every string handed to UnitySendMessage, so a field value that
	 * itself contains CRLF shifts the boundaries of the fields after it.
	 */
	private final String DELIM = "\r\n";
	/**
	 * Used only inside the XML bodies, where the fields are already delimited by tags.
	 */
	private final String NL = "\n";
	private final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	private static final String LOG_TAG = "TSGC_UnityPlugin";

	/**
	 * Created lazily by instance(). The API runnables and getDownLoadFile pass _instance rather
	 * than this, and the response cache locks on it, so instance() must have been called before
	 * any of them run.
	 */
	private static TSGC_UnityPlugin _instance = null;
	
	/**
	 * Written on the UI thread and polled by the thread running initialize; volatile makes that
	 * write visible to the polling loop.
	 */
	private static volatile boolean ready = false;
	/**
	 * Kept in fields so the Runnable posted by initialize can read them when it runs.
	 */
	private int serverId = 0;
	
	/**
	 * Name of the Unity object that receives every callback; it stays null until initialize has
	 * been called.
	 */
	private String receiver = null;
	private String GCID = null;
	
	/**
	 * Built on the first registerBroadcastReceiver call and then reused, so the gcId passed in
	 * later calls is ignored.
	 */
	private UpgradeGameCenterReceiver mGameCenterDoingUpgradeReceiver = null;
	/**
	 * Assigned on the UI thread inside initialize, so getDownLoadFile depends on initialize having
	 * returned.
	 */
	private FileManager fileManager = null;
	
	/**
	 * Created on the calling thread in initialize; each posted runnable reads it when it runs, not
	 * when it is posted.
	 */
	private GCAPIManager mGCAPIManager = null;
	
	// singleton; use instance()
	private TSGC_UnityPlugin() {
	}
	
	/**
	 * Creates the object under the class lock on the first call; later calls return the existing
	 * object without locking.
	 */
	public static TSGC_UnityPlugin instance() {
		Log.i(LOG_TAG, "TSGC_UnityPlugin.instance()");
		if  (_instance  ==  null)  {  
		    synchronized(TSGC_UnityPlugin.class)  {  
		        if(_instance  ==  null)  {  
		        	_instance  =  new TSGC_UnityPlugin();  
		        }  
		    }  
		}  
		return _instance;
	}
		
	/**
	 * Stores the settings, clears the ready flag, posts library setup to the UI thread, then
	 * creates the API manager and the response map and waits for the flag. When called on the UI
	 * thread, runOnUiThread runs the Runnable at once, so the wait ends on its first check.
	 */
	public void initialize(String rcv, final String gcId, final int server){
    	Log.i(LOG_TAG, "init gcId : " + gcId + ", server : " + server);
    	serverId = server;
    	GCID = gcId;
    	
    	this.receiver = rcv;
    	
    	// Cleared here so that a repeated initialize waits for its own UI-thread pass and does not
    	// return on the flag left by an earlier call.
    	TSGC_UnityPlugin.ready = false;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				GameCenter.initialize(UnityPlayer.currentActivity, GCID, serverId);
    			fileManager =new FileManager();
    			if (fileManager != null) {
    				// The flag is raised only after the FileManager exists, so once initialize
    				// returns, getDownLoadFile has a manager to call.
    				TSGC_UnityPlugin.ready = true;
    			}
			}
		});
		Thread.yield();
		
		mGCAPIManager = new GCAPIManager();
		
		// A new map on every initialize drops any responses cached before it.
		responseMap = new SparseArray<ResponseValueData>();
    	try {
			// Polls every 100 ms. If the UI-thread setup takes 250 ms, the checks at 0, 100 and
			// 200 ms fail and the one at about 300 ms passes, so initialize returns after three
			// sleeps.
			while (TSGC_UnityPlugin.ready == false){
				Log.i(LOG_TAG, "init pending....");
				Thread.sleep(100);
			}
		}  catch (InterruptedException e) {
	    	e.printStackTrace();
	    	onJavaException(-1, e);
		} 
    }

	
	/*
	 * ===========================================================================
	 * TStore GameCenter App related methods
	 * ===========================================================================
	 */
	public int invokeGameCenter(){
		Log.i(LOG_TAG, "invokeGameCenter");
	        // Passes the library's return value back to the caller unchanged.
	        return GameCenter.invokeGameCenter(UnityPlayer.currentActivity); 
	}

	public int checkInstalledTstorePackage() {
		Log.i(LOG_TAG, "checkInstalledTstorePackage");
        return GameCenter.checkInstalledTstorePackage(); 
    }
	public void invokeTstoreDownload(){
		Log.i(LOG_TAG, "invokeTstoreDownload");
		GameCenter.invokeTstoreDownload(UnityPlayer.currentActivity); 
	}

	public void invokeGameCenterDownload(){
		Log.i(LOG_TAG, "invokeGameCenterDownload");
		GameCenter.invokeGameCenterDownload(); 
	}

	public void invokeTstoreJoinPage(){
		Log.i(LOG_TAG, "invokeTstoreJoinPage");
    	// Starts TSGC_ActivityForwarder with a "method" extra. onActivityResult receives a method
    	// string and tests it against these same literals, so the two must stay in step.
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
    		@Override
    		public void run() {
    	    	Intent login = new Intent(UnityPlayer.currentActivity, TSGC_ActivityForwarder.class);
    	    	login.putExtra("method", "invokeTstoreJoinPage");
    	    	UnityPlayer.currentActivity.startActivity(login);
    		}
    	});
	}
	
	public void invokeGallery() 
	{
    	Log.i(LOG_TAG, "invokeGallery");
    	// Same forwarder path as the join page; only the "invokeGallery" method string causes
    	// onActivityResult to read the selected image from the result intent.
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
    		@Override
    		public void run() {
    	    	Intent invokeGallery = new Intent(UnityPlayer.currentActivity, TSGC_ActivityForwarder.class);
    	    	invokeGallery.putExtra("method", "invokeGallery");
    	    	UnityPlayer.currentActivity.startActivity(invokeGallery);
    		}
    	});

    }
	
	/*
	 * ===========================================================================
	 * FileManager related methods
	 * ===========================================================================
	 */
    public void getDownLoadFile(final String fileUrl)
    {
    	Log.i(LOG_TAG, "getDownLoadFile");
    	// Passes the singleton so the downloaded bytes arrive in onDownloadFinish.
    	fileManager.getDownLoadFile(_instance, fileUrl);

    }
    
	/*
	 * ===========================================================================
	 * gamecenter API related methods
	 * ===========================================================================
	 */
    
    // 0
    public void authTstore()
	{
		Log.i(LOG_TAG, "authTstore()");
    	// Each API wrapper below follows this pattern: it posts the call to the UI thread and
    	// returns at once, and the result later arrives in onResponseData under the index in the
    	// comment above it. Only the library's own IllegalArgumentException is caught, and it is
    	// forwarded to onJavaException with that same index.
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
    		@Override
    		public void run() {
        		try {
        			mGCAPIManager.authTstore(TSGC_UnityPlugin._instance);
        		} catch (com.skt.gamecenter.exception.IllegalArgumentException e) {
					e.printStackTrace();
					onJavaException(0, e);
				}
    		}
    	});	
	}

     // 1
    public void getUserInfo() 
	{
    	Log.i(LOG_TAG, "getUserInfo");
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
    		@Override
    		public void run() {
        		try {
					mGCAPIManager.getUserInfo(TSGC_UnityPlugin._instance);
        		} catch (com.skt.gamecenter.exception.IllegalArgumentException e) {
					e.printStackTrace();
					onJavaException(1, e);
				}

    		}
    	}); 
	}

     // 2
    public void setUserInfo(final String name, final String nickname)
	{
    	Log.i(LOG_TAG, "setUserInfo");
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
    		@Override
    		public void run() {
        		try {
	        		
    				// The reply for index 2 carries data, so it is cached and can later be read
    				// with getResponseData(2).
    				mGCAPIManager.setUserInfo(TSGC_UnityPlugin._instance, name, nickname);
	    			
        		} catch (com.skt.gamecenter.exception.IllegalArgumentException e) {
					e.printStackTrace();
					onJavaException(2, e);
				}

    		}
    	});	
	}

     // 5
    public void getCommonImageList()
	{
    	Log.i(LOG_TAG, "getCommonImageList");
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
    		@Override
    		public void run() {
        		try {
    				// Index 5 is a list reply: it is never cached, and Unity gets it only as image
    				// entries in the XML.
    				mGCAPIManager.getCommonImageList(TSGC_UnityPlugin._instance);
        		} catch (com.skt.gamecenter.exception.IllegalArgumentException e) {
					e.printStackTrace();
					onJavaException(5, e);
				}

    		}
    	});	
	}

     // 3
    public void setCommonProfileImage(final String imageType, final String imageId)
	{
    	Log.i(LOG_TAG, "setCommonProfileImage");
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
    		@Override
    		public void run() {
        		try {
   					mGCAPIManager.setCommonProfileImage(TSGC_UnityPlugin._instance, imageType, imageId);
        		} catch (com.skt.gamecenter.exception.IllegalArgumentException e) {
					e.printStackTrace();
					onJavaException(3, e);
				}

    		}
    	});
	}

     // 4
    public void setGalleryProfileImage(final String galleryImage)
	{
    	Log.i(LOG_TAG, "setGalleryProfileImage");
    	// Decoding runs on the calling thread before the post. A malformed Base64 string throws
    	// java.lang.IllegalArgumentException here, uncaught, and bytes that are not an image give
    	// a null Bitmap, which is passed on as is.
    	byte[] data = Base64.decode(galleryImage, Base64.DEFAULT);
    	final Bitmap pGalleryImage = BitmapFactory.decodeByteArray(data, 0, data.length);
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
    		@Override
    		public void run() {
        		try {
					mGCAPIManager.setGalleryProfileImage(TSGC_UnityPlugin._instance, pGalleryImage);
        		} catch (com.skt.gamecenter.exception.IllegalArgumentException e) {
					e.printStackTrace();
					onJavaException(4, e);
				}

    		}
    	}); 
	}

    public String getSelectedGalleryImage(String path) {
    	Log.i(LOG_TAG, "getSelectedGalleryImage");
        // Runs synchronously. A null bitmap from the library would throw at compress.
        Bitmap photo = GameCenter.getSelectedGalleryImage(path);
 
        ByteArrayOutputStream baos = new ByteArrayOutputStream();  
        // PNG is lossless, so the quality value 100 has no effect. Base64.DEFAULT breaks the
        // output into lines every 76 characters.
        photo.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT );
    }

     // 7
    public void enableReceiveGameMessage(final String gcId)
	{
    	Log.i(LOG_TAG, "enableReceiveGameMessage");
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
    		@Override
    		public void run() {
        		try {
    				mGCAPIManager.enableReceiveGameMessage(TSGC_UnityPlugin._instance, gcId);
        		} catch (com.skt.gamecenter.exception.IllegalArgumentException e) {
					e.printStackTrace();
					onJavaException(7, e);
				}
    		}
    	});	
	}

     // 8
    public void disableReceiveGameMessage(final String gcId)
	{
    	Log.i(LOG_TAG, "disableReceiveGameMessage");
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
    		@Override
    		public void run() {
        		try {
   					mGCAPIManager.disableReceiveGameMessage(TSGC_UnityPlugin._instance, gcId);
        		} catch (com.skt.gamecenter.exception.IllegalArgumentException e) {
					e.printStackTrace();
					onJavaException(8, e);
				}

    		}
    	});	
	}

     // 11
    public void enableGameCenterConnection(final String gcId)
	{
    	Log.i(LOG_TAG, "enableGameCenterConnection");
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
    		@Override
    		public void run() {
        		try {
    				mGCAPIManager.enableGameCenterConnection(TSGC_UnityPlugin._instance, gcId);
        		} catch (com.skt.gamecenter.exception.IllegalArgumentException e) {
					e.printStackTrace();
					onJavaException(11, e);
				}

    		}
    	});	
	}

     // 12
    public void disableGameCenterConnection(final String gcId)
	{
    	Log.i(LOG_TAG, "disableGameCenterConnection");
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
    		@Override
    		public void run() {
        		try {
   					mGCAPIManager.disableGameCenterConnection(TSGC_UnityPlugin._instance, gcId);
        		} catch (com.skt.gamecenter.exception.IllegalArgumentException e) {
					e.printStackTrace();
					onJavaException(12, e);
				}

    		}
    	});	
	}

     // 22
    public void getAchievementList(final String gcId)
	{
    	Log.i(LOG_TAG, "getAchievementList");
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
    		@Override
    		public void run() {
        		try {
    				// Index 22 is a list reply, so the achievements reach Unity only through the
    				// XML built in jsonToXml.
    				mGCAPIManager.getAchievementList(TSGC_UnityPlugin._instance, gcId);
        		} catch (com.skt.gamecenter.exception.IllegalArgumentException e) {
					e.printStackTrace();
					onJavaException(22, e);
				}

    		}
    	});	
	}

     // 23
    public void setAchievement(final String achievementId, final String achievementPoint)
	{
    	Log.i(LOG_TAG, "setAchievement");
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
    		@Override
    		public void run() {
        		try {
   					mGCAPIManager.setAchievement(TSGC_UnityPlugin._instance, achievementId, achievementPoint);
        		} catch (com.skt.gamecenter.exception.IllegalArgumentException e) {
					e.printStackTrace();
					onJavaException(23, e);
				}

    		}
    	});	
	}

     // 24
    public void getRankList(final String gcId)
	{
    	Log.i(LOG_TAG, "getRankList");
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
    		@Override
    		public void run() {
        		try {
    				// Index 24 is a list reply, written in the same friend layout as index 13.
    				mGCAPIManager.getRankList(TSGC_UnityPlugin._instance, gcId);
        		} catch (com.skt.gamecenter.exception.IllegalArgumentException e) {
					e.printStackTrace();
					onJavaException(24, e);
				}

    		}
    	});	
	}

     // 25
    public void setPoint(final String gcId, final String leaderboardId, final String point, final String displayPoint)
	{
    	Log.i(LOG_TAG, "setPoint");
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
    		@Override
    		public void run() {
        		try {
					mGCAPIManager.setPoint(TSGC_UnityPlugin._instance, gcId, leaderboardId, point, displayPoint);
        		} catch (com.skt.gamecenter.exception.IllegalArgumentException e) {
					e.printStackTrace();
					onJavaException(25, e);
				}

    		}
    	});
	}

     // 25
    public void setPoint(final String gcId, final String leaderboardId, final String point, final String displayPoint, final String mode)
	{
    	Log.i(LOG_TAG, "setPoint");
    	// Both setPoint overloads report under index 25, so the cached response for 25 is
    	// whichever reply arrived last.
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
    		@Override
    		public void run() {
        		try {
 					mGCAPIManager.setPoint(TSGC_UnityPlugin._instance, gcId, leaderboardId, point, displayPoint, mode);
        		} catch (com.skt.gamecenter.exception.IllegalArgumentException e) {
					e.printStackTrace();
					onJavaException(25, e);
				}

    		}
    	});	
	}

     // 26
    public void uploadSavefile(final String gcId, final String data)
	{
    	Log.i(LOG_TAG, "uploadSavefile");
    	// Decoded on the calling thread so that the runnable captures only the final byte array.
    	final byte[] pData = Base64.decode(data, Base64.DEFAULT);
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
    		@Override
    		public void run() {
        		try {
    				mGCAPIManager.uploadSavefile(TSGC_UnityPlugin._instance, gcId, pData);
        		} catch (com.skt.gamecenter.exception.IllegalArgumentException e) {
					e.printStackTrace();
					onJavaException(26, e);
				}

    		}
    	});
	}

     // 27
    public void downloadSavefile(final String gcId)
	{
    	Log.i(LOG_TAG, "downloadSavefile");
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
    		@Override
    		public void run() {
        		try {
 					mGCAPIManager.downloadSavefile(TSGC_UnityPlugin._instance, gcId);
        		} catch (com.skt.gamecenter.exception.IllegalArgumentException e) {
					e.printStackTrace();
					onJavaException(27, e);
				}

    		}
    	});
	}

     // 13
    public void getPhonebookFriendRankList(final String gcId)
	{
    	Log.i(LOG_TAG, "getPhonebookFriendRankList");
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
    		@Override
    		public void run() {
        		try {
 					// Index 13 is a list reply whose entries carry rank fields such as point,
 					// ranking and isMine.
 					mGCAPIManager.getPhonebookFriendRankList(TSGC_UnityPlugin._instance, gcId);
        		} catch (com.skt.gamecenter.exception.IllegalArgumentException e) {
					e.printStackTrace();
					onJavaException(13, e);
				}

    		}
    	});
	}

     // 14
    public void getPhonebookFriendInviteList(final String gcId)
	{
    	Log.i(LOG_TAG, "getPhonebookFriendInviteList");
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
    		@Override
    		public void run() {
        		try {
  					// Index 14 is a list reply whose entries carry invitation flags instead of
  					// rank fields.
  					mGCAPIManager.getPhonebookFriendInviteList(TSGC_UnityPlugin._instance, gcId);
        		} catch (com.skt.gamecenter.exception.IllegalArgumentException e) {
					e.printStackTrace();
					onJavaException(14, e);
				}

    		}
    	});	
	}

     // 16
    public void sendGameMessageToPbFriend(final String gcId, final String friendId, final String message, final String friendMDN, final String linkYN)
	{
    	Log.i(LOG_TAG, "sendGameMessageToPbFriend");
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
    		@Override
    		public void run() {
        		try {
 					mGCAPIManager.sendGameMessageToPbFriend(TSGC_UnityPlugin._instance, gcId, friendId, message, friendMDN, linkYN);
        		} catch (com.skt.gamecenter.exception.IllegalArgumentException e) {
					e.printStackTrace();
					onJavaException(16, e);
				}

    		}
    	});	
	}

     // 17
    public void sendInviteMessageToPbFriend(final String gcId, final String friendId, final String friendMDN)
	{
    	Log.i(LOG_TAG, "sendInviteMessageToPbFriend");
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
    		@Override
    		public void run() {
        		try {
           			mGCAPIManager.sendInviteMessageToPbFriend(TSGC_UnityPlugin._instance, gcId, friendId, friendMDN);
        		} catch (com.skt.gamecenter.exception.IllegalArgumentException e) {
					e.printStackTrace();
					onJavaException(17, e);
				}

    		}
    	});	
	}
    
    /**
     * Returns null for the list indices and for any index with no stored reply. A stored value
     * stays until a later reply for the same index replaces it, or until initialize clears the
     * map. For example, getResponseData(22) is always null, while getResponseData(2) returns the
     * last setUserInfo data.
     */
    public ResponseValueData getResponseData(final int ifId){
    	ResponseValueData data = null;
    	switch (ifId) {
		case 5:
		case 13:
		case 14:
		case 22:
		case 24:
			Log.i(LOG_TAG, "getResponseData() method not supported for this API : ");
			break;
		default:
			// Takes the same lock as onResponseData, so a read never overlaps a store.
			synchronized (_instance){
    			Log.i(LOG_TAG, "getResponseData");
    			Log.i(LOG_TAG, "index : " + ifId);
    			data = responseMap.get(ifId);
    			Log.i(LOG_TAG, "key " + ifId + ((data == null) ? " not exist..." : " exist"));
			}
			break;
		}

    	return data;
    }
    
    public void registerBroadcastReceiver(String gcId) 
    {
    	Log.i(LOG_TAG, "RegisterBroadcastReceiver");
    	
    	// Creates the receiver once; every call then registers it again.
    	if (mGameCenterDoingUpgradeReceiver == null) {
    		mGameCenterDoingUpgradeReceiver = new UpgradeGameCenterReceiver(UnityPlayer.currentActivity, gcId);
    		Log.i(LOG_TAG, "created UpgradeGameCenterReceiver" );
    	}
    	
    	if (mGameCenterDoingUpgradeReceiver != null) {
    		mGameCenterDoingUpgradeReceiver.registerReceiver();
    		Log.i(LOG_TAG, "registed UpgradeGameCenterReceiver" );
    	}
    }
    
    public void unRegisterBroadcastReceiver() 
    {
    	Log.i(LOG_TAG, "unRegisterBroadcastReceiver");
    	
    	// Does nothing if registerBroadcastReceiver was never called.
    	if (mGameCenterDoingUpgradeReceiver != null) {
    		// Receiver 등록 해제
    		mGameCenterDoingUpgradeReceiver.unRegisterReceiver();
    	}
    }

	@Override
	public boolean onResponseData(int index, String resultCode, String resultMsg, ResponseValueData responseValueData) {
    	// Holds the singleton lock for both caching and the Unity send, so replies are handled one
    	// at a time. The method always returns false.
    	synchronized (_instance){
    		Log.i(LOG_TAG, "onResponseData");
    		Log.i(LOG_TAG, "index : " + index);
    		Log.i(LOG_TAG, "resultCode : " + resultCode);
    		Log.i(LOG_TAG, "resultMsg : " + resultMsg);
    		Log.i(LOG_TAG, "responseValueData " + ((responseValueData != null) ? "exist" : "not exist"));
    	
    		boolean alarm = false;
    		String functionName = "onResponseData";
			
    		// list responses are not stored
			switch (index) {
			case 5:
			case 13:
			case 14:
			case 22:
			case 24:
				break;
			default:
				// A reply with no data leaves any earlier cached value for that index in place.
				if (responseValueData != null) {
					responseMap.put(index, responseValueData);
					Log.i(LOG_TAG, "storing key : " + index + ", map size : " + responseMap.size());
				}
				break;
			}
    		
			String parameter = null;
			// Index 0 always gets only the result status. Every other index sends
			// DevSettings.instance().testResultXmlStr in place of the generated XML whenever that
			// string starts with "<".
			if (index == 0) {
				// Produces "index CRLF code CRLF msg CRLF xml". For example, index 0 with code "X"
				// and msg "ok" sends "0\r\nX\r\nok\r\n<?xml…". The message is raw in the third
				// field but escaped inside the XML.
				parameter = index + DELIM + resultCode + DELIM + resultMsg + DELIM + makeXMLBasic(index, resultCode, resultMsg);
			} else {
				// 개발시 테스트용
				if ( DevSettings.instance().testResultXmlStr.startsWith("<") ) {
					parameter = index + DELIM + resultCode + DELIM + resultMsg + DELIM + DevSettings.instance().testResultXmlStr;
				} else {
					parameter = index + DELIM + resultCode + DELIM + resultMsg + DELIM + jsonToXml(index, resultCode, resultMsg,  responseValueData);
				}
			}

    		// Sent while the lock is still held, after the cache has been updated, so a
    		// getResponseData call made while handling this message sees the new value.
    		UnityPlayer.UnitySendMessage(this.receiver, functionName, parameter);
    		return alarm;
    	}
	}

	@Override
	public void onDownloadFinish(byte[] downloadData, String resultCode, String resultMsg) {
		Log.i(LOG_TAG, "onDownloadFinish");
   
		String functionName = "onDownloadFinish";
		// Unity receives code, message and Base64 payload in that order. The full parameter,
		// payload included, is also written to the log.
		String base64Data = Base64.encodeToString(downloadData, Base64.DEFAULT);
		String parameter = resultCode + DELIM + resultMsg + DELIM + base64Data;
		Log.i(LOG_TAG, "parameter : " + parameter);

		UnityPlayer.UnitySendMessage(this.receiver, functionName, parameter);
		
	}

	public void onActivityResult(String method, int requestCode, int resultCode, Intent data) {
		Log.i(LOG_TAG, "onActivityResult");

		String functionName = "onActivityResult";
		
		// GALLERY인 경우 Gallery에서 선택한 이미지 정보를 나타내는 Data Intent값 추출
		String paramData = null;
		// Outside an accepted gallery pick, paramData stays null and the fourth field becomes the
		// text "null". For example, a cancelled join page with requestCode 7 sends
		// "invokeTstoreJoinPage\r\n7\r\n0\r\nnull", since RESULT_CANCELED is 0.
		if (method.equals("invokeGallery") && resultCode == Activity.RESULT_OK)
		{
			paramData = data.getStringExtra("data");
		}
		
		String parameter = method + DELIM + requestCode + DELIM + resultCode + DELIM + paramData;
		UnityPlayer.UnitySendMessage(this.receiver, functionName, parameter);
	}

	public void onJavaException(int index, Exception e) {
		Log.i(LOG_TAG, "onJavaException");
		String functionName = "onJavaException";
		// e.getClass() renders as "class " plus the class name, and a missing cause or message
		// appears as "null". The index is the API number, or -1 from initialize.
		String parameter = index + DELIM + e.getClass() + DELIM + e.getMessage() + DELIM + e.getCause() + DELIM + stackTraceToString(e);
		UnityPlayer.UnitySendMessage(this.receiver, functionName, parameter);
	}
	
	private String stackTraceToString(Throwable e) {
	    StringBuilder sb = new StringBuilder();
	    // Writes one frame per line, each followed by "\n", so the text ends with a newline
	    // whenever there is at least one frame.
	    for (StackTraceElement element : e.getStackTrace()) {
	        sb.append(element.toString());
	        sb.append("\n");
	    }
	    return sb.toString();
	}

    public void showToast(final String str)
    {
    	// Posted to the UI thread because a Toast must be created on a thread with a Looper, and
    	// the caller may not be on one.
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
    		@Override
        	public void run() {
                Toast.makeText(UnityPlayer.currentActivity, str, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private String makeXMLBasic(int index, String resultCode, String resultMsg) {
    	// Used only for index 0, so that reply never includes a returnValue element.
    	return	XML_HEADER + NL +
    			"<message>" + NL + 
    			makeXmlResultStatus(index, resultCode, resultMsg) + NL +
    			"</message>" + NL;
    }
	
    
    /**
     * index must be a valid position in Packet.IF_METHOD_NAME. Values are escaped for XML.
     */
    private String makeXmlResultStatus(int index,  String resultCode, String resultMsg) {
    	return "<resultStatus>" + NL +
    			"<method>" + Packet.IF_METHOD_NAME[index] + "</method>" + NL +
    			"<code>" + escapeXml(resultCode) + "</code>" + NL +
    			"<msg>" + escapeXml(resultMsg) + "</msg>" + NL +
    			"</resultStatus>";
    }

    /**
     * Adds returnValue only when data is present and resultCode is Packet.RESULT_SUCCESS. Every such
     * reply gets the count of its list: image for 5, achievement for 22, rank for 24 and friend for
     * the others.
     * Example: index 14 with two friends gives <count>2</count> followed by two <friend> blocks
     * holding name, mdn, id, imageUrl, invitationYN and invitedYN. Entries of 24 are written as
     * those of 13, and those of 5 and 22 as elements named after their list.
     */
    private String jsonToXml(int index,  String resultCode, String resultMsg,  ResponseValueData responseValueData) {
		Log.i(LOG_TAG, "jsonToXml");

		StringBuilder retStrBuilder = new StringBuilder();
		retStrBuilder.append( XML_HEADER ).append( NL );
		retStrBuilder.append( "<message>" ).append( NL );  
		retStrBuilder.append( makeXmlResultStatus( index, resultCode, resultMsg) ).append( NL );
		// For example, a failed reply with data, or a successful one with null data, gives only
		// resultStatus inside message.
		if (responseValueData != null && resultCode.equals(Packet.RESULT_SUCCESS)) {
			retStrBuilder.append( "<returnValue>" ).append( NL );
			String listName = (index == 5) ? "image" : (index == 22) ? "achievement" : (index == 24) ? "rank" : "friend";
			int listSize = responseValueData.getDataListSize(listName);
			retStrBuilder.append( "<" ).append( "count" ).append( ">" )
							.append( listSize )
							.append( "</" ).append( "count" ).append( ">" )
							.append( NL );
			// An empty list still produces "<count>0</count>" inside an otherwise empty
			// returnValue.
			if (listSize > 0) {
				if (index == 13 || index == 24) {
					for (int i=0; i<listSize; i++) {
						retStrBuilder.append( "<" ).append( "friend" ).append( ">" );
						ResponseValueDataList data = responseValueData.getListData(i, listName);
						retStrBuilder.append( "<" ).append( "name" ).append( ">" )
										.append( escapeXml(data.getResponseValue("name")) )
										.append( "</" ).append( "name" ).append( ">" )
										.append( NL );
						retStrBuilder.append( "<" ).append( "mdn" ).append( ">" )
										.append( escapeXml(data.getResponseValue("mdn")) )
										.append( "</" ).append( "mdn" ).append( ">" )
										.append( NL );
						retStrBuilder.append( "<" ).append( "id" ).append( ">" )
										.append( escapeXml(data.getResponseValue("id")) )
										.append( "</" ).append( "id" ).append( ">" )
										.append( NL );
						retStrBuilder.append( "<" ).append( "imageUrl" ).append( ">" )
										.append( escapeXml(data.getResponseValue("imageUrl")) )
										.append( "</" ).append( "imageUrl" ).append( ">" )
										.append( NL );
						retStrBuilder.append( "<" ).append( "messageYN" ).append( ">" )
						.append( escapeXml(data.getResponseValue("messageYN")) )
						.append( "</" ).append( "messageYN" ).append( ">" )
						.append( NL );
						retStrBuilder.append( "<" ).append( "point" ).append( ">" )
						.append( escapeXml(data.getResponseValue("point")) )
						.append( "</" ).append( "point" ).append( ">" )
						.append( NL );
						retStrBuilder.append( "<" ).append( "ranking" ).append( ">" )
						.append( escapeXml(data.getResponseValue("ranking")) )
						.append( "</" ).append( "ranking" ).append( ">" )
						.append( NL );
						retStrBuilder.append( "<" ).append( "isMine" ).append( ">" )
						.append( escapeXml(data.getResponseValue("isMine")) )
						.append( "</" ).append( "isMine" ).append( ">" )
						.append( NL );
						retStrBuilder.append( "</" ).append( "friend" ).append( ">" )
										.append( NL );
					}
				} else if (index == 14) {
					for (int i=0; i<listSize; i++) {
						retStrBuilder.append( "<" ).append( "friend" ).append( ">" );
						// Uses the literal "friend", which equals listName for index 14, so the
						// size and the entries come from the same list.
						ResponseValueDataList data = responseValueData.getListData(i, "friend");
						retStrBuilder.append( "<" ).append( "name" ).append( ">" )
										.append( escapeXml(data.getResponseValue("name")) )
										.append( "</" ).append( "name" ).append( ">" )
										.append( NL );
						retStrBuilder.append( "<" ).append( "mdn" ).append( ">" )
										.append( escapeXml(data.getResponseValue("mdn")) )
										.append( "</" ).append( "mdn" ).append( ">" )
										.append( NL );
						retStrBuilder.append( "<" ).append( "id" ).append( ">" )
										.append( escapeXml(data.getResponseValue("id")) )
										.append( "</" ).append( "id" ).append( ">" )
										.append( NL );
						retStrBuilder.append( "<" ).append( "imageUrl" ).append( ">" )
										.append( escapeXml(data.getResponseValue("imageUrl")) )
										.append( "</" ).append( "imageUrl" ).append( ">" )
										.append( NL );
						retStrBuilder.append( "<" ).append( "invitationYN" ).append( ">" )
						.append( escapeXml(data.getResponseValue("invitationYN")) )
				.append( "</" ).append( "invitationYN" ).append( ">" )
										.append( NL );
						retStrBuilder.append( "<" ).append( "invitedYN" ).append( ">" )
						.append( escapeXml(data.getResponseValue("invitedYN")) )
						.append( "</" ).append( "invitedYN" ).append( ">" )
										.append( NL );
						retStrBuilder.append( "</" ).append( "friend" ).append( ">" )
										.append( NL );
					}
				} else if (index == 5 || index == 22) {
					// The key order here sets the order of the child elements in each entry.
					String[] keys = (index == 5) ? new String[] {"imageType", "imageId", "imageUrl"} : new String[] {"achievementId", "achievementPoint"};
					for (int i=0; i<listSize; i++) {
						retStrBuilder.append( "<" ).append( listName ).append( ">" );
						ResponseValueDataList data = responseValueData.getListData(i, listName);
						for (String key : keys) {
							retStrBuilder.append( "<" ).append( key ).append( ">" )
											.append( escapeXml(data.getResponseValue(key)) )
											.append( "</" ).append( key ).append( ">" )
											.append( NL );
						}
						retStrBuilder.append( "</" ).append( listName ).append( ">" )
										.append( NL );
					}
				}
			}
			
			retStrBuilder.append( "</returnValue>" ).append( NL );
		}
		retStrBuilder.append( "</message>" ).append( NL );
		
		return retStrBuilder.toString(); 
    }

    // Escapes a value for XML text; null stays the text "null".
    private String escapeXml(String value) {
    	// "&" is replaced first so the ampersands introduced by "&lt;" and "&gt;" are not escaped
    	// again. For example, "a<b&c" becomes "a&lt;b&amp;c". Quotes are left as they are, which
    	// is valid in element text.
    	return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
    
}
