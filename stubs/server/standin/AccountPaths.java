package standin;

import java.util.Map;

/**
 * Part of the cloud server stand-in: login, visitors, registration by e-mail, verification codes,
 * password reset and change, the account's e-mail.
 */
class AccountPaths implements CloudServer.Handler {

    private final CloudServer s;

    private AccountPaths(CloudServer s) {
        this.s = s;
    }

    static void register(CloudServer s) {
        s.route(new AccountPaths(s), "/login", "/loginVisitor", "/register", "/getVerifyRegister", "/getVerify",
                "/verification", "/resRegister", "/forgetpassword", "/resetpassword", "/updatepassword",
                "/setAccount", "/loadAccountInfo");
    }

    @Override
    public Object handle(CloudServer.Call c) {
        switch (c.path) {
            case "/login":
                return login(c);
            case "/loginVisitor":
                return loginVisitor(c);
            case "/register":
                return register(c);
            case "/getVerifyRegister":
                return getVerifyRegister(c);
            case "/getVerify":
                return getVerify(c);
            case "/verification":
                return verification(c);
            case "/resRegister":
                return resRegister(c);
            case "/forgetpassword":
                return forgetPassword(c);
            case "/resetpassword":
                return resetPassword(c);
            case "/updatepassword":
                return updatePassword(c);
            case "/setAccount":
                return setAccount(c);
            default: // "/loadAccountInfo": tk -> {email}
                return Json.obj("email", c.account().email);
        }
    }

    /** headers account, password -> {tk, id, email, modules_min_support}; 3 unknown, 4 wrong password. */
    private Object login(CloudServer.Call c) {
        s.accountLogins++;
        CloudServer.Account a = s.accounts.get(c.header("account"));
        if (a == null || a.visitor) {
            throw new CloudServer.Fail(3);
        }
        if (!a.password.equals(c.header("password"))) {
            throw new CloudServer.Fail(4);
        }
        return Json.obj("tk", s.newToken(a), "id", a.id, "email", a.email, "modules_min_support", "[]");
    }

    /**
     * header account = visitor id ("" the first time) -> {tk, id, account, password, modules_min_support}, the last
     * left out after leaveOutMinSupport.
     */
    private Object loginVisitor(CloudServer.Call c) {
        String name = c.header("account");
        CloudServer.Account a = s.accounts.get(name);
        if (a == null || !a.visitor) {
            if (name.isEmpty() || a != null) {
                name = "Visitor_" + (100000 + s.random.nextInt(900000));
            }
            a = s.newAccount(name, Long.toHexString(s.random.nextLong()), true);
        }
        Map<String, Object> reply = Json.obj("tk", s.newToken(a), "id", a.id, "account", a.name,
                "password", a.password, "modules_min_support", "[]");
        if (s.noMinSupport) {
            reply.remove("modules_min_support");
        }
        return reply;
    }

    /** The old in-app register: headers account, password -> {tk, id}. */
    private Object register(CloudServer.Call c) {
        String account = c.header("account");
        checkNew(account, c.header("password"));
        CloudServer.Account a = s.newAccount(account, c.header("password"), false);
        return Json.obj("tk", s.newToken(a), "id", a.id);
    }

    private void checkNew(String account, String password) {
        if (s.accounts.containsKey(account)) {
            throw new CloudServer.Fail(16);
        }
        if (password.length() < 6) {
            throw new CloudServer.Fail(17);
        }
    }

    /** header account = e-mail to register: mails a code, reply header email. */
    private Object getVerifyRegister(CloudServer.Call c) {
        String email = c.header("account");
        if (s.accounts.containsKey(email)) {
            throw new CloudServer.Fail(16);
        }
        getVerify(c);
        c.replyHeader("email", email);
        return "";
    }

    /** header account = e-mail: mails a code to it. */
    private Object getVerify(CloudServer.Call c) {
        String email = c.header("account");
        if (!CloudServer.isEmail(email)) {
            throw new CloudServer.Fail(57);
        }
        s.mail(email);
        return "";
    }

    /** headers account = e-mail, verify (and password) = the code mailed to it. */
    private Object verification(CloudServer.Call c) {
        String email = c.header("account");
        String code = c.header("verify").isEmpty() ? c.header("password") : c.header("verify");
        String[] mail = s.mailbox.get(email);
        if (mail == null || !mail[0].equals(code)) {
            throw new CloudServer.Fail(56);
        }
        if (System.currentTimeMillis() - Long.parseLong(mail[1]) > CloudServer.CODE_LIFE) {
            throw new CloudServer.Fail(53);
        }
        s.mailbox.remove(email);
        s.verified.put(email, System.currentTimeMillis());
        return "";
    }

    /**
     * headers account = verified e-mail, password, visitorAccount: creates the account; the
     * visitor's plugs move to it.
     */
    private Object resRegister(CloudServer.Call c) {
        String email = c.header("account");
        checkNew(email, c.header("password"));
        s.useVerified(email);
        CloudServer.Account a = s.newAccount(email, c.header("password"), false);
        a.email = email;
        CloudServer.Account visitor = s.accounts.get(c.header("visitorAccount"));
        if (visitor != null && visitor.visitor) {
            for (CloudServer.Plug p : s.plugs.values()) {
                if (p.owner.equals(visitor.name)) {
                    p.owner = a.name;
                }
            }
        }
        return "";
    }

    /** body {account}: mails a code to the account's e-mail; reply header email. */
    private Object forgetPassword(CloudServer.Call c) {
        CloudServer.Account a = find(c.str("account"));
        if (a.email.isEmpty()) {
            throw new CloudServer.Fail(54);
        }
        s.mail(a.email);
        c.replyHeader("email", a.email);
        return "";
    }

    /** body {account, password}: after the account's e-mail passed /verification. */
    private Object resetPassword(CloudServer.Call c) {
        CloudServer.Account a = find(c.str("account"));
        s.useVerified(a.email);
        a.password = c.str("password");
        return "";
    }

    /** An account by name or by its e-mail; error 3 when there is none. */
    private CloudServer.Account find(String account) {
        CloudServer.Account a = s.accounts.get(account);
        if (a == null) {
            for (CloudServer.Account each : s.accounts.values()) {
                if (!account.isEmpty() && account.equals(each.email)) {
                    a = each;
                }
            }
        }
        if (a == null) {
            throw new CloudServer.Fail(3);
        }
        return a;
    }

    /** headers account, password = old one; body {password = new one}. */
    private Object updatePassword(CloudServer.Call c) {
        CloudServer.Account a = s.accounts.get(c.header("account"));
        if (a == null) {
            throw new CloudServer.Fail(3);
        }
        if (!a.password.equals(c.header("password"))) {
            throw new CloudServer.Fail(4);
        }
        if (a.password.equals(c.str("password"))) {
            throw new CloudServer.Fail(71);
        }
        a.password = c.str("password");
        return "";
    }

    /** tk; body {email} that passed /verification: binds it to the account -> {email}. */
    private Object setAccount(CloudServer.Call c) {
        CloudServer.Account a = c.account();
        String email = c.str("email");
        s.useVerified(email);
        a.email = email;
        return Json.obj("email", email);
    }
}
