/*
 * Keeps a per-account SQLite store of JSON messages and relays incoming messages to registered
 * listeners. Incoming text, whether pushed through onMsgReceived or fetched in bulk by
 * loadUnreadMsgFromServer, goes through parseJSON. parseJSON keeps only messages addressed to the
 * logged-in account, stores them as unread, and then notifies every NotifyListener. Query methods
 * each open the account's database, scan or count rows, and close it again. Read state is changed
 * locally through markMsgRead and its variants and reported to the server with the token and id
 * that were last stored by loadUnreadMsgFromServer or updateToken.
 */
package com.ellavo.cosylin;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.ellavo.cosylin.App.CosyLinApp;
import com.ellavo.cosylin.Interface.UpdateTokenListener;
import com.ellavo.cosylin.Net.ServerRequest;
import com.ellavo.cosylin.data.ServerError;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgManager implements ServerRequest.IServerRequestListener2, UpdateTokenListener
{
    private static final String TAG = "MsgManager";

    /**
     * The arguments are bound as (MsgID, MsgText, Flag), so a message whose id is already stored
     * is replaced and its flag is reset to 0.
     */
    private static final String SQL_WRITE_MESSAGE = "INSERT OR REPLACE INTO %s VALUES (?, ?, ?)";
    private static final String SQL_READ_MESSAGE = "SELECT * FROM %s LIMIT %d OFFSET %d";
    private static final String SQL_COUNT_ALL = "SELECT Count(*) FROM %s";
    /**
     * Flag 0 marks a message as unread, and Flag 1 marks it as read, as written by the mark-read
     * methods.
     */
    private static final String SQL_COUNT_UNREAD = "SELECT Count(*) FROM %s WHERE Flag=0";

    private static final String SQL_CREATE_MESSAGE_TABLE =
        "CREATE TABLE IF NOT EXISTS %s (MsgID INTEGER PRIMARY KEY, MsgText TEXT, Flag INTEGER)";
    private static final String SQL_TRIM_TABLE = "DELETE FROM %s LIMIT %d OFFSET %d";
    /**
     * The flag and the id are formatted into the SQL text as integers and are not bound as
     * parameters; %d takes only integers.
     */
    private static final String SQL_UPDATE_MESSAGE_FLAG = "UPDATE %s SET FLAG=%d WHERE MsgID=%d";
    /**
     * Names the single table that holds all message rows inside each account's database file.
     */
    private static final String SQL_MESSAGE_TABLE = "msg";
    private static final int MAX_STORE_MSG_COUNT = 500;

    private static final String SQL_DB_FILE_PATH = "/ellavo/fm/";
    private static final String SQL_DB_FILE_NAME = "Msg.db";

    /**
     * The message id is substituted with %d, so a request for id 42 posts to "/setReadMsg?id=42".
     */
    private static final String MSG_SET_READ_URL_PATH = "/setReadMsg?id=%d";
    private static final String MSGS_SET_READ_URL_PATH = "/setReadMsgs";

    private static final String MSG_URL_PATH = "/loadMsg";
    /**
     * These tags are attached to each ServerRequest, and onRequestCompleted2 uses them to tell a
     * load response from a set-read response.
     */
    private static final String REQUEST_TAG_LOAD_MSG = "load";
    private static final String REQUEST_TAG_SET_READ = "set";

    /**
     * Created eagerly when the class loads, so instance() always returns this one object.
     */
    private static final MsgManager instance = new MsgManager();

    public static MsgManager instance()
    {
        return instance;
    }

    public interface NotifyListener
    {
        /**
         * isLoadMessage passes through whatever the caller of onMsgReceived supplied; messages
         * fetched through onLoadMsgFromServerCompleted arrive with false.
         */
        void onJSONNotify(int msgId, String action, JSONObject jsonObj, boolean isLoadMessage);
    }

    public interface StatusChangeListener
    {
        void onStatusChangeListener();
    }

    /**
     * This is the entry point for raw message text. All filtering, storing and listener dispatch
     * happens in parseJSON.
     */
    public void onMsgReceived(String msg, boolean isLoadMessage)
    {
        parseJSON(msg, isLoadMessage);
    }

    /**
     * Returns the live listener list itself, so changes made by a caller affect later dispatches.
     */
    public ArrayList<NotifyListener> getList()
    {
        return mListenerList;
    }

    public void setStatusChangeListener(StatusChangeListener listener)
    {
        mStatusChangeListener = listener;
    }

    public void notifyStatusChange()
    {
        Log.e(TAG, "notifyStatusChange: change status" );
        if(mStatusChangeListener != null)
            mStatusChangeListener.onStatusChangeListener();
    }

    public void addListener(NotifyListener listener)
    {
        // Duplicates are checked by reference through isListenerExist, so one listener object is
        // registered at most once.
        if(isListenerExist(listener) == false)
            mListenerList.add(listener);
    }

    private boolean isListenerExist(NotifyListener listener)
    {
        for(NotifyListener item : mListenerList)
        {
            if (listener == item)
                return true;
        }
        return false;
    }

    public void removeListener(NotifyListener listener)
    {
        // ArrayList.remove uses equals() and removes only the first match.
        mListenerList.remove(listener);
    }

    private void parseJSON(String message, boolean isLoadMessage)
    {
        // Null or empty text is dropped before any account lookup or parsing.
        if(message==null||message.equals(""))
        {
            return;
        }

        String loginAccount = CosyLinApp.getAccount();
        // With no logged-in account there is nothing to match "to" against, so the message is
        // discarded.
        if(loginAccount.isEmpty())
        {
            return;
        }

        JSONObject jsonObj = null;
        try
        {
            jsonObj = new JSONObject(message);

            // A message needs all three of id, type and to; without any one of them it is neither
            // stored nor dispatched.
            if (jsonObj.has("id") && jsonObj.has("type") && jsonObj.has("to")) {
                final int id = jsonObj.getInt("id");
                final String action = jsonObj.getString("type");
                final String to = jsonObj.getString("to");

                Log.e(TAG, "parseJSON: to is " + to);
                Log.e(TAG, "CosyLinApp: account is " + loginAccount);

                // Only messages addressed to the current account are kept. For example, a message
                // with "to":"alice" is ignored while "bob" is logged in.
                if(to.equals(loginAccount)) {
                    // Logout messages reach the listeners but are never written to the database,
                    // so they never count as unread.
                    if(!action.equals("logout")) {
                        writeUnreadMsg(id, message);
                    }

                    for (NotifyListener listener : mListenerList) {
                        listener.onJSONNotify(id, action, jsonObj, isLoadMessage);
                    }
                }
            }
        }
        catch (JSONException e)
        {
            // A malformed message is logged and skipped, and the listeners are not called for it.
            e.printStackTrace();
        }
    }


    /**
     * Counts unread rows whose JSON type is "evsystem". If a row fails to parse, the scan stops
     * and the count reached so far is returned.
     */
    public int getUnreadSystemMessageCount()
    {
        //统计未读系统消息数.
        int count = 0;
        SQLiteDatabase mDB = openMsgDB();
        if (mDB == null)
            return count;

        try
        {
            // Fetches every unread row and filters by type in Java, because the type lives inside
            // the stored JSON text and not in its own column.
            Cursor c = mDB.rawQuery("SELECT * FROM " + SQL_MESSAGE_TABLE + " WHERE Flag=0", null);
            if (c == null)
                return count;

            if (c.moveToFirst()) {
                do {
                    String mMsgText = c.getString(1);
                    JSONObject mJsonObject = null;
                    mJsonObject = new JSONObject(mMsgText);
                    String action = mJsonObject.getString("type");
                    if(action.equals("evsystem")) {
                        count++;
                    }
                } while (c.moveToNext());
            }
            c.close();
        } catch (JSONException e)
        {
            e.printStackTrace();
        } finally
        {
            mDB.close();
        }
        return count;
    }

    /**
     * Counts unread rows whose "from" field equals mac. optString yields "" when the key is
     * absent, so such rows match only an empty mac.
     */
    public int getUnreadEventCount(String mac)
    {
        int count = 0;
        SQLiteDatabase mDB = openMsgDB();
        if (mDB == null)
            return count;

        try
        {
            Cursor c = mDB.rawQuery("SELECT * FROM " + SQL_MESSAGE_TABLE + " WHERE Flag=0", null);
            if (c == null)
                return count;

            if (c.moveToFirst()) {
                do {
                    String mMsgText = c.getString(1);
                    JSONObject mJsonObject = null;
                    mJsonObject = new JSONObject(mMsgText);
                    String from = mJsonObject.optString("from");
                    if(from.equals(mac)) {
                        count++;
                    }
                } while (c.moveToNext());
            }
            c.close();
        } catch (JSONException e)
        {
            e.printStackTrace();
        } finally
        {
            mDB.close();
        }
        return count;
    }

    //系统消息
    public ArrayList<Msg> loadSystemMessages()
    {
        SQLiteDatabase mDB = openMsgDB();
        ArrayList<Msg> messages = new ArrayList<Msg>();
        if (mDB == null)
            return messages;

        try
        {
            Cursor c = mDB.rawQuery("SELECT * FROM " + SQL_MESSAGE_TABLE, null);
            if (c == null)
                return messages;

            if (c.moveToFirst()) {
                do {
                    int mMsgId = c.getInt(0);
                    String mMsgText = c.getString(1);
                    int mFlag = c.getInt(2);
                    Log.e(TAG, "loadSystemMessages: " + mMsgText );

                    JSONObject mJsonObject = null;
                    mJsonObject = new JSONObject(mMsgText);
                    String type = mJsonObject.getString("type");
                    Log.e(TAG, "loadSystemMessages: type : " + type );
                    // A row whose JSON lacks "type" throws at getString before this line is
                    // reached, which ends the scan with the rows gathered so far.
                    if(type != null && type.equals("evsystem"))
                        messages.add(new Msg(mMsgId, mMsgText, mFlag));
                } while (c.moveToNext());
            }
            c.close();
        } catch (JSONException e)
        {
            e.printStackTrace();
        } finally
        {
            mDB.close();
        }
        return messages;
    }

    //删除系统消息. state=1为删除已读，state=0为删除未读
    public void deleteSystemMessages(int id, int state)
    {
        SQLiteDatabase mDB = openMsgDB();
        if (mDB == null)
            return;
        try
        {
            mDB.execSQL(String.format("DELETE FROM %s WHERE MsgID=%d", SQL_MESSAGE_TABLE, id));

            if (state == 0) {
                //更新数据库中此记录为已读状态.
                mDB.execSQL(String.format(SQL_UPDATE_MESSAGE_FLAG, SQL_MESSAGE_TABLE,
                        1, id));

                //消息状态同步到服务端
                if ( id >= 0 ) {
                    markMsgReadAtServer(id);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDB.close();
        }
    }

    /**
     * Collects non-system messages addressed to the current account whose "from" equals id. The
     * type argument is not consulted.
     */
    public ArrayList<Msg> loadMessages(String type, String id)
    {
        SQLiteDatabase mDB = openMsgDB();
        ArrayList<Msg> messages = new ArrayList<Msg>();
        if (mDB == null)
            return messages;

        String loginAccount = CosyLinApp.getAccount();
        try
        {
            Cursor c = mDB.rawQuery("SELECT * FROM " + SQL_MESSAGE_TABLE, null);
            if (c == null)
                return messages;

            if (c.moveToFirst()) {
                do {
                    int mId = c.getInt(0);
                    String mMsgText = c.getString(1);
                    int mFlag = c.getInt(2);

                    JSONObject mJsonObject = null;
                    mJsonObject = new JSONObject(mMsgText);
                    String action = mJsonObject.getString("type");
                    String to = mJsonObject.getString("to");
                    String mFrom = mJsonObject.optString("from");
                    Log.e(TAG, "loadMessages: type : " + action );
                    Log.e(TAG, "loadMessages: to is " + to );
                    Log.e(TAG, "loadMessages: f is " + mFrom );

                    if (!loginAccount.equals(to)){
                        Log.e(TAG, "loadMessages: account not match" );
                        // Inside a do-while loop, continue jumps to the moveToNext() condition, so
                        // the row is skipped and the scan goes on.
                        continue;
                    }

                    if (action.equals("evsystem")) {
                        Log.e(TAG, "loadMessages:type not match" );
                        continue;
                    }

                    if (mFrom.equals(id)) {
                        messages.add(new Msg(mId, mMsgText, mFlag));
                    }

                } while (c.moveToNext());
            }
            c.close();

            Log.e(TAG, "loadMessages: messages.size :00 " + messages.size());
            // On success the list is returned from inside the try block; the finally block still
            // closes the database before the method returns.
            return messages;
        } catch (JSONException e)
        {
            e.printStackTrace();
        } finally
        {
            mDB.close();
        }
        Log.e(TAG, "loadMessages: messages.size : " + messages.size() );
        // This line is reached only when a row failed to parse, and it returns the messages
        // gathered before that row.
        return messages;
    }

    /**
     * Wraps one message's JSON as typed fields. Keys missing from the JSON leave the field null,
     * or 0 for the integer fields.
     */
    public class Msg {
        /**
         * Parses stored text, with id and flag taken from the database columns and not from the
         * JSON. If parsing fails, the fields read so far are kept and the flag is still set.
         */
        public Msg(int id, String message, int flag) {
            mId = id;
            try {
                mJsonObject = new JSONObject(message);
                if (mJsonObject.has("title")) {
                    mTitle = mJsonObject.getString("title");
                }

                if (mJsonObject.has("abstract")) {
                    mAbstract = mJsonObject.getString("abstract");
                }

                if (mJsonObject.has("from")) {
                    mFrom = mJsonObject.getString("from");
                }

                if (mJsonObject.has("type")) {
                    mType = mJsonObject.getString("type");
                }

                if (mJsonObject.has("detail")) {
                    mDetail = mJsonObject.getString("detail");
                }

                if (mJsonObject.has("stime")) {
                    // stime is read as an int, and date() returns it, which is what MsgSort
                    // compares.
                    mDate = mJsonObject.getInt("stime");
                }

                if (mJsonObject.has("eventId")) {
                    mEventId = mJsonObject.getString("eventId");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            mFlag = flag;
        }

         /**
          * Builds a message straight from a JSON object, taking the id from its "id" key. The flag
          * is always 0 here, as for a freshly received unread message.
          */
         public Msg(JSONObject object) {
            try {
                if (object.has("title")) {
                    mTitle = object.getString("title");
                }

                if (object.has("abstract")) {
                    mAbstract = object.getString("abstract");
                }

                if (object.has("from")) {
                    mFrom = object.getString("from");
                }

                if (object.has("type")) {
                    mType = object.getString("type");
                }

                if (object.has("detail")) {
                    mDetail = object.getString("detail");
                }

                if (object.has("stime")) {
                    mDate = object.getInt("stime");
                }

                if (object.has("id")) {
                    mId = object.getInt("id");
                }

                if (object.has("eventId")) {
                    mEventId = object.getString("eventId");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            mFlag = 0;
        }

        //自定义start===================
        public int id() {
            return mId;
        }

        public String title() {
            return mTitle;
        }

        public String abstracts() {
            return mAbstract;
        }

        public String eventId() {
            return mEventId;
        }
        //自定义end=====================

        public int flag() {
            return mFlag;
        }

        public void setFlag(int flag) {
            mFlag = flag;
        }

        public void setType(String type) {
            mType = type;
        }

        public String type() {
            return mType;
        }

        public String from() {
            return mFrom;
        }

        public String detail() {
            return mDetail;
        }

        public int date() {
            return mDate;
        }

        private int mId;
        private int mDate;
        private String mEventId; //自定义
        private String mType;
        private String mFrom;
        private String mDetail;
        private String mAbstract; //自定义
        private String mTitle; //自定义
        private int mFlag;
        private JSONObject mJsonObject;
    }

    /**
     * A null object gives null; otherwise the result is a Msg built with flag 0.
     */
    public Msg parseMsg(JSONObject object){
        if (object == null) {
            return null;
        }
        return new Msg(object);
    }

    /**
     * Marks the row read locally and then posts the read state to the server. Any exception is
     * printed, and the database is closed either way.
     */
    public void markMsgRead(int id)
    {
        SQLiteDatabase mDB = openMsgDB();

        if (mDB == null)
            return;

        try
        {
            mDB.execSQL(String.format(SQL_UPDATE_MESSAGE_FLAG, SQL_MESSAGE_TABLE,
                1, id));

            // 消息状态同步到服务端
            markMsgReadAtServer(id);

        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            mDB.close();
        }
    }

    /**
     * Uses the token and unique id stored last. Before loadUnreadMsgFromServer or updateToken has
     * run, both are still null. The server's response is ignored by onRequestCompleted2.
     */
    private void markMsgReadAtServer(final int id)
    {
        ServerRequest r = ServerRequest.newPostRequest(this, mToken, mUniqueId,
                String.format(MSG_SET_READ_URL_PATH, id));
        r.setTag(REQUEST_TAG_SET_READ);
        r.execute();
    }
    
    /**
     * Sends the ids in a single JSON body of the form {"msgIds":[...]} instead of issuing one
     * request per message.
     */
    public void markMsgsReadAtServer(final ArrayList<String> ids) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("msgIds", new JSONArray(ids));
            String body = jsonObject.toString();
            Log.e(TAG, body);
            
            ServerRequest r = ServerRequest.newPostJSONRequest(this, mToken, mUniqueId,
                    MSGS_SET_READ_URL_PATH, body);
            r.setTag(REQUEST_TAG_SET_READ);
            r.execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Updates only the local flag and contacts no server. With no catch block, an SQL exception
     * propagates to the caller after the database is closed.
     */
    public void markMsgReadAtDB(final int id)
    {
        SQLiteDatabase mDB = openMsgDB();

        if (mDB == null)
        {
            return;
        }

        try
        {
            mDB.execSQL(String.format(SQL_UPDATE_MESSAGE_FLAG, SQL_MESSAGE_TABLE,
                1, id));
        } finally
        {
            mDB.close();
        }
    }

    // synchronous method
    public void writeUnreadMsg(int id, String text)
    {
        SQLiteDatabase mDB = openMsgDB();

        if (mDB == null)
        {
            return;
        }

        try
        {
            mDB.execSQL(String.format(SQL_WRITE_MESSAGE, SQL_MESSAGE_TABLE),
                new Object[] { id, text, 0 });
        } finally
        {
            mDB.close();
        }
    }

    /**
     * Count(*) always yields exactly one row, so the cursor is read without checking whether it is
     * empty.
     */
    public int getUnreadMsgCount()
    {
        int count = 0;
        SQLiteDatabase mDB = openMsgDB();

        if (mDB == null)
        {
            return count;
        }

        try
        {
            Cursor c = mDB.rawQuery(String.format(SQL_COUNT_UNREAD,
                SQL_MESSAGE_TABLE), null);
            c.moveToFirst();
            count = c.getInt(0);
            c.close();
        } finally
        {
            mDB.close();
        }
        return count;
    }

    /**
     * Each account gets its own file, named the account followed by "Msg.db", for example
     * "bobMsg.db". The table is created if it is missing on every open. The result is null when no
     * account is set, and callers must close it.
     */
    private SQLiteDatabase openMsgDB()
    {
        SQLiteDatabase mDB = null;
        String path = "/data/data/com.ellavo.cosylin/databases/";
        File dbFileFolder = new File(path);
        if (!dbFileFolder.exists())
        {
            dbFileFolder.mkdirs();
        }
        String loginAccount = CosyLinApp.getAccount();
        if (loginAccount != null)
        {
            File dbFile = new File(dbFileFolder, loginAccount + SQL_DB_FILE_NAME);
            mDB = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            mDB.execSQL(String.format(SQL_CREATE_MESSAGE_TABLE, SQL_MESSAGE_TABLE));
        }
        return mDB;
    }

    /** A token refresh (RequestForUpdateToken) hands on the new token and id. */
    @Override
    public void updateToken(Uri uri)
    {
        // Both values are read from the URI's query string; getQueryParameter yields null for a
        // key that is absent.
        mToken = uri.getQueryParameter("token");
        mUniqueId = uri.getQueryParameter("id");
    }

    /**
     * Stores the token and id for later mark-read requests before issuing a GET for the unread
     * messages.
     */
    public void loadUnreadMsgFromServer(String token, String uniqueId)
    {
        mToken = token;
        mUniqueId = uniqueId;
        ServerRequest r = ServerRequest.newGetRequest(this, mToken, uniqueId,
                MSG_URL_PATH);
        r.setTag(REQUEST_TAG_LOAD_MSG);
        r.execute();
    }

    @Override
    public void onRequestCompleted2(ServerRequest r, boolean success,
            ServerError error, String headers, String respBody)
    {
        String tag = r.tag();
        // Only load responses are acted on. Set-read responses and unknown tags fall into empty
        // branches.
        switch (tag)
        {
            case REQUEST_TAG_LOAD_MSG:
            {
                if(success)
                {
                    onLoadMsgFromServerCompleted(respBody);
                }
                else
                {
                    // On failure this reads the message from error, so it relies on error being
                    // non-null whenever success is false.
                    Log.e(TAG, error.getMsg());
                }
            }
            break;
            case REQUEST_TAG_SET_READ:
            {
                
            }
            break;
            default:
            {
                
            }
        }
    }

    private void onLoadMsgFromServerCompleted(String respBody)
    {
        Log.e(TAG, "onLoadMsgFromServerCompleted: respBody : " + respBody);
        JSONArray strArray;
        try
        {
            // The body must be a JSON array. Each element is read with getString and passed
            // through onMsgReceived, so it gets the same account filtering and storage as a pushed
            // message.
            strArray = new JSONArray(respBody);
            for (int i = 0; i < strArray.length(); i++)
            {
                String msg = strArray.getString(i);
                onMsgReceived(msg, false);
            }
        } catch (JSONException e1)
        {
            e1.printStackTrace();
        }
    }

    /**
     * Sorts in place, newest first. Lists with no elements are returned untouched.
     */
    public static void sortMsg(ArrayList<MsgManager.Msg> msgs)
    {
        if (msgs.size() > 0)
        {
            System.out.print(msgs.size());
            Collections.sort(msgs, new MsgSort());
        }
    }

    public static class MsgSort implements Comparator<MsgManager.Msg>
    {
        @Override
        public int compare(Msg lhs, Msg rhs)
        {
            // Sorts dates in descending order. For lhs 100 and rhs 200 the result is 100, which is
            // positive, so lhs sorts after rhs.
            return rhs.date() - lhs.date();
        }
    }

    /**
     * At most one status listener is held; each call to setStatusChangeListener replaces the
     * previous one.
     */
    private StatusChangeListener mStatusChangeListener;
    // 列出所有关注ＭＳＧ的Ｗidget
    private ArrayList<NotifyListener> mListenerList = new ArrayList<NotifyListener>();
    /**
     * Set by loadUnreadMsgFromServer or updateToken and sent with every server request this class
     * makes.
     */
    private String mToken;
    private String mUniqueId;
}
