// Stand-in for the HMS PPS kit's IPC service host: calls a registered command handler by name with the caller's JSON and callback.
package com.huawei.android.hms.ppskit;

import android.content.Context;

import app.ads.core.BaseCommand;

public final class CommandHost {
    private CommandHost() {
    }

    /** Runs the handler registered under {@code commandName}; an unknown name is answered with code -1. */
    public static void call(Context context, String commandName, String callerPackage, String sdkVersion,
            String content, a_2 callback) {
        BaseCommand command = BaseCommand.getCommand(commandName);
        if (command == null) {
            if (callback != null) {
                callback.onRemoteCallResult(commandName, -1, "no handler for " + commandName);
            }
            return;
        }
        command.dispatch(context, callerPackage, sdkVersion, content, callback);
    }
}
