package com.ellavo.cosylin.Interface;

import android.net.Uri;

/**修改服务器后更新TOKEN
 */
public interface UpdateTokenListener {
    /**
     * 更新TOKEN
     * @param uri 连接服务器的uri
     */
    void updateToken(Uri uri);
}
