package calllog;

import java.util.Date;

/**
 * Call-log types: a query, its filter, its result entries and the listener that gets them.
 */
public class CallLog {

    public interface CallLogListener {
        void onCallLogResolved(Query query, Entry[] callLogs);

        void onCallLogError(Filter filter, int errorCode);
    }

    public static class Query {
    }

    public static class Filter {
    }

    public static class Entry {
        public String name;
        public String number;
        public Date date;
    }
}
