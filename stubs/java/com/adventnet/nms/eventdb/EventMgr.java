// Stand-in for the hosting server's event manager: keeps every event added, and prints it.
package com.adventnet.nms.eventdb;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventMgr {

    public static EventMgr emgr = new EventMgr();

    public final List<Event> events = new CopyOnWriteArrayList<>();

    public void addEvent(Event event) {
        events.add(event);
        System.out.println(event);
    }
}
