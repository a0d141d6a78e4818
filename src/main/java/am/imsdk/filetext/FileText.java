/*
 * Describes one locally stored text and its ID. The constructor sets its directories, and
 * generateLocalFullPath names the stored file by Codec-encoding the ID, while the decrypted copy
 * keeps the plain ID as its name.
 */
package am.imsdk.filetext;

import app.jsonstore.JsonFileModel;
import am.imsdk.util.Codec;

/** 文本文件 */
public final class FileText extends JsonFileModel {
    
    // ---------- 核心属性 ----------
    
    /** 唯一ID */
    String fileId;
    
    /** 内容 */
    String content;
    
    // ---------- 构造方法 ----------
    
    /** 初始化本地路径 */
    public FileText() {
        // 本地文件目录
        setDirectory("IFT", 0);
        
        // 解密文件目录
        setDecryptedDirectory("IMFileText", 0);
    }
    
    // ---------- 重写父类的虚函数 ----------
    
    /** 虚函数：生成对应的本地文件名和解密文件名 */
    @Override
    public final boolean generateLocalFullPath() {
        // 文件ID为空
        if (fileId.length() == 0) {
            // No path can be formed from an empty ID.
            return false;
        }
        
        // 本地文件名
        mLocalFileName = Codec.encode(fileId);
        // 解密后的文件名
        mDecryptedLocalFileName = fileId;
        
        return true;
    }
}
