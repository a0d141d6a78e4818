/*
 * Unpacks a downloaded emoticon bundle into the emoticon storage directory once the download
 * finishes. The downloader's buffer starts with a 1402-byte JSON array of one-key objects, each
 * mapping a file name to its byte length, and the file bodies follow back to back in that order.
 * onActionDoneEnd parses the header into an ordered map and walks it with a running offset. It
 * writes each body that is not already on disk, then frees the buffer and sets the "gifLoaded"
 * preference that EmoticonManager.preload reads.
 */
package am.imsdk.emoticon;

import am.imsdk.action.BaseAction;
import am.imsdk.serverfile.FileDownloader;
import am.imsdk.util.Logger;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmoticonDownloadCallback implements BaseAction.OnActionDoneEndListener {
    /**
     * Both fields must be set through the two-argument constructor, because onActionDoneEnd
     * dereferences them and the no-argument constructor leaves them null.
     */
    FileDownloader request;
    Context context;

    public EmoticonDownloadCallback() {
    }

    EmoticonDownloadCallback(FileDownloader request, Context context) {
        this.request = request;
        this.context = context;
    }
    
    

    @Override
    public void onActionDoneEnd() {
      // Kept outside the loop so the JSON error log can report which entry was being read when
      // parsing stopped.
      int index = 0;

      Map<String,Integer> files = null;

      // 文件列表数据长度, 前1402字节
      byte[] buffer = request.buffer;
      String header = null;
      try {
        // The whole buffer is decoded, then cut to 1402 characters; this matches the 1402-byte
        // offset used for the bodies only while every header byte decodes to one character.
        header = new String(buffer,"UTF-8");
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
                // Only the first key of each object is read, so {"0.png":2048} gives name 0.png
                // and size 2048. LinkedHashMap keeps array order, which the offset walk below
                // relies on.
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

      // Null only when decoding or the initial JSONArray parse fails, and then nothing is written
      // and the flag stays unset. An error midway through the array leaves a partial map that is
      // still unpacked.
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
          // Names that resolve outside storage, such as ../x.png, are not written, but their size
          // is still added so later bodies stay aligned.
          if(!isInsideDir(new File(EmoticonStorage.getStorageDir(), ""), file)) {
              start += fileSize;
              continue;
          }
          // With sizes 100 and 200, the first body spans bytes 1402..1501 and the second
          // 1502..1701, whether the first file is written, skipped or fails to be written.
          if(file.exists()) {
              // 跳过文件
              start += fileSize;
              continue;
          }

          // Parent directories are created first so that names containing subfolders can be
          // opened.
          FileOutputStream fos = null;
          // 写文件到磁盘
          file.getParentFile().mkdirs();
          try{
            // A failed open or write is only printed. The offset still advances, and a partly
            // written file stays on disk, so a later run skips it as existing.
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
      // Marks the bundle as loaded even if some files failed; preload separately checks the
      // directory's file count.
      request.buffer = null;

      SharedPreferences sp = context.getSharedPreferences("gifLoaded", Context.MODE_PRIVATE);
      sp.edit().putBoolean("gifLoaded", true).commit();
    }

    /**
     * Canonical paths resolve .. and links. The added separator stops a sibling such as /data/emo2
     * from passing as inside /data/emo, and any IOException counts as outside.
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
    

   /**
    * Returns this app's Dalvik private dirty memory in kilobytes by scanning the running processes
    * for one whose name equals the package name.
    */
   public static int getProcessMemorySize(Context context){
          
          // 获得ActivityManager服务的对象  
       ActivityManager mActivityManager = (ActivityManager) context  
               .getSystemService(Context.ACTIVITY_SERVICE);  
       // 获得系统里正在运行的所有进程  
       List<ActivityManager.RunningAppProcessInfo> runningAppProcessList = mActivityManager  
               .getRunningAppProcesses();  
       
       for(ActivityManager.RunningAppProcessInfo appProcessInfo : runningAppProcessList){  
          
           int pid = appProcessInfo.pid; // pid  
          
           int uid = appProcessInfo.uid; // uid  
          
           String processName = appProcessInfo.processName; // 进程名  
          
           android.os.Debug.MemoryInfo[] memoryInfo = mActivityManager.getProcessMemoryInfo(new int[]{pid});

           // Memory info is fetched for each listed process before its name is compared.
           int memorySize = memoryInfo[0].dalvikPrivateDirty; // 进程占用的内存  
          
           if(processName.equals(context.getPackageName())){
               System.out.println("processName=" + processName + ",pid="+ pid + ",uid=" + uid + ",memorySize=" + memorySize + "kb");
               return memorySize;
           }
                    
       }
       
       // Reached when no running process carries this app's package name.
       return 0;
   }

}
