package events;

/** Stand-in for firebase-messaging's client event extension (not served). */
public class EventRecord {
}
