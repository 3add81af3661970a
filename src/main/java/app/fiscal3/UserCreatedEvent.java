package app.fiscal3;

/**
 * Posted on the event bus when a new user has been saved, so that the user list reloads.
 */
public final class UserCreatedEvent {
}
