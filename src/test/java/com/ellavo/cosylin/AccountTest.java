/*
 * Drives the app's account screens end to end through Robolectric. Each test adds accounts to
 * cloud, launches MainActivity, types into fields and clicks views by id. It then checks the
 * fragment shown, toasts, dialogs, the "LOGIN" preferences and what cloud recorded. Screens that
 * open as separate activities are followed through nextStarted. Steps that depend on a server
 * reply use waitFor instead of asserting at once, while local form checks are asserted right after
 * the click. The helpers at the end bundle repeated steps: logging in, registering, changing a
 * password, opening my account and logging out.
 */
package com.ellavo.cosylin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ellavo.cosylin.ResisterUI.EmailSendActivity;
import com.ellavo.cosylin.ResisterUI.PassWordSettingActivity;
import com.ellavo.cosylin.ResisterUI.SendVerifyCodeActivity;
import com.ellavo.cosylin.SettingUI.BingEmailFragment;
import com.ellavo.cosylin.SettingUI.ChangPasswordFragment;
import com.ellavo.cosylin.SettingUI.MyAccountNewsFragment;
import com.ellavo.cosylin.SettingUI.ShowSecurityCodeFragment;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import standin.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs: log in, visitor, register and reset by e-mail, bind e-mail, my account, log out, token refresh. */
public class AccountTest extends AppTestBase {
    /**
     * One address shared by most tests; each test that uses it adds the account to cloud first.
     */
    private static final String ANN = "ann@example.com";

    // ------------------------------------------------------------------ log in

    @Test
    public void loginStoresTheAccountAndTheNextStartLogsInByItself() throws Exception {
        cloud.addAccount(ANN, "secret12");
        MainActivity main = start();
        logIn(main, ANN, "secret12");
        // An account added with an e-mail is not sent to the bind reminder after logging in.
        assertNull(shown(main, RemindBingEmailFragment.class));
        assertEquals(ANN, prefs(main).getString("Account", ""));
        assertTrue(prefs(main).getBoolean("AutoLogin", false));
        // Back on the device list right after the login asks whether to exit.
        waitFor(() -> !visible(shown(main, MainFragment.class).getView().findViewById(R.id.common_progress_form)));
        // Back on the device list opens the exit dialog instead of leaving; the title assertion
        // checks which dialog appeared.
        main.onBackPressed();
        assertEquals(main.getString(R.string.frag_main_exit_app),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // A second launch reaches the device list and the tab bar without any typing, using the
        // stored Account and AutoLogin.
        MainActivity next = launch();
        waitFor(() -> shown(next, MainFragment.class) != null);
        assertTrue(visible(next.findViewById(R.id.tab_bar)));
    }

    @Test
    public void loginFormEnablesClearsAndShowsThePassword() throws Exception {
        MainActivity main = start();
        EditText password = (EditText) main.findViewById(R.id.frag_login_password);
        type(main, R.id.frag_login_account, ANN);
        // With only the account typed, login stays disabled; it needs both fields filled.
        assertFalse(main.findViewById(R.id.frag_login_btn_login).isEnabled());
        assertTrue(visible(main.findViewById(R.id.delete_account)));
        // The clear icon is visible only beside a field that holds text.
        assertFalse(visible(main.findViewById(R.id.delete_password)));
        type(main, R.id.frag_login_password, "secret12");
        assertTrue(main.findViewById(R.id.frag_login_btn_login).isEnabled());

        // Each click of the eye switches between plain text and the password mask.
        click(main, R.id.frag_login_show_password);
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(main, R.id.frag_login_show_password);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        // Clearing the password disables login again, and clearing the account empties that field.
        click(main, R.id.delete_password);
        assertEquals("", password.getText().toString());
        assertFalse(main.findViewById(R.id.frag_login_btn_login).isEnabled());
        click(main, R.id.delete_account);
        assertEquals("", text(main, R.id.frag_login_account));
    }

    @Test
    public void loginErrorsAreShownAndTheFormComesBack() throws Exception {
        cloud.addAccount(ANN, "secret12");
        MainActivity main = start();
        // Spaces alone count as no account. The check is local, so the toast is there at once
        // without waiting and the form stays visible.
        type(main, R.id.frag_login_account, "   ");
        type(main, R.id.frag_login_password, "secret12");
        click(main, R.id.frag_login_btn_login);
        assertEquals(main.getString(R.string.ERR_ACCOUNT_NEED), ShadowToast.getTextOfLatestToast());
        assertTrue(visible(main.findViewById(R.id.frag_login_login_form)));

        // Unknown account and wrong password are answered by the server, so the helper resets
        // toasts and waits for the new one.
        tapLoginAndWaitForToast(main, "bob@example.com", "secret12");
        assertEquals(main.getString(R.string.ERR_ACCOUNT_NOT_EXIST), ShadowToast.getTextOfLatestToast());
        tapLoginAndWaitForToast(main, ANN, "wrong12");
        assertEquals(main.getString(R.string.ERR_PASSWORD_NOT_MATCH), ShadowToast.getTextOfLatestToast());
        assertTrue(visible(main.findViewById(R.id.frag_login_login_form)));
        assertNotNull(shown(main, LoginFragment.class));
        // A failed login must leave automatic login switched off.
        assertFalse(prefs(main).getBoolean("AutoLogin", false));
    }

    // ------------------------------------------------------------------ visitor

    @Test
    public void visitorConfirmsOnceAndTheCloudKnowsTheVisitorNextTime() throws Exception {
        MainActivity main = start();
        click(main, R.id.textView_visitor);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The first visitor tap asks for confirmation; accepting it goes to the device list.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shown(main, MainFragment.class) != null);
        String visitor = prefs(main).getString("VisitorID", "");
        // The visitor id is stored under VisitorID with the Visitor_ prefix.
        assertTrue(visitor.startsWith("Visitor_"));

        // The settings account row of a visitor logs out.
        click(main, R.id.tab_btn_setting);
        click(main, R.id.frag_my_news_view);
        MainActivity again = (MainActivity) nextStarted(main);
        click(again, R.id.textView_visitor);
        // The latest dialog is still the first one, so a returning visitor is not asked to confirm
        // again.
        assertSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
        waitFor(() -> shown(again, MainFragment.class) != null);
        // The same visitor id is kept, so the cloud still knows this visitor's devices.
        assertEquals(visitor, prefs(again).getString("VisitorID", ""));
    }

    @Test
    public void aVisitorAfterASignUpIsTheOnlyLoginAtTheNextStart() throws Exception {
        MainActivity main = start();
        click(main, R.id.textView_sign_up);
        Activity send = nextStarted(main);
        type(send, R.id.email_text, "new@example.com");
        click(send, R.id.next_btn);
        Activity verify = nextStarted(send);
        type(verify, R.id.textView_verify_code, cloud.lastMailedCode("new@example.com"));
        click(verify, R.id.verify_code_next_btn);
        Activity setPassword = nextStarted(verify);
        type(setPassword, R.id.password_text, "newpass1");
        click(setPassword, R.id.confirm_btn);
        waitFor(setPassword::isFinishing);
        // After the sign-up screens finish, the test returns to the login screen, whose form now
        // holds the new account.
        Phone.backTo(main);
        // The form holds the new account, but the user goes on as a visitor.
        click(main, R.id.textView_visitor);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shown(main, MainFragment.class) != null);

        MainActivity next = launch();
        waitFor(() -> shown(next, MainFragment.class) != null);
        // Any pending login request is allowed to finish before the count, so accountLogins
        // staying 0 proves no account login ran at the next start.
        waitForRequests();
        assertEquals(0, cloud.accountLogins());
        // IsVisitor is set, so the next start logs in as the visitor.
        assertTrue(prefs(next).getBoolean("IsVisitor", false));
    }

    @Test
    public void aVisitorLoginReplyWithoutTheMinSupportGivesAWorkingToken() throws Exception {
        // The cloud's visitor login reply comes without its min-support field, and the test checks
        // that the token still works.
        cloud.leaveOutMinSupport();
        MainActivity main = start();
        click(main, R.id.textView_visitor);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shown(main, MainFragment.class) != null);
        // The login's token is kept to compare against after the refresh.
        String token = main.getToken();
        // The list's first load is answered before the plug is added, so it cannot overwrite the refresh.
        waitFor(() -> !visible(shown(main, MainFragment.class).getView().findViewById(R.id.common_progress_form)));
        String visitor = prefs(main).getString("VisitorID", "");
        // The plug is added only now, so only the refresh button's fetch can show it.
        cloud.addPlug(visitor, "0123456789ab-lamp", "Lamp");
        click(main, R.id.frag_main_btn_update);
        waitFor(() -> Phone.screenTexts(main).contains("Lamp"));
        // The login's own token served the list: no error and no renewal.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(token, main.getToken());

        // The token's renewal gets the same reply.
        cloud.expireTokens();
        // This second plug can appear only on a list fetched with a renewed token.
        cloud.addPlug(visitor, "0123456789ab-fan1", "Fan");
        click(main, R.id.frag_main_btn_update);
        // The refresh made with the expired token renews it. The next refresh then shows the new
        // plug.
        waitFor(() -> !token.equals(main.getToken()));
        click(main, R.id.frag_main_btn_update);
        waitFor(() -> Phone.screenTexts(main).contains("Fan"));
    }

    // ------------------------------------------------------------------ register and reset by e-mail

    @Test
    public void signUpByEmailThenLogInWithTheNewAccount() throws Exception {
        MainActivity main = start();
        click(main, R.id.textView_sign_up);
        Activity send = nextStarted(main);
        assertTrue(send instanceof EmailSendActivity);
        // An address without a full domain is refused with the format toast before any request.
        type(send, R.id.email_text, "new@exam");
        click(send, R.id.next_btn);
        assertEquals(send.getString(R.string.email_format_err), ShadowToast.getTextOfLatestToast());
        type(send, R.id.email_text, "new@example.com");
        ((CheckBox) send.findViewById(R.id.checkbox)).setChecked(false);
        assertFalse(send.findViewById(R.id.next_btn).isEnabled());
        // Typing does not enable it while the agreement is not accepted.
        type(send, R.id.email_text, "new@example.co");
        assertFalse(send.findViewById(R.id.next_btn).isEnabled());
        type(send, R.id.email_text, "new@example.com");
        ((CheckBox) send.findViewById(R.id.checkbox)).setChecked(true);
        click(send, R.id.next_btn);

        Activity verify = nextStarted(send);
        assertTrue(verify instanceof SendVerifyCodeActivity);
        assertEquals("new@example.com", text(verify, R.id.email_text_verify_code));
        // The code mailed when the verify screen opened, kept to tell when a resend has mailed a
        // new one.
        String first = cloud.lastMailedCode("new@example.com");
        assertNotNull(first);
        // Countdown, then "get code" mails a new one.
        TextView getCode = (TextView) verify.findViewById(R.id.get_verify_code_btn);
        assertFalse(getCode.isClickable());
        // Moving the main looper clock 61 seconds lets the get-code countdown finish, so the
        // button becomes clickable again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(getCode.isClickable());
        click(verify, R.id.get_verify_code_btn);
        // A different last code shows the resend worked; the newest code is the one typed.
        waitFor(() -> !first.equals(cloud.lastMailedCode("new@example.com")));
        type(verify, R.id.textView_verify_code, cloud.lastMailedCode("new@example.com"));
        click(verify, R.id.verify_code_next_btn);

        Activity setPassword = nextStarted(verify);
        assertTrue(setPassword instanceof PassWordSettingActivity);
        type(setPassword, R.id.password_text, "newpass1");
        click(setPassword, R.id.confirm_btn);
        waitFor(setPassword::isFinishing);
        assertEquals(main.getString(R.string.Registration_is_successful), ShadowToast.getTextOfLatestToast());
        // After registration, IS_FIRST_TIME_USE_VISITOR in APP_FIRST_TIME_START reads false.
        assertFalse(main.getSharedPreferences("APP_FIRST_TIME_START", Context.MODE_PRIVATE)
                .getBoolean(MainFragment.IS_FIRST_TIME_USE_VISITOR, true));

        // Back on login, the new account and password are already filled in, so one tap logs in.
        Phone.backTo(main);
        assertEquals("new@example.com", text(main, R.id.frag_login_account));
        assertEquals("newpass1", text(main, R.id.frag_login_password));
        assertNotNull(shown(main, LoginFragment.class));
        click(main, R.id.frag_login_btn_login);
        waitFor(() -> shown(main, MainFragment.class) != null);
    }

    @Test
    public void forgotPasswordSetsANewOneAndTheOldIsRefused() throws Exception {
        cloud.addAccount(ANN, "secret12");
        MainActivity main = start();
        type(main, R.id.frag_login_account, ANN);
        // Forget password carries the typed account over to the e-mail screen.
        click(main, R.id.forget_password);
        Activity send = nextStarted(main);
        assertEquals(ANN, text(send, R.id.email_text));
        click(send, R.id.next_btn);

        Activity verify = nextStarted(send);
        assertEquals(ANN, text(verify, R.id.email_text_verify_code));
        type(verify, R.id.textView_verify_code, cloud.lastMailedCode(ANN));
        click(verify, R.id.verify_code_next_btn);
        Activity setPassword = nextStarted(verify);
        type(setPassword, R.id.password_text, "newpass9");
        click(setPassword, R.id.confirm_btn);
        waitFor(setPassword::isFinishing);
        assertEquals(main.getString(R.string.Your_password_has_been_updated), ShadowToast.getTextOfLatestToast());

        Phone.backTo(main);
        assertEquals(ANN, text(main, R.id.frag_login_account));
        // After the reset the old password is refused, and the new one logs in.
        tapLoginAndWaitForToast(main, ANN, "secret12");
        assertEquals(main.getString(R.string.ERR_PASSWORD_NOT_MATCH), ShadowToast.getTextOfLatestToast());
        logIn(main, ANN, "newpass9");
    }

    @Test
    public void aWrongCodeOrAnUnknownAccountStopsTheEmailSteps() throws Exception {
        cloud.addAccount(ANN, "secret12");
        MainActivity main = start();
        type(main, R.id.frag_login_account, "nobody@example.com");
        click(main, R.id.forget_password);
        Activity send = nextStarted(main);
        // An unknown account shows an error toast and starts no verify screen.
        click(send, R.id.next_btn);
        waitFor(() -> main.getString(R.string.ERR_ACCOUNT_NOT_EXIST).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(send).peekNextStartedActivity());

        type(send, R.id.email_text, ANN);
        click(send, R.id.next_btn);
        Activity verify = nextStarted(send);
        // Picks a code sure to differ from the mailed one: 000000, or 111111 when the mailed code
        // itself is 000000.
        type(verify, R.id.textView_verify_code, "000000".equals(cloud.lastMailedCode(ANN)) ? "111111" : "000000");
        click(verify, R.id.verify_code_next_btn);
        waitFor(() -> main.getString(R.string.ERR_RESETPASSWORD_VERIFY_WRONG).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(verify).peekNextStartedActivity());
        // A wrong code leaves the verify screen open for another try.
        assertFalse(verify.isFinishing());

        // A password that breaks the rules is not sent.
        type(verify, R.id.textView_verify_code, cloud.lastMailedCode(ANN));
        click(verify, R.id.verify_code_next_btn);
        Activity setPassword = nextStarted(verify);
        // The password rule is checked before any request, so the toast is there at once and the
        // screen stays open.
        type(setPassword, R.id.password_text, "abc");
        click(setPassword, R.id.confirm_btn);
        assertEquals(main.getString(R.string.password_require), ShadowToast.getTextOfLatestToast());
        assertFalse(setPassword.isFinishing());
    }

    // ------------------------------------------------------------------ the old register screen

    @Test
    public void oldRegisterScreenChecksThenRegistersToTheDeviceList() throws Exception {
        cloud.addAccount(ANN, "secret12");
        MainActivity main = start();
        // The old register screen is opened through MainActivity directly.
        main.showRegisterFragment();
        Phone.idle();
        assertNotNull(shown(main, RegisterFragment.class));
        EditText account = (EditText) main.findViewById(R.id.frag_register_account);
        EditText confirm = (EditText) main.findViewById(R.id.frag_register_password_confirm);
        // "bob" is too short and sets an error on the account field. Different passwords set one
        // on the confirm field. Both are checked locally, with no wait.
        register(main, "bob", "secret12", "secret12");
        assertEquals(main.getString(R.string.ERR_ACCOUNT_TOO_SHORT), String.valueOf(account.getError()));
        register(main, "bobby1", "secret12", "secret13");
        assertEquals(main.getString(R.string.ERR_PASSWORD_CONFIRM_ERROR), String.valueOf(confirm.getError()));
        // An existing account is refused by the server with a dialog, and the register screen
        // stays.
        register(main, ANN, "secret12", "secret12");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertNotNull(shown(main, RegisterFragment.class));

        register(main, "bobby1", "secret12", "secret12");
        waitFor(() -> shown(main, MainFragment.class) != null);
        // A new valid account registers, logs in and is stored as Account.
        assertEquals("bobby1", prefs(main).getString("Account", ""));
    }

    // ------------------------------------------------------------------ bind e-mail

    @Test
    public void reminderPagesSignInOnceAndReturnLogsOut() throws Exception {
        // An account without an e-mail is sent to the bind reminder after login.
        cloud.addAccountWithoutEmail("bobby1", "secret12");
        MainActivity main = start();
        logInTo(main, "bobby1", "secret12", RemindBingEmailFragment.class);

        click(main, R.id.textView_remind_bing_email_agreement);
        assertEquals("file:///android_asset/agreement.html", lastDialogPage());
        click(main, R.id.textView_remind_bing_email_clause);
        assertEquals("file:///android_asset/clause.html", lastDialogPage());
        // Opening the two files checks that the pages the dialogs loaded exist in the app's
        // assets.
        main.getAssets().open("agreement.html").close();
        main.getAssets().open("clause.html").close();

        CheckBox terms = (CheckBox) main.findViewById(R.id.checkbox_remind_bing_email);
        // The sign-in button is enabled only while the terms box is checked.
        terms.setChecked(false);
        assertFalse(main.findViewById(R.id.sign_ln_btn).isEnabled());
        terms.setChecked(true);
        // Signing in from the reminder without binding an address goes on to the device list.
        click(main, R.id.sign_ln_btn);
        waitFor(() -> shown(main, MainFragment.class) != null);

        // The reminder comes once per account; return (and the back key) log out.
        MainActivity again = logOutFromMyAccount(main);
        cloud.addAccountWithoutEmail("carol1", "secret12");
        // A fresh account without an e-mail gets its own reminder.
        logInTo(again, "carol1", "secret12", RemindBingEmailFragment.class);
        // Back on the reminder logs out: a new MainActivity starts at login with AutoLogin off.
        again.onBackPressed();
        MainActivity third = (MainActivity) nextStarted(again);
        assertNotNull(shown(third, LoginFragment.class));
        assertFalse(prefs(third).getBoolean("AutoLogin", true));
        // bobby1 logs in straight to the device list this time, because the reminder was already
        // shown for that account.
        logInTo(third, "bobby1", "secret12", MainFragment.class);
    }

    @Test
    public void bindEmailWithTheMailedCodeThenMyAccountShowsIt() throws Exception {
        cloud.addAccountWithoutEmail("bobby1", "secret12");
        MainActivity main = start();
        logInTo(main, "bobby1", "secret12", RemindBingEmailFragment.class);
        click(main, R.id.show_bing_email_fragment);
        assertNotNull(shown(main, BingEmailFragment.class));
        // An address without a top-level domain keeps confirm disabled.
        type(main, R.id.bing_email, "bob@example");
        assertFalse(main.findViewById(R.id.affirm_btn).isEnabled());
        type(main, R.id.bing_email, "bob@example.com");
        click(main, R.id.affirm_btn);
        // Confirm mails a code and opens the code screen, which shows the address with confirm
        // disabled until a code is typed.
        waitFor(() -> shown(main, ShowSecurityCodeFragment.class) != null);
        assertEquals("bob@example.com", text(main, R.id.frag_security_code_email));
        assertFalse(main.findViewById(R.id.frag_security_code_affirm).isEnabled());

        String code = cloud.lastMailedCode("bob@example.com");
        type(main, R.id.frag_security_code_code, "000000".equals(code) ? "111111" : "000000");
        click(main, R.id.frag_security_code_affirm);
        // A wrong code is reported in an error dialog, not a toast. The dialog is dismissed before
        // the retry.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(main.getString(R.string.ERR_RESETPASSWORD_VERIFY_WRONG),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        type(main, R.id.frag_security_code_code, code);
        click(main, R.id.frag_security_code_affirm);
        // The right code binds the address. Because the binding began at the reminder, the app
        // goes on to the device list.
        waitFor(() -> shown(main, MainFragment.class) != null);

        openMyAccount(main);
        click(main, R.id.bind_email_address_relativeLayout);
        waitFor(() -> shown(main, EmailFragment.class) != null);
        // My account now shows the bound address, prefixed with "email:".
        assertEquals("email:bob@example.com", text(main, R.id.email_text_email));
        click(main, R.id.frag_email_btn_return);
        assertNotNull(shown(main, MyAccountNewsFragment.class));
    }

    // ------------------------------------------------------------------ my account

    @Test
    public void changePasswordChecksThenTheNewPasswordLogsIn() throws Exception {
        cloud.addAccount(ANN, "secret12");
        MainActivity main = start();
        logIn(main, ANN, "secret12");
        openMyAccount(main);
        click(main, R.id.Change_Password_relativeLayout);
        assertNotNull(shown(main, ChangPasswordFragment.class));

        // A password that is too short, contains an underscore, or equals the old one is refused
        // by a local toast without a request.
        changePassword(main, "secret12", "abc");
        assertEquals(main.getString(R.string.password_require), ShadowToast.getTextOfLatestToast());
        changePassword(main, "secret12", "new_pass1");
        assertEquals(main.getString(R.string.HAS_SPECIAL_CHARACTERS), ShadowToast.getTextOfLatestToast());
        changePassword(main, "secret12", "secret12");
        assertEquals(main.getString(R.string.same_password_hint), ShadowToast.getTextOfLatestToast());
        // A wrong old password is refused by the server, so the test waits for the toast and the
        // screen stays.
        changePassword(main, "wrong12", "newpass1");
        waitFor(() -> main.getString(R.string.ERR_PASSWORD_NOT_MATCH).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(shown(main, ChangPasswordFragment.class));

        changePassword(main, "secret12", "newpass1");
        // A successful change returns to login with a toast, and the new password then logs in.
        waitFor(() -> shown(main, LoginFragment.class) != null);
        assertEquals(main.getString(R.string.change_password_successful), ShadowToast.getTextOfLatestToast());
        logIn(main, ANN, "newpass1");
        assertTrue(visible(main.findViewById(R.id.tab_bar)));
    }

    @Test
    public void myAccountShowsTheEmailAndLogsOutAfterTheDialog() throws Exception {
        MainActivity main = openEmailScreen();
        assertEquals("email:" + ANN, text(main, R.id.email_text_email));
        // Back leaves the e-mail screen for my account, where the log-out button is.
        main.onBackPressed();
        Phone.idle();

        click(main, R.id.log_out);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.sure_to_logout), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        // Confirming log out finishes this activity and starts a new one at login. The account is
        // kept, the password is empty and AutoLogin is off.
        MainActivity again = (MainActivity) nextStarted(main);
        assertTrue(main.isFinishing());
        assertNotNull(shown(again, LoginFragment.class));
        assertFalse(prefs(again).getBoolean("AutoLogin", true));
        assertEquals(ANN, text(again, R.id.frag_login_account));
        assertEquals("", text(again, R.id.frag_login_password));
    }

    /** Logs Ann in and opens her e-mail screen from my account. */
    private MainActivity openEmailScreen() throws Exception {
        cloud.addAccount(ANN, "secret12");
        MainActivity main = start();
        logIn(main, ANN, "secret12");
        openMyAccount(main);
        click(main, R.id.bind_email_address_relativeLayout);
        waitFor(() -> shown(main, EmailFragment.class) != null);
        return main;
    }

    @Test
    public void theEmailScreenRecreatedBySystemStillShowsTheEmail() throws Exception {
        MainActivity main = openEmailScreen();
        // Robolectric keeps the activity's controller in a private shadow field. Reading it by
        // reflection lets the test recreate the activity, with state saved and restored as on a
        // configuration change.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(main), "controller");
        MainActivity again = (MainActivity) controller.recreate().get();
        Phone.idle();
        // The e-mail must still be shown after recreation.
        assertEquals("email:" + ANN, text(again, R.id.email_text_email));
    }

    // ------------------------------------------------------------------ forced logout and token refresh

    @Test
    public void aLogoutMessageReturnsToLoginWithTheOtherPhoneDialog() throws Exception {
        cloud.addAccount(ANN, "secret12");
        MainActivity main = start();
        logIn(main, ANN, "secret12");
        JSONObject custom = new JSONObject().put("id", 900).put("type", "logout").put("to", ANN)
                .put("stime", System.currentTimeMillis() / 1000);
        JSONObject push = new JSONObject().put("display_type", "custom")
                .put("body", new JSONObject().put("title", "FROM_LLWNAT_SERVER").put("custom", custom.toString()));
        PushAgent.deliver(main, new UMessage(push));
        Phone.idle();

        // The message forces a return to login with the other-phone dialog and stores showDialog
        // as false.
        MainActivity again = (MainActivity) nextStarted(main);
        assertNotNull(shown(again, LoginFragment.class));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(again.getString(R.string.account_login_in_another_phone), shadowOf(dialog).getMessage().toString());
        assertFalse(prefs(again).getBoolean("showDialog", true));
        waitForRequests();
        Phone.idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        // Once requests settle, no error toast appears, and the only account login counted is the
        // one made by logIn.
        assertEquals(1, cloud.accountLogins());
    }

    @Test
    public void logoutDropsTheTokenTheAppWasStartedWith() throws Exception {
        cloud.addAccount(ANN, "secret12");
        MainActivity first = start();
        logIn(first, ANN, "secret12");
        // A second MainActivity started with the token and uniqueId in a bundle extra reaches the
        // device list without logging in.
        Bundle bundle = new Bundle();
        bundle.putString("token", first.getToken());
        bundle.putString("uniqueId", first.getUniqueId());
        Intent intent = new Intent(first, MainActivity.class).putExtra("bundle", bundle);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(() -> shown(main, MainFragment.class) != null);

        MainActivity again = logOutFromMyAccount(main);
        assertNotNull(shown(again, LoginFragment.class));
        assertNull(shown(again, MainFragment.class));
        // Logging out from it clears that token, so the new activity holds none.
        assertNull(again.getToken());
    }

    @Test
    public void anUnknownTokenLogsInAgainAndLaterRequestsCarryTheNewOne() throws Exception {
        cloud.addAccount(ANN, "secret12");
        // A system message pushed before login leaves one unread message, to be marked read later
        // with the renewed token.
        int msg = cloud.pushMessage(ANN, "evsystem", null, "youmeng", "Hello", "Welcome");
        MainActivity main = start();
        logIn(main, ANN, "secret12");
        waitFor(() -> MsgManager.instance().getUnreadSystemMessageCount() == 1);
        String old = main.getToken();
        // After expiry the next request's token is unknown to the cloud, which makes the app log
        // in again.
        cloud.expireTokens();

        openMyAccount(main);
        click(main, R.id.bind_email_address_relativeLayout);
        // The first tap only renews the token and does not open the e-mail screen; a second tap
        // opens it.
        waitFor(() -> !old.equals(main.getToken()));
        assertNull(shown(main, EmailFragment.class));
        click(main, R.id.bind_email_address_relativeLayout);
        waitFor(() -> shown(main, EmailFragment.class) != null);

        // The message manager marks read with the new token too.
        click(main, R.id.frag_email_btn_return);
        click(main, R.id.tab_btn_message);
        ListView list = (ListView) main.findViewById(R.id.frag_messages_list);
        shadowOf(list).performItemClick(0);
        Phone.idle();
        // The read mark reaches the cloud only if it carries the renewed token.
        waitFor(() -> !cloud.unreadMessages(ANN).contains(msg));
    }

    // ------------------------------------------------------------------ helpers

    /** Launches the app; the first start's guide is dropped from the started activities the test follows. */
    private MainActivity start() throws Exception {
        MainActivity main = launch();
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
    }

    /**
     * Waits for the screen the activity starts and opens it. The host records each start twice, so the
     * list is cleared, lest a later step open the copy.
     */
    private static Activity nextStarted(Activity from) throws Exception {
        // A start may follow a server reply, so the check is repeated until an intent is recorded.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Activity started = Phone.openStarted(from);
        shadowOf(from).clearNextStartedActivities();
        return started;
    }

    private static void tapLoginAndWaitForToast(MainActivity main, String account, String password) throws Exception {
        // Resetting first makes the wait below see only the toast from this tap, not one left by
        // an earlier step.
        ShadowToast.reset();
        type(main, R.id.frag_login_account, account);
        type(main, R.id.frag_login_password, password);
        click(main, R.id.frag_login_btn_login);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    private void logInTo(MainActivity main, String account, String password,
                         Class<? extends android.support.v4.app.Fragment> screen) throws Exception {
        type(main, R.id.frag_login_account, account);
        type(main, R.id.frag_login_password, password);
        click(main, R.id.frag_login_btn_login);
        // The caller names the screen expected after login, such as the bind reminder or the
        // device list.
        waitFor(() -> shown(main, screen) != null);
    }

    private static void register(MainActivity main, String account, String password, String confirm) {
        type(main, R.id.frag_register_account, account);
        type(main, R.id.frag_register_password, password);
        type(main, R.id.frag_register_password_confirm, confirm);
        click(main, R.id.frag_register_btn_sign_up);
    }

    private static void changePassword(MainActivity main, String old, String changed) {
        // Reset so that each call's assertions read only this attempt's toast.
        ShadowToast.reset();
        type(main, R.id.old_password, old);
        type(main, R.id.new_password, changed);
        click(main, R.id.affirm_change_btn);
    }

    private static void openMyAccount(MainActivity main) {
        click(main, R.id.tab_btn_setting);
        click(main, R.id.frag_my_news_view);
        // Fails at once if the tap did not open my account.
        assertNotNull(shown(main, MyAccountNewsFragment.class));
    }

    private static MainActivity logOutFromMyAccount(MainActivity main) throws Exception {
        openMyAccount(main);
        click(main, R.id.log_out);
        // Accepts the log-out dialog; the activity returned is the new one that starts at login.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        return (MainActivity) nextStarted(main);
    }

    /** The page the latest dialog's web view loaded. */
    private static String lastDialogPage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's own view is the web view whose last loaded page is returned.
        WebView page = (WebView) shadowOf(dialog).getView();
        return shadowOf(page).getLastLoadedUrl();
    }
}
