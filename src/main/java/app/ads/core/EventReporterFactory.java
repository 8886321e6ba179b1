/*
 * Maps an event type string to an integer code, then maps that code to a concrete reporter built
 * with the context and a parent EventReporter2. createReporter runs the two steps in order. Null,
 * empty and unknown types fall through to code 3 and the default reporter.
 */
package app.ads.core;

import android.content.Context;
import android.text.TextUtils;

public abstract class EventReporterFactory {

    /**
     * The empty check runs first because a switch on a null string throws NullPointerException.
     * Example: "click" gives 2, while "CLICK" matches no case and gives 3.
     */
    private static int parseEventType(String eventType) {
        if (TextUtils.isEmpty(eventType)) {
            return 3;
        }
        switch (eventType) {
            case "imp":
                return 1;
            case "click":
                return 2;
            case "exception":
                return 4;
            default:
                return 3;
        }
    }

    private static EventReporterBase createReporterForType(Context context,
                                                         EventReporter2 parent, int typeCode) {
        switch (typeCode) {
            case 1:
                return new ImpressionEventReporter(context, parent);
            case 2:
                return new ClickEventReporter(context, parent);
            case 4:
                return new ExceptionEventReporter(context, parent);
            // Code 3 and any unlisted code share the default reporter, so this method never
            // returns null.
            case 3:
            default:
                return new DefaultEventReporter(context, parent);
        }
    }

    public static EventReporterBase createReporter(Context context,
                                                   EventReporter2 parent,
                                                   String eventType) {
        int typeCode = parseEventType(eventType);
        return createReporterForType(context, parent, typeCode);
    }
}
