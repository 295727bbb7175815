/*
 * Keeps a list of signed-in accounts, each holding a raw cookie header captured from the WebView,
 * saves that list as JSON in the private preferences file "P", and swaps the WebView's cookies to
 * whichever account is current. One shared instance is built lazily. On creation it loads the
 * saved list and restores the current account by the saved id, falling back to the first entry.
 * The login methods read the live cookie and add or update an account, and updateCookies then
 * clears every cookie and writes back the current account's, optionally broadcasting a reload. Two
 * one-shot flags let changeAccount skip the next feed and link login.
 */
package galrelia.android.webview.gm.version.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import galrelia.android.webview.gm.version.utilities.AppUtils;

public class AccountManager {

    /**
     * Shared instance, created by whichever getInstance overload runs first.
     */
    private static AccountManager manager;

    /**
     * Broadcast actions; of these, only the reload action is sent in this class, by updateCookies.
     */
    public static String USER_LOGIN_ACTION = "gmwebview.user.login";
    public static String USER_LOGOUT_ACTION = "gmwebview.user.logout";
    public static String USER_RELOAD_ACTION = "gmwebview.user.reload";

    private Context ctx; // the application's, for the preferences

    private Account currentAccount = null;
    private ArrayList<Account> storeAccounts = null;

    private boolean isLogout = false;
    private boolean isLogin = false;
    /**
     * One-shot flags armed by limitFastUpdate; each makes the next feedLogin or linkLogin call
     * return without saving, then resets itself.
     */
    private boolean lockFeedLogin = false;
    private boolean lockLinkLogin = false;

    /**
     * Takes its context from AppUtils.mainActivity, so the first call needs that set, or the
     * Activity overload should run first.
     */
    public static AccountManager getInstance() {
        if (manager == null) {
            manager = new AccountManager(AppUtils.mainActivity);
        }
        return manager;
    }

    /**
     * The activity matters only when this call creates the instance; later calls return the
     * existing one and ignore the argument.
     */
    public static AccountManager getInstance(Activity activity) {
        if (manager == null) {
            manager = new AccountManager(activity);
        }
        return manager;
    }

    private AccountManager(Activity activity) {
        // Prefers the main activity and falls back on the given activity only when the main one is
        // unset.
        Activity act = AppUtils.mainActivity != null ?
                AppUtils.mainActivity : activity != null ? activity : AppUtils.mainActivity;
        // The application context outlives any one activity, and setCurrentAccount uses it for
        // later preference writes.
        ctx = act.getApplicationContext();
        SharedPreferences pref = act.getSharedPreferences("P", Context.MODE_PRIVATE);
        String storeAccountsStr = pref.getString("accounts", "");
        String caccountid = pref.getString("caccountid", "");

        // A parse failure ends loading at that entry: accounts read before it are kept and the
        // rest are dropped.
        storeAccounts = new ArrayList<>();
        if (storeAccountsStr.length() > 0) {
            try {
                JSONArray ja = new JSONArray(storeAccountsStr);
                int jl = ja.length();
                for (int i = 0; i < jl; i++) {
                    JSONObject jo = ja.getJSONObject(i);
                    Account ac = new Account(jo);
                    storeAccounts.add(ac);

                    // Empty ids never match, so an entry without an id is never restored as
                    // current. Restoring also writes the id straight back through
                    // setCurrentAccount.
                    if (ac.id.length() > 0 && ac.id.contentEquals(caccountid)) {
                        setCurrentAccount(ac);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Fallback when no saved id matched: the first entry, which addAccount keeps as the
        // newest.
        if (storeAccounts.size() > 0 && currentAccount == null) {
            setCurrentAccount(storeAccounts.get(0));
        }
    }

    public ArrayList<Account> getStoreAccounts() {
        return storeAccounts;
    }

    /**
     * Writes the id under caccountid with commit, which blocks until stored; a null account stores
     * null, which SharedPreferences treats as removing the key.
     */
    public void setCurrentAccount(Account val) {
        currentAccount = val;
        SharedPreferences pref =  ctx.getSharedPreferences("P", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("caccountid", val == null ? null : val.id);
        edit.commit();
    }

    public Account getCurrentAccount() {
        return currentAccount;
    }

    /**
     * Linear search by exact id; returns null when nothing matches.
     */
    public Account getAccount(String id) {
        for (Account acc: storeAccounts) {
            if (acc.id.contentEquals(id)) {
                return acc;
            }
        }

        return null;
    }

    /**
     * value is a raw cookie header; the account id is whatever Cookie parses from its ds_user_id
     * entry.
     */
    public void addAccount(String value, String name, String avatar) {
        Cookie cookie = new Cookie(value);
        Account account = new Account(cookie, name, avatar);
        boolean isContains = false;
        // An existing entry with the same id keeps its position and object but takes the new name,
        // avatar and cookie; the loop does not break, so every duplicate is updated.
        for (Account acc: storeAccounts) {
            if (acc.id != null && acc.id.contentEquals(account.id)) {
                acc.name = account.name;
                acc.avatar = account.avatar;
                acc.cookie = account.cookie;
                isContains = true;
            }
        }

        if (!isContains) {
            // New accounts go to the front, so index 0 is the most recently added.
            storeAccounts.add(0, account);
        }

        // The new object becomes current even when an older entry was updated, so currentAccount
        // can be a different instance from the one in the list.
        setCurrentAccount(account);
        SharedPreferences pref =  AppUtils.mainActivity.getSharedPreferences("P", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("caccountid", account.id);

        // The whole list is rewritten as a JSON array of Account.toJSONObject entries, the same
        // form the constructor reads.
        int length = storeAccounts.size();
        JSONArray ja = new JSONArray();
        for (int i = 0; i < length; i++) {
            ja.put(storeAccounts.get(i).toJSONObject());
        }
        edit.putString("accounts", ja.toString());
        edit.commit();
    }

    public void removeCurrentAccount() {
        removeAccount(currentAccount.id);
    }

    /**
     * If several entries share the id, only the last one found is removed.
     */
    public void removeAccount(String id) {
        Account cacc = null;
        for (Account acc: storeAccounts) {
            if (acc.id.contentEquals(id)) {
                cacc = acc;
            }
        }

        if (cacc != null) {
            storeAccounts.remove(cacc);
        }

        Activity act = AppUtils.mainActivity;
        SharedPreferences pref =  act.getSharedPreferences("P", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // After any removal the first remaining account becomes current, or none when the list is
        // empty.
        if (storeAccounts.size() > 0) {
            setCurrentAccount(storeAccounts.get(0));
            edit.putString("caccountid", storeAccounts.get(0).id);
        } else {
            setCurrentAccount(null);
            edit.putString("caccountid", null);
        }

        int length = storeAccounts.size();
        JSONArray ja = new JSONArray();
        for (int i = 0; i < length; i++) {
            ja.put(storeAccounts.get(i).toJSONObject());
        }
        edit.putString("accounts", ja.toString());
        edit.commit();
    }

    /**
     * A stored account: id copied from its cookie, plus display name and avatar, saved with
     * toJSONObject and read back by the JSON constructor.
     */
    public class Account {
        public Cookie cookie;
        public String id;
        public String name;
        public String avatar;

        public Account(Cookie cookie, String name, String avatar) {
            this.cookie = cookie;
            this.id = cookie.id;
            this.name = name;
            this.avatar = avatar;
        }

        public JSONObject toJSONObject() {
            JSONObject jo = new JSONObject();
            try {
                jo.put("id", this.id);
                jo.put("name", this.name);
                jo.put("avatar", this.avatar);
                jo.put("cookie", this.cookie.toJSONObject());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return jo;
        }

        /**
         * Fields are read in order, cookie first; a missing key stops reading there and leaves
         * that field and the later ones null.
         */
        public Account(JSONObject jo) {
            try {
                JSONObject jc = jo.getJSONObject("cookie");
                this.cookie = new Cookie(jc);
                this.id = jo.getString("id");
                this.name = jo.getString("name");
                this.avatar = jo.getString("avatar");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Holds the raw cookie header text and the user id parsed from it.
     */
    public class Cookie {
        public String id;

        String cookiesStr;

        public Cookie(String cookie) {
            cookiesStr = cookie;

            // Splits on single spaces: for "a=1; ds_user_id=42; b=2" the piece "ds_user_id=42;"
            // gives id "42". With no such piece id stays null, and with several the last wins.
            String[] cookiesList = cookie.split(" ");
            for (String str : cookiesList) {
                if (str.contains("ds_user_id")) {
                    id = str.split("=")[1].replace(";", "");
                }
            }
        }

        /**
         * Turns each space-separated piece into a bare pair, e.g. "a=1;" becomes "a=1", the form
         * updateCookies passes to setCookie.
         */
        public ArrayList<String> getCookieList() {
            ArrayList<String> result = new ArrayList<>();
            String[] cookiesList = cookiesStr.split(" ");
            for (String str : cookiesList) {
                result.add(str.replace(";", ""));
            }

            return result;
        }

        public JSONObject toJSONObject() {
            JSONObject jo = new JSONObject();
            try {
                jo.put("id", this.id);
                jo.put("cookiesStr", this.cookiesStr);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return jo;
        }

        public Cookie(JSONObject jo) {
            try {
                this.id = jo.getString("id");
                this.cookiesStr = jo.getString("cookiesStr");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Captures the WebView's live cookie, saves it as the current account, then rewrites the
     * cookies from that account and broadcasts a reload.
     */
    public void login(String name, String avatar) {
        String cookie = CookieManager.getInstance().getCookie("https://www.instagram.com/");
        AccountManager.getInstance().addAccount(cookie, name, avatar);
        updateCookies(true);
    }

    /**
     * Arms both one-shot flags; changeAccount calls this before switching accounts.
     */
    public void limitFastUpdate() {
        lockFeedLogin = true;
        lockLinkLogin = true;
    }

    /**
     * Like login but without the cookie rewrite or reload, and it returns without saving once
     * after limitFastUpdate.
     */
    public void feedLogin(String name, String avatar) {
        if (lockFeedLogin) {
            lockFeedLogin = false;
            return;
        }
        String cookie = CookieManager.getInstance().getCookie("https://www.instagram.com/");
        AccountManager.getInstance().addAccount(cookie, name, avatar);
    }

    public void linkLogin(String name, String avatar) {
        if (lockLinkLogin) {
            lockLinkLogin = false;
            return;
        }
        String cookie = CookieManager.getInstance().getCookie("https://www.instagram.com/");
        AccountManager.getInstance().addAccount(cookie, name, avatar);
    }

    /**
     * Acts only when the live cookie yields no user id: it marks the logout, reapplies the current
     * account's cookies and reloads. Once isLogout is set, later calls return at once.
     */
    public void logout() {
        if (isLogout) return;
        String cookie = CookieManager.getInstance().getCookie("https://www.instagram.com");
        // No cookies at all means no logged-in user
        Cookie ck = new Cookie(cookie == null ? "" : cookie);
        if (ck.id == null || ck.id.length() <= 0) {
            isLogout = true;
            isLogin = false;
            updateCookies(true);
        }
    }

    /**
     * Every WebView cookie is cleared first so the previous account's session does not linger;
     * then each pair is set on both hosts and flushed to persistent storage.
     */
    public void updateCookies(boolean reload) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        if (getCurrentAccount() != null && getCurrentAccount().cookie != null) {
            ArrayList<String> cookies = getCurrentAccount().cookie.getCookieList();
            for (String line : cookies) {
                cookieManager.setCookie("https://www.instagram.com/", line);
                cookieManager.setCookie("https://i.instagram.com/", line);
            }
            cookieManager.flush();
        }

        // The reload is a broadcast sent through the main activity, so any receiver registered for
        // that action handles it.
        if (reload) {
            Intent intent = new Intent();
            intent.setAction(USER_RELOAD_ACTION);
            AppUtils.mainActivity.sendBroadcast(intent);
        }
    }

    /**
     * Both guide flags default to true until the matching clear method stores false.
     */
    public boolean showLinkGuide() {
        SharedPreferences pref =
                AppUtils.mainActivity.getSharedPreferences("P", Context.MODE_PRIVATE);
        return pref.getBoolean("show.link.guide", true);
    }

    public void clearLinkGuide() {
        SharedPreferences pref =  AppUtils.mainActivity.getSharedPreferences("P", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("show.link.guide", false);
        edit.commit();
    }

    public boolean showFeedGuide() {
        SharedPreferences pref =
                AppUtils.mainActivity.getSharedPreferences("P", Context.MODE_PRIVATE);
        return pref.getBoolean("show.feed.guide", true);
    }

    public void clearFeedGuide() {
        SharedPreferences pref =  AppUtils.mainActivity.getSharedPreferences("P", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("show.feed.guide", false);
        edit.commit();
    }

    /**
     * Arming the flags first makes the next feedLogin and linkLogin calls return without re-adding
     * an account from whatever cookie is live at that moment.
     */
    public void changeAccount(Account account) {
        this.limitFastUpdate();
        AccountManager.getInstance().setCurrentAccount(account);
        AccountManager.getInstance().updateCookies(true);
    }

    /**
     * Removing the current account makes the first remaining one current; its cookies, or none,
     * are then loaded and the page reloaded.
     */
    public void logoutCurrentAccount() {
        AccountManager.getInstance().removeCurrentAccount();
        updateCookies(true);
    }
}
