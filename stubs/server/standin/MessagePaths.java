/*
 * Serves the message paths from the cloud's shared list: loading gives the account's unread
 * messages, the read paths mark its matching ids read.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the cloud server stand-in: the account's messages, unread until the app marks them read.
 */
class MessagePaths implements CloudServer.Handler {

    private final CloudServer s;

    private MessagePaths(CloudServer s) {
        this.s = s;
    }

    static void register(CloudServer s) {
        s.route(new MessagePaths(s), "/loadMsg", "/setReadMsg", "/setReadMsgs");
    }

    @Override
    public Object handle(CloudServer.Call c) {
        CloudServer.Account a = c.account();
        if (c.path.equals("/loadMsg")) {
            // tk -> [message, ...] of the unread ones
            List<Object> out = new ArrayList<Object>();
            for (CloudServer.Msg m : s.messages) {
                if (m.to.equals(a.name) && !m.read) {
                    out.add(m.json);
                }
            }
            return out;
        }
        List<String> ids = new ArrayList<String>();
        if (c.path.equals("/setReadMsg")) {
            // ?id=N
            ids.add(c.query("id"));
        } else {
            // {"msgIds":["12","13"]}
            for (Object id : (List<?>) c.obj().get("msgIds")) {
                ids.add(String.valueOf(id));
            }
        }
        for (CloudServer.Msg m : s.messages) {
            if (m.to.equals(a.name) && ids.contains(String.valueOf(m.id))) {
                m.read = true;
            }
        }
        return "";
    }
}
