/*
 * Keeps one in-memory FileText per ID behind a singleton that is created on first use. getFileText
 * returns the cached object, or builds one, loads it from disk and caches it. createFileText picks
 * the lowest free numeric ID for new content but only caches it, since nothing here writes the
 * file. renameFileText moves a cached object to a new key.
 */
package am.imsdk.filetext;

import am.imsdk.util.Logger;

import java.util.HashMap;

/** 文本文件内存缓存 */
public final class FileTextMgr {
    
    // ---------- 核心属性 ----------
    
    /** 缓存 */
    private HashMap fileTextMap = new HashMap();
    
    // ---------- 构造方法 ----------
    
    /** 禁止外部构造 */
    private FileTextMgr() {
        super();
    }
    
    // ---------- 公开方法 ----------
    
    /** 根据文件ID获取文本文件 */
    public FileText getFileText(final String fileID) {
        // 缓存中有
        final Object object = fileTextMap.get(fileID);
        // A value that is not a FileText is logged and gives null; it is not replaced.
        if (object != null) {
            if (object instanceof FileText) {
                return (FileText) object;
            } else {
                Logger.logError("!(fileText instanceof IMFileText)");
                return null;
            }
        }
        
        // 缓存中找不到，则用fileID构造一个并从文件里读取
        final FileText fileText = new FileText();
        fileText.fileId = fileID;
        // The read's result is not checked, so an ID with no stored file still returns and caches
        // an object.
        fileText.readFromFile();
        
        // 放入缓存
        fileTextMap.put(fileID, fileText);
        
        // 返回读来的文件
        return fileText;
    }
    
    /** 根据内容创建一个新的文本文件 */
    public FileText createFileText(final String content) {
        final FileText fileText = new FileText();
        
        // 寻找一个编号
        for (int i = 0; i < 100000000; i++) {
            // Tries "0", "1", "2", and so on, and keeps the first ID with no local file and no
            // cached text.
            fileText.fileId = String.valueOf(i);
            if (!fileText.isLocalFileExist() && fileTextMap.get(fileText.fileId) == null) {
                break;
            }
        }
        // Checked again because the loop can end without a break, which leaves the last tried ID,
        // "99999999", still taken on disk.
        if (fileText.isLocalFileExist()) {
            Logger.logError("fileText.isLocalFileExist()");
            return null;
        }
        
        // 设置内容
        fileText.content = content;
        
        // 放入缓存
        fileTextMap.put(fileText.fileId, fileText);
        
        // 返回新建的文件
        return fileText;
    }
    
    /** 重命名文本文件 */
    public void renameFileText(final String oldFileId, final String newFileId) {
        // 如果拿到了这个文件
        final Object object = fileTextMap.get(oldFileId);
        if (object != null) {
            // 作废旧文件
            fileTextMap.put(oldFileId, null);
            // 放入新ID下
            ((FileText) object).fileId = newFileId;
            fileTextMap.put(newFileId, object);
        }
    }
    
    // ---------- 单例模式 ----------
    
    private static volatile FileTextMgr instance;
    
    /**
     * Double-checked locking on the volatile field makes sure only one instance is built, even
     * under concurrent first calls.
     */
    public static FileTextMgr getInstance() {
        if (instance == null) {
            synchronized (FileTextMgr.class) {
                if (instance == null) {
                    instance = new FileTextMgr();
                }
            }
        }
        return instance;
    }
}
