/*
 * Collects device information once per process into a lazily created singleton: a hashed device
 * id, locale, model, OS level, maximum CPU frequency, memory and internal storage figures, and a
 * MAC address string. DGService reads its idfa field when building request URLs, and OpenService
 * creates those service objects. The constructor fills the fields on the first getInstance call,
 * so only the Context passed then is used and later arguments are ignored. Values that cannot be
 * read fall back to zero or to a random UUID.
 */
package jp.co.talvara.onesdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

/**OneSDKクラス
 */
public class OneSDK {
	/**
	 * Created by the first getInstance call and kept for the life of the process.
	 */
	private static OneSDK ourInstance = null;
	// 端末情報を持っている
    public String  idfa ;                   // IDFA
    public String  sdkVersion ;             // SDKバージョン
    public String  lang ;                   // 使用言語
    public String  localeIdentifier ;       // ロケール
    /**
     * The constructor sets the screen and frame sizes to 0, and nothing here measures them.
     */
    public int width;                 // 画面Width
    public int height;                 // 画面Height
    public int framew;
    public int frameh;
    public String  iosDevice ;              // 端末機種
    public String  osVersion ;              // OSバージョン
    public String  platform ;               // ハードウェア名
    public String  hwmodel ;                // モデル名
    public int       cpuFrequency ;           // CPU周波数
    public int       busFrequency ;           // BUS周波数
    public int       cpuCount ;               // CPUコア数
    public long      totalMemory ;            // デバイスの総メモリ量
    public long      userMemory ;             // アプリ使用可能メモリ量
    public long      totalDiskSpace ;         // 内部ストレージ容量
    public long      freeDiskSpace ;          // 内部ストレージ空き容量
    public boolean   hasRetinaDisplay ;       // レティナ判定 true の場合はレティナである
    public String  macaddress;

    /**
     * The context only matters on the first call; whichever caller comes first, such as DGService
     * with its activity, fixes the id and the device data.
     */
    public static OneSDK getInstance(Context con) {
    	if (ourInstance == null) {
			ourInstance = new OneSDK(con);
    	}
    	return ourInstance;
    }

    private OneSDK(Context con) {
    	// IDFAの代わりにAndroidIDのMD5を利用する
        ContentResolver cr = con.getContentResolver();
        // The id is the 32-character lowercase hex MD5 of ANDROID_ID. If hashing fails, getMd5
        // returns an empty string and a random UUID is used instead, so that id changes whenever a
        // new instance is built.
        if (cr != null) {
			idfa = getMd5(Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID));
			if (idfa.length() == 0) {
				idfa = UUID.randomUUID().toString(); // ANDROID_ID が取れない場合も UUID で代替する
			}
			logd("idfa:" + idfa);
        } else {
        	// ContentResolverが取得できない場合はUUIDで代替する。
        	idfa = UUID.randomUUID().toString();
        }
        sdkVersion = "1.0";

        lang =  Locale.getDefault().toString();
        localeIdentifier = Locale.getDefault().toString();

        width = 0;
        height = 0;
        framew = 0;
        frameh = 0;

        iosDevice = android.os.Build.MODEL;

        osVersion = String.valueOf(android.os.Build.VERSION.SDK_INT);

        platform = android.os.Build.BRAND;
        hwmodel = android.os.Build.HARDWARE;
        // 取得失敗時は0にする

        cpuFrequency = getCpuMaxFrequency();
        // Bus frequency and core count are fixed values, not read from the device.
        busFrequency = 0;
        cpuCount = 1 ;

        initMemoryInfo(con) ;

        initDiskSpaceInfo() ;

        hasRetinaDisplay = false ;

        macaddress = MacAddress.getMacAddressString();
    }
    /**
     * Always reports availability as 1.
     */
    public int DGServiceAvailable() {
        return 1;
    }

    public DGService OpenService(int pub, int app, int place, int cat, Activity activity) {
        return new DGService(pub, app, place, cat, activity);
    }
    /**
     * readFile turns a missing or unreadable file into "0", so a failed read yields 0; content
     * that is not an integer makes Integer.valueOf throw.
     */
    private int getCpuMaxFrequency() {
    	return Integer.valueOf(readFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
    }
    /**
     * Joins all lines without separators, so a file holding "1\n2" gives "12"; any read failure
     * returns "0".
     */
    private String readFile(String absoluteFilepath) {
      String ret="";
      try{
          File file = new File(absoluteFilepath);
          BufferedReader br = new BufferedReader(new FileReader(file));
          String str;

          while((str = br.readLine()) != null){
              ret += str;
          }

          br.close();
      }catch (FileNotFoundException e){
          loge(e.getMessage());
          ret = "0";
      }catch (IOException e){
    	  loge(e.getMessage());
    	  ret = "0";
      }
      return ret;
    }
    /** メモリ情報を初期化 */
    @SuppressLint("NewApi")
	private void initMemoryInfo(Context con) {
        // 端末の総メモリ量と空きメモリ量。API 16未満では取得できない。
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	        totalMemory = 0;
	        userMemory = 0;
        } else {
        	// Without an ActivityManager the info object is never filled, and its default values
        	// are stored.
        	ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        	ActivityManager activityManager = (ActivityManager) con.getSystemService(Context.ACTIVITY_SERVICE);
        	if (activityManager != null) {
        		activityManager.getMemoryInfo(info);
        	}
	        totalMemory = info.totalMem;
	        userMemory = info.availMem;
        }
    }

    @SuppressLint("NewApi")
	private  void initDiskSpaceInfo() {
        // API 18以降はLong版のメソッドを使用する
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize;
        long totalBlocks;
        long freeBlocks;
        // Below API 18 the int getters are used. Their results are widened into long variables, so
        // 4096-byte blocks times 1,000,000 blocks gives 4,096,000,000 without int overflow.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
             blockSize = stat.getBlockSize();
             totalBlocks = stat.getBlockCount();
             freeBlocks = stat.getFreeBlocks();
        } else {
             blockSize = stat.getBlockSizeLong();
             totalBlocks = stat.getBlockCountLong();
             freeBlocks = stat.getFreeBlocksLong();
        }
        // 領域全体
        totalDiskSpace = totalBlocks * blockSize;
        // 未使用領域
        freeDiskSpace = freeBlocks * blockSize;
    }
    /**
     * Hashes the bytes of value in the platform default encoding and writes each byte as two
     * lowercase hex digits. Any exception, including one from a null value, yields an empty
     * string.
     */
    public   String getMd5(String value){
        byte[]        hash;
        StringBuffer    buff;
        String hex;

        try {
            MessageDigest    digest= MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(value.getBytes());
            hash = digest.digest();
            buff = new StringBuffer(hash.length * 2 );
            for (int i = 0; i < hash.length; i++) {
                // Masking with 0xff stops negative bytes from sign-extending, so byte -1 gives
                // "ff", and a single digit is padded, so 0x0A becomes "0a".
                hex = Integer.toHexString(0xff & hash[i]);
                if (hex.length()==1) {
                    buff.append("0");
                }
                buff.append(hex);
            }
            return buff.toString();
        } catch( NoSuchAlgorithmException e ) {
            e.printStackTrace() ;
            logd(e.getMessage()) ;
        }
        catch( Exception e ) {
            e.printStackTrace() ;
            logd(e.getMessage()) ;
        }

        return "";
    }
    private void logd(String str) {
   		Log.d("onesdk", str);
    }
    private void loge(String str) {
    	Log.e("onesdk", str);
    }
}
