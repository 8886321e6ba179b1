/*
 * A name-keyed registry of command handlers plus shared answering helpers. Constructing a handler
 * puts it in a static map under its name. The first getCommand call builds the fixed handler list
 * once, and later lookups only read the map. dispatch runs every hook method of the found handler
 * in order, and the helpers turn outcomes into onRemoteCallResult calls with a code and text.
 */
package app.ads.core;

import android.content.Context;

import com.huawei.android.hms.ppskit.RemoteCallback;
import com.huawei.android.hms.ppskit.ResultCallback;
import com.huawei.android.hms.ppskit.a_2;

import org.json.JSONException;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the kit's command handlers. Each handler registers itself here under its command name;
 * {@link #dispatch} runs the hook that the handler overrides and answers through the IPC callback.
 */
public abstract class BaseCommand {
    private static final String TAG = "BaseCommand";
    /**
     * Guarded by its own monitor; a later handler with the same name replaces the earlier one.
     */
    private static final Map<String, BaseCommand> COMMANDS = new HashMap<>();
    /**
     * Set once, inside the COMMANDS lock, so the list is built at most once even with concurrent
     * first lookups.
     */
    private static boolean registered;

    protected String commandName;

    public BaseCommand(String commandName) {
        this.commandName = commandName;
        // Registration happens in the constructor, so a subclass is listed before its own
        // constructor body runs.
        synchronized (COMMANDS) {
            COMMANDS.put(commandName, this);
        }
    }

    /** The handler registered under the name, or null. */
    public static BaseCommand getCommand(String commandName) {
        synchronized (COMMANDS) {
            // The flag is set before the list is built; the constructors re-enter the COMMANDS
            // monitor on the same thread, which Java monitors allow.
            if (!registered) {
                registered = true;
                registerAll();
            }
            return COMMANDS.get(commandName);
        }
    }

    /**
     * Every handler here registers itself just by being constructed; one built earlier under the
     * same name is replaced by this list's instance.
     */
    private static void registerAll() {
        new RewardAdCommand();
        new PreInterstitialAdCmd();
        new ApiReqConfigCmd();
        new AdOnRewardedHandler();
        new AppInstallEventReport();
        new LandingEventHandler();
        new ReportCloseEventCmd();
        new ReportWebLoadFinishCommand();
        new ArLandingPageResultReporter();
        new InvalidAdEventCmd();
        new MessageNotifyCommand();
        new MessageNotifyHandler();
        new OaidSettingExceptionCmd();
        new PlacePlayErrorReporter();
        new QueryCacheSplashCmd();
        new QueryPhoneNumCmd();
        new ReportSplashTagClickCmd();
        new ReportStartSpareHandler();
        new StartVideoCacheCommand();
        new UpdateContentOnAdLoadCmd();
        new VideoStartTimeReport();
    }

    /**
     * Runs the command for a caller. Each handler overrides one of the hooks below; the others do
     * nothing. A hook that returns text has it sent to the callback with code 200. A failing hook
     * is answered with code -1, as an unknown name is.
     */
    public void dispatch(Context context, String callerPkg, String sdkVersion, String content, a_2 callback) {
        // Hooks run in this fixed order; an exception in any of them skips the rest, including the
        // returned-text step.
        try {
            execute(context, callerPkg, sdkVersion, content, callback);
            // The same callback is passed again through the RemoteCallback overload, so a handler
            // may override either signature.
            execute(context, callerPkg, sdkVersion, content, (RemoteCallback) callback);
            executeWithCallback(context, callerPkg, sdkVersion, content, callback);
            handleEvent(context, callerPkg, sdkVersion, content, callback);
            handle(context, callerPkg, sdkVersion, content, callback);
            handleRequest(context, callerPkg, sdkVersion, content, callback);
            report(context, callerPkg, sdkVersion, content, callback);
            // Only a non-null text gets the 200 answer; the default returns null, so nothing is
            // sent here.
            String result = execute(context, callerPkg, sdkVersion, content);
            if (result != null) {
                sendResult(callback, commandName, 200, result);
            }
        } catch (Exception e) {
            // Only the exception's simple class name is logged and sent; for example, a parse
            // failure in command X answers -1 with "X failed: JSONException".
            AppLog.warn(TAG, commandName + " failed: " + e.getClass().getSimpleName());
            sendResult(callback, commandName, -1, commandName + " failed: " + e.getClass().getSimpleName());
        }
    }

    protected void execute(Context context, String callerPkg, String sdkVersion, String content, a_2 callback)
            throws JSONException {
    }

    protected void execute(Context context, String callerPkg, String sdkVersion, String content,
            RemoteCallback callback) throws JSONException {
    }

    protected String execute(Context context, String callerPkg, String sdkVersion, String content)
            throws JSONException {
        return null;
    }

    protected void executeWithCallback(Context context, String callerPkg, String sdkVersion, String content,
            ResultCallback callback) throws JSONException {
    }

    protected void handleEvent(Context context, String callerPkg, String sdkVersion, String content,
            a_2 callback) throws JSONException {
    }

    protected void handle(Context context, String callerPkg, String sdkVersion, String content,
            RemoteCallback callback) throws JSONException {
    }

    protected void handleRequest(Context context, String callerPkg, String sdkVersion, String content,
            a_2 callback) throws JSONException {
    }

    protected void report(Context context, String callerPkg, String sdkVersion, String content, a_2 callback)
            throws JSONException {
    }

    /** Flags of the command; 0 unless the handler says otherwise. */
    public int getCommandFlag() {
        return 0;
    }

    /** Sends a result to the callback; a null callback is skipped. */
    public static void sendResult(RemoteCallback callback, String commandName, int code, String data) {
        if (callback != null) {
            callback.onRemoteCallResult(commandName, code, data);
        }
    }

    protected void notifyError(RemoteCallback callback, String commandName, int code, String message) {
        sendResult(callback, commandName, code, message);
    }

    protected void notifySuccess(RemoteCallback callback) {
        // Success is code 200 with empty text; the aliases below all end here.
        sendResult(callback, commandName, 200, "");
    }

    protected void sendSuccess(RemoteCallback callback) {
        notifySuccess(callback);
    }

    protected void notifyFinished(RemoteCallback callback) {
        notifySuccess(callback);
    }

    protected void notifyCallback(RemoteCallback callback) {
        notifySuccess(callback);
    }

    protected void finish(RemoteCallback callback) {
        notifySuccess(callback);
    }

    protected void respond(RemoteCallback callback) {
        notifySuccess(callback);
    }

    protected void notifyResult(RemoteCallback callback) {
        notifySuccess(callback);
    }

    protected void sendResult(ResultCallback callback) {
        // Sends the same 200 and empty text as notifySuccess, but to a ResultCallback, skipping
        // null.
        if (callback != null) {
            callback.onRemoteCallResult(commandName, 200, "");
        }
    }
}
