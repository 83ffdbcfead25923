package Brinotia;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders events (cookies) by identity: name, then domain (case-insensitive,
 * a domain without a dot taken as local), then path ("/" when none).
 */
public class EventComparator implements Comparator<Event>, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public int compare(Event first, Event second) {
        int result = first.getName(new Object[0]).compareTo(second.getName(new Object[0]));
        if (result == 0) {
            result = domainOf(first).compareToIgnoreCase(domainOf(second));
        }
        if (result == 0) {
            result = pathOf(first).compareTo(pathOf(second));
        }
        return result;
    }

    private static String domainOf(Event event) {
        String domain = event.getOrigin(new Object[0]);
        if (domain == null) {
            return "";
        }
        return domain.indexOf('.') < 0 ? domain + ".local" : domain;
    }

    private static String pathOf(Event event) {
        String path = event.getScope(new Object[0]);
        return path == null ? "/" : path;
    }
}
