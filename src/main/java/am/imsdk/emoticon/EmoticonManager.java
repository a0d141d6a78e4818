/*
 * Loads the emoticon set. It parses an XML face list into two ordered static maps, one from
 * emoticon key to image file name and one from position to key, adding a delete key after every 20
 * faces. It makes sure the image files are present in emoticon storage, downloading and unpacking
 * a bundle when they are not, and it decodes single images from that directory. parseEmoticonXml
 * fills the maps that isLoaded and the getters read. preload keeps the "gifLoaded" preference in
 * step with the directory contents, and EmoticonDownloadCallback sets that preference once the
 * bundle is unpacked. All state is static and shared by every caller.
 */
package am.imsdk.emoticon;

import am.imsdk.action.BaseAction;
import am.imsdk.serverfile.FileDownloader;
import am.imsdk.util.Logger;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class EmoticonManager {
    
    public static ConcurrentHashMap bitmapCache = new ConcurrentHashMap(); 
    // Size of the first emoticon frame that EmoticonPanel decoded; 0 until then.
    public static int itemWidth, itemHeight;
    private static volatile int loadState;
    private static volatile int loadProgress;

    //Key:emoticon名称(例如: {/fac:0.png})   Value: 文件名(例如0.png)  ,保证顺序的原则
    private static LinkedHashMap emoticonFiles;
    
    // <索引,emoticon名称>
    private static LinkedHashMap emoticonKeys;

    /**
     * Returns the live map itself, not a copy; it is null until parseEmoticonXml reaches the start
     * of a document.
     */
    public static LinkedHashMap getEmoticonFiles() {
        return emoticonFiles;
    }
    
    public static LinkedHashMap getEmoticonKeys() {
        return emoticonKeys;
    }

    //最低表情数
    static private int MIN_FACE_COUNT = 63;
    /**
     * preload treats the images as present only when the storage directory holds more than this
     * many entries, that is at least 62. isLoaded needs both maps to hold at least MIN_FACE_COUNT
     * entries, delete keys included.
     */
    static private int MIN_FILE_COUNT = 61;
    
    
    /**
     * 以XmlPullParser方式解析表情XML
     * */
    public static boolean parseEmoticonXml(InputStream is) {

        // Once both maps are large enough, later calls return without reading the stream or
        // touching the maps.
        if( isLoaded() ) {
            //表情已经初始化完成
            return true;
        }

        String name,file,extension;
        String key;

        int faceCount = 0;
        Integer faceDelCount = 0;
        
        // Shared by faces and delete keys, so positions run 0, 1, 2 … with no gaps.
        Integer fileKey = 0;

        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(is, "UTF-8");
            int event = parser.getEventType();
            while(event != XmlPullParser.END_DOCUMENT) {
                switch(event) {
                case XmlPullParser.START_DOCUMENT:
                    // Fresh maps replace the old ones here, so a parse that fails afterwards
                    // leaves only what was added before the error.
                    emoticonFiles = new LinkedHashMap();
                    emoticonKeys = new LinkedHashMap();
                    break;
                case XmlPullParser.START_TAG:

                    name = parser.getName();
                    if(name.equals("Face")) {
                        // Attributes are read by position, not by name: the third is the file name
                        // and the fourth the extension. A Face with file 0 and extension png
                        // becomes key {/fac:0.png}, mapped to 0.png.
                        file = parser.getAttributeValue(2);
                        extension = parser.getAttributeValue(3);
                        key = "{/fac:"+file+"."+extension+"}";

                        // A repeated file name keeps a single entry in emoticonFiles but takes a
                        // new position in emoticonKeys, so the two maps can differ in size.
                        emoticonFiles.put(key, file+"."+extension);
                        emoticonKeys.put(fileKey++, key);
                    }
                    break;

                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    if(name.equals("Face")) {

                        faceCount++;

                        // faceCount includes the delete slot, so each page holds 20 faces plus one
                        // delete key. The 20th face gives 20 % 21 == 20, which adds [DEL]0 at
                        // position 20 and bumps the count to 21. The 40th face gives 41 % 21 == 20
                        // and adds [DEL]1 at position 41.
                        if((faceCount % 21) == 20) {
                            // 添加一个删除键
                            emoticonFiles.put("[DEL]"+ (faceDelCount),"emoticon_delete_button@2x.png");
                            // Each delete key gets a distinct suffix so that it has its own
                            // emoticonFiles entry; all of them point at the same button image.
                            emoticonKeys.put(fileKey++, "[DEL]"+ (faceDelCount++));
                            faceCount++; // 添加了一个[DEL]

                        }
                    }
                    break;
                }
                event = parser.next();
            }
            // True even when no Face tags appeared; isLoaded is what enforces the minimum count.
            return true;
        } catch( XmlPullParserException e) {
            e.printStackTrace();
        }catch( IOException e) {
            e.printStackTrace();
        }
        // Parse errors are only printed, and the maps keep whatever was added before the error.
        return false;
    }

    // 表情是否已经加载
    public static boolean isLoaded() {
        
        if(emoticonFiles == null || emoticonFiles.size() < MIN_FACE_COUNT) {
           return false;
        }
        
        if(emoticonKeys == null || emoticonKeys.size() < MIN_FACE_COUNT) {
            return false;
         }

        //表情已经初始化完成
        return true;
    }


    /**
     * Reads straight from storage with no caching. It returns null when the file is missing, and
     * BitmapFactory also yields null for a file it cannot decode.
     */
    public static Bitmap loadBitmap(String fileName) {
        File file = new File(EmoticonStorage.getStorageDir(), fileName);
        if(!file.exists()) {
            return null;
        }

        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    
    

    /**
     * Used as both the preferences file name and the key, matching what EmoticonDownloadCallback
     * writes.
     */
    private static String gifLoadedKey = "gifLoaded";

    /**
     * 预加载(从服务端加载gif)
     * */
    public static void preload(Context context) {
        // (1)判断是否加载gif
        SharedPreferences sp = context.getSharedPreferences("gifLoaded", Context.MODE_PRIVATE);
        // (2)设置存储路径
        EmoticonStorage.initStorage(context);

        // This File is built before the directory is created, but exists() below checks the disk
        // at call time.
        File storage = new File(EmoticonStorage.getStorageDir());
        // (3)创建文件夹
        EmoticonStorage.createStorageDir();

        // There are four cases. With the flag set and more than MIN_FILE_COUNT entries, it
        // returns. With the flag set but too few entries or no directory, it clears the flag and
        // downloads. With the flag unset but enough entries, it sets the flag and returns.
        // Otherwise it downloads.
        boolean isLoaded = sp.getBoolean(gifLoadedKey, false);

        //已经加载过gif
        if(isLoaded ){
            // 判断文件是否已经存在,不存在重新加载
            if(storage.exists()) {
                // Every entry counts, including subdirectories, not only emoticon images.
                File[] files = storage.listFiles();
                int fileCnt = files.length;
                if(fileCnt > MIN_FILE_COUNT) {
                    // 表情识别库初始化完成
                    return;
                }else {
                    // 文件丢失，需要重新拉取文件
                    sp.edit().putBoolean(gifLoadedKey, false).commit();
                }
            }else {
                sp.edit().putBoolean(gifLoadedKey, false).commit();
            }
        }else {
            // 没有加载过gif,判断文件是否已经存在
            if(storage.exists()) {
                File[] files = storage.listFiles();
                int fileCnt = files.length;
                if(fileCnt > MIN_FILE_COUNT) {
                    // 表情识别库已经初始化完成
                    sp.edit().putBoolean(gifLoadedKey, true).commit();
                    return;
                }
            }
        }

        // (9)从服务器上下载文件
        FileDownloader request = new FileDownloader();
        request.fileLength = 582045;
        request.timeoutSeconds = 30;
        request.fileId = "c00491677735021792154de316703732c531514bce841cfe25872";

        // (10)进度条
        request.progressListener = new BaseAction.OnProgressListener() {
            @Override
            public void onProgress(double progress) {
            }
        };

        // (13)解包文件,并保存为文件,修改SharedPreferences标志
        request.actionDoneEndListener = new EmoticonDownloadCallback(request, context);

        // (11)错误回调
        request.failedListener = new BaseAction.OnActionFailedListener() {

            // Progress and failure are ignored. A failed download leaves the flag unset, so the
            // next preload tries again.
            @Override
            public void onActionFailed(String errorMsg) {
            }
        };

        // (12)开始下载
        request.start();
    }

    /**
     * Performs the same unpacking as EmoticonDownloadCallback.onActionDoneEnd. It parses the
     * 1402-byte JSON header into ordered name-to-size entries, copies each body from a running
     * offset into storage, and skips names that are outside the directory or already present while
     * still advancing the offset. Finally it drops the buffer and sets the gifLoaded flag.
     */
    private static void unpackEmoticons(FileDownloader request, Context context) {
        int index = 0;

        Map<String,Integer> files = null;

        // 文件列表数据长度, 前1402字节
        byte[] buffer = request.buffer;
        String header = null;
        try {
            header = new String(buffer,"UTF-8");
            // Takes 1402 characters to match the 1402-byte body offset, which holds only while
            // each header byte decodes to one character.
            header = header.substring(0, 1402);

            JSONArray jsonArray = null;
            try {
              jsonArray = new JSONArray(header);
              // jsonArray转换为MAP(fileName,size)

              files = new LinkedHashMap<String,Integer>();
              int i = 0;
              for(i = 0; i < jsonArray.length(); i++){
                  index = i;
                  JSONObject jsonObj = jsonArray.getJSONObject(i);
                  String firstKey = jsonObj.keys().next();
                  int fileSize = jsonObj.getInt(firstKey);
                  files.put(firstKey,fileSize);
              }
            }catch(JSONException e1) {
              e1.printStackTrace();
              Logger.logError("JSONException error! res1=" + header + " jsonArray=" + jsonArray + " i=" + index);
            }
        }catch(UnsupportedEncodingException e) {
            e.printStackTrace();
            Logger.logError("UnsupportedEncodingException error!");
        }

        // Null only when decoding or the initial array parse fails; a JSON error partway through
        // still unpacks the entries read so far.
        if(files == null) {
          return;
        }
        // 文件数据开始位置
        int start = 1402;

        Iterator<Map.Entry<String, Integer>> it = files.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, Integer> entry = it.next();
            String fileName = entry.getKey();
            int fileSize = entry.getValue();

            File file = new File(EmoticonStorage.getStorageDir(), fileName);
            // With sizes 300 then 50, the bodies sit at 1402..1701 and 1702..1751. A skipped name
            // still adds its size, so the next body is read from the right offset.
            if(!isInsideDir(new File(EmoticonStorage.getStorageDir(), ""), file)) {
                start += fileSize;
                continue;
            }
            if(file.exists()) {
                // 跳过文件
                start += fileSize;
                continue;
            }

            FileOutputStream fos = null;
            // 写文件到磁盘
            file.getParentFile().mkdirs();
            // An open or write failure is only printed. The offset still advances, and a partly
            // written file is later skipped as existing.
            try{
              fos = new FileOutputStream(file);
              // 写文件内容
              fos.write(buffer, start, fileSize);

            }catch( FileNotFoundException e) {
                e.printStackTrace();
            }catch(IOException e) {
                e.printStackTrace();
            }finally {
                if( fos != null ){
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Logger.logError("fos.close error!");
                    }
                }

            }
            start += fileSize;
        }
        // The flag is set whether or not each write succeeded, because preload also checks the
        // directory's entry count.
        request.buffer = null;

        SharedPreferences sp = context.getSharedPreferences("gifLoaded", Context.MODE_PRIVATE);
        sp.edit().putBoolean("gifLoaded", true).commit();
    }

    /**
     * Canonical paths resolve .. and links. The trailing separator keeps a sibling like /data/emo2
     * from matching /data/emo, and an IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            if(!dirPath.endsWith(File.separator)) {
                dirPath += File.separator;
            }
            return file.getCanonicalPath().startsWith(dirPath);
        } catch(IOException e) {
            return false;
        }
    }

}
